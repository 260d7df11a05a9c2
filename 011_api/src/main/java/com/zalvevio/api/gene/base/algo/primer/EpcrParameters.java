/*
 * Wraps a generic AlgoParameters store with typed setters and getters for an electronic PCR run:
 * primer objects, match stringency, which outputs to create, fragment length bounds and buffer
 * concentrations. Each setter builds a full parameter definition through the inherited factory pf.
 * That definition has a hyphenated name and a value definition, and it is stored under the
 * setter's display label. Each getter reads the same label back and returns the stored value.
 * setToDefault calls every setter, so after it each of the eleven labels returned by getKeys has a
 * stored parameter.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EpcrParameters extends AlgoParametersInterpreter {

    private static final String MIN_3_END_MATCHES = "Number of consecutive base pairs required in 3' end";
    private static final String MIN_MATCHES = "Minimum number of base pairs required for a match";
    private static final String EXACT_MATCH = "Exact match";
    private static final String PRIMER_OBJ = "Primer";
    private static final String BINDING_SITE_ANNOTATION = "Binding sites annotations";
    private static final String BINDING_SITE_TABLE = "Create binding sites table";
    private static final String FRAGMENT_TABLE = "Create fragment table";
    private static final String MIN_FRAGMENT_LENGTH = "Min. fragment length";
    private static final String MAX_FRAGMENT_LENGTH = "Max. fragment length";
    private static final String SALT_CONCENTRATION = "Concentration of monovalent cations in buffer";
    private static final String PRIMER_CONCENTRATION = "Concentration of primer or probe";
    /**
     * Built lazily by getKeys; LinkedHashSet keeps the labels in the order they are added.
     */
    private Set<String> keys;

    /**
     * Returns the same mutable set on each call once it is built. The labels in it are also the
     * keys under which the setters store and the getters read each parameter.
     */
    public Set<String> getKeys() {
        if (keys == null) {
            keys = new LinkedHashSet<>();
            keys.add(MIN_3_END_MATCHES);
            keys.add(MIN_MATCHES);
            keys.add(EXACT_MATCH);
            keys.add(PRIMER_OBJ);
            keys.add(BINDING_SITE_ANNOTATION);
            keys.add(BINDING_SITE_TABLE);
            keys.add(FRAGMENT_TABLE);
            keys.add(MIN_FRAGMENT_LENGTH);
            keys.add(MAX_FRAGMENT_LENGTH);
            keys.add(SALT_CONCENTRATION);
            keys.add(PRIMER_CONCENTRATION);

        }
        return keys;
    }

    /**
     * Only hands the store to the parent; nothing is written until setToDefault or a setter runs.
     */
    public EpcrParameters(AlgoParameters algoParameters) {
        super(algoParameters);

    }

    public void setMaxFragmentLength(int maxLength) {
        // Unlike the other integer setters, the value is wrapped in a one-element list via
        // CreateList.of, and the value definition starts from 1 instead of 0.
        putIntegerParameter(MAX_FRAGMENT_LENGTH, pf.createIntegerParameter("max-fragment-length", MAX_FRAGMENT_LENGTH, null, pf.createIntegerParameterValueDefinition(1, null), false, CreateList.of(maxLength)));

    }

    public void setMinFragmentLength(int minLength) {

        putIntegerParameter(MIN_FRAGMENT_LENGTH, pf.createIntegerParameter("min-fragment-length", MIN_FRAGMENT_LENGTH, null, pf.createIntegerParameterValueDefinition(0, null), false, minLength));

    }

    public void setFragmentTable(boolean isSelected) {
        // The boolean setters all share this shape: hyphenated name, label as key, a plain boolean
        // definition, and the chosen flag as the value.
        putBooleanParameter(FRAGMENT_TABLE, pf.createBooleanParameter("create-fragment-table", FRAGMENT_TABLE, null, pf.createBooleanParameterValueDefinition(), false, isSelected));
    }

    public void setBindingSiteTable(boolean isSelected) {
        putBooleanParameter(BINDING_SITE_TABLE, pf.createBooleanParameter("create-binding-sites-table", BINDING_SITE_TABLE, null, pf.createBooleanParameterValueDefinition(), false, isSelected));

    }

    public void setBindingSiteAnnotation(boolean isSelected) {
        putBooleanParameter(BINDING_SITE_ANNOTATION, pf.createBooleanParameter("create-bindingsites-annotations", BINDING_SITE_ANNOTATION, null, pf.createBooleanParameterValueDefinition(), false, isSelected));
    }

    public void setMin3endMatches(int min3endMatches) {

        putIntegerParameter(MIN_3_END_MATCHES, pf.createIntegerParameter("min-3-end-matches", MIN_3_END_MATCHES, null, pf.createIntegerParameterValueDefinition(0, null), false, min3endMatches));

    }

    public void setMinMatches(int minMatches) {

        putIntegerParameter(MIN_MATCHES, pf.createIntegerParameter("min-matches", MIN_MATCHES, null, pf.createIntegerParameterValueDefinition(0, null), false, minMatches));
    }

    public void setExactMatch(boolean isExact) {
        putBooleanParameter(EXACT_MATCH, pf.createBooleanParameter("exact-match", EXACT_MATCH, null, pf.createBooleanParameterValueDefinition(), false, isExact));
    }

    public void setSaltConcentration(double saltCon) {
        // Salt and primer concentration share the same double value definition; the given number
        // is stored as the value.
        putDoubleParameter(SALT_CONCENTRATION, pf.createDoubleParameter("salt-conc", SALT_CONCENTRATION, null, pf.createDoubleParameterValueDefinition(0.0, true, null, false), false, saltCon));
    }

    public void setPrimerConcentration(double primerCon) {
        putDoubleParameter(PRIMER_CONCENTRATION, pf.createDoubleParameter("primer-conc", PRIMER_CONCENTRATION, null, pf.createDoubleParameterValueDefinition(0.0, true, null, false), false, primerCon));
    }


    /**
     * Each getter looks the parameter up by the same label its setter used and unboxes the stored
     * value.
     */
    public int getMaxFragmentLength() {
        return getIntegerParameter(MAX_FRAGMENT_LENGTH).getValue();
    }

    public int getMinFragmentLength() {
        return getIntegerParameter(MIN_FRAGMENT_LENGTH).getValue();
    }

    public boolean getFragmentTable() {
        return getBooleanParameter(FRAGMENT_TABLE).getValue();
    }

    public boolean getBindingSiteTable() {
        return getBooleanParameter(BINDING_SITE_TABLE).getValue();
    }

    public boolean getBindingSiteAnnotation() {
        return getBooleanParameter(BINDING_SITE_ANNOTATION).getValue();
    }

    public int getMin3endMatches() {

        return getIntegerParameter(MIN_3_END_MATCHES).getValue();
    }

    public int getMinMatches() {
        return getIntegerParameter(MIN_MATCHES).getValue();
    }

    public boolean getExactMatch() {
        return getBooleanParameter(EXACT_MATCH).getValue();
    }

    public double getSaltConcentration() {
        return getDoubleParameter(SALT_CONCENTRATION).getValue();
    }

    public double getPrimerConcentration() {
        return getDoubleParameter(PRIMER_CONCENTRATION).getValue();
    }




    /**
     * A null array stores an empty list rather than leaving the key unset. Otherwise pf turns each
     * object into a URL bean, in array order.
     */
    public void setPrimers(ClcObject[] clcObjs) {
        List<ClcUrlBean> l = new ArrayList<>();
        if (clcObjs != null) {

            for (ClcObject clcObject : clcObjs) {
                l.add(pf.createClcUrl(clcObject));
            }
        }
        putClcUrl(PRIMER_OBJ, pf.createClcUrlParameter("primers", PRIMER_OBJ, null, pf.createParameterValueDefinition("Short nucleotide sequences"), true, l));
    }

    /**
     * Resolves each stored URL bean back to an object within the given context; failures in that
     * lookup surface as the declared exceptions.
     */
    public ClcObject[] getPrimers(ApplicationContext applicationContext) throws PersistenceException, InvalidClcUrlException, AuthenticationFailureException {
        Parameter<ClcUrlBean> p = getClcUrl(PRIMER_OBJ);
        List<ClcUrlBean> list = p.getValues();
        int i = 0;
        // The array is sized to the full list, and null beans are skipped without advancing i, so
        // each skipped entry leaves a null at the end: beans [a, null, b] give [A, B, null].
        ClcObject[] psa = new ClcObject[list.size()];
        for (Iterator<ClcUrlBean> it = list.iterator(); it.hasNext(); ) {
            ClcUrlBean op = it.next();
            if (op != null) {
                psa[i++] = pf.getClcObjectFromUrl(op, applicationContext);
            }
        }
        return psa;

    }


    /**
     * Writes all eleven parameters, and the primers become an empty list. The salt and primer
     * concentrations, 100.0 and 200.0, equal SALT_CONC and PRIMER_CONC in
     * PrimerDesignerDefaultValues.
     */
    public void setToDefault() {
        setExactMatch(false);
        setMin3endMatches(10);
        setMinMatches(15);
        setPrimers(null);
        setBindingSiteAnnotation(true);
        setBindingSiteTable(true);
        setFragmentTable(true);
        setMinFragmentLength(100);
        setMaxFragmentLength(4000);
        setSaltConcentration(100.0);
        setPrimerConcentration(200.0);
    }

    /**
     * Returns a fixed key string for this parameter class, the same for every instance.
     */
    @Override
    public String getClassKey() {
        return "EdgeGISParameters";
    }
}
