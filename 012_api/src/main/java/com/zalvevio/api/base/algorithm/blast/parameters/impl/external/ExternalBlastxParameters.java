/*
 * Collects the settings for an external BLASTX search in one object. Each getter and setter
 * forwards to one of four helpers, and every helper is built with this instance.
 * getExternalCommands builds one sorted command map from all four helpers and joins their two
 * FILTER entries into one. setToDefault and getKeys walk the same helpers, and the defaults end
 * with the database set to the nr key.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.ExternalBlastDatabase;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.QueryTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternalBlastxParameters extends AlgoParametersInterpreter implements QueryTranslating, ExternalBlastParameters, MatrixAndGapCostable {
    
    /**
     * These four helpers are final and are set once in the constructor. The accessors below add no
     * checks of their own; each value goes unchanged to the helper that handles it.
     */
    private final QueryTranslatingHelper queryTranslatingHelper;
    private final BlastParametersHelper blastParametersHelper;
    private final ExternalBlastParametersHelper externalBlastParametersHelper;
    private final MatrixAndGapCostableHelper matrixAndGapCostHelper;

    public ExternalBlastxParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // By this point super(algoParameters) has run, so each helper is handed an instance whose
        // base class is already set up.
        queryTranslatingHelper = new QueryTranslatingHelper(this, true);
        matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
        blastParametersHelper = new BlastParametersHelper(this, true, false);
        externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);
    }

    public int getMaxNumHits() {
        return blastParametersHelper.getMaxNumHits();
    }

    /**
     * The value is passed on as given. Zero or negative counts are not rejected here.
     */
    public void setMaxNumHits(int numAlignments) {
        blastParametersHelper.setMaxNumHits(numAlignments);
    }

    public int getMaxNumHsps() {
        return blastParametersHelper.getMaxNumHsps();
    }

    public void setMaxNumHsps(int maxHsps) {
        blastParametersHelper.setMaxNumHsps(maxHsps);
    }

    public String getDatabase() {
        return externalBlastParametersHelper.getDatabase();
    }

    public void setDatabase(String db) {
        externalBlastParametersHelper.setDatabase(db);
    }

    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        return matrixAndGapCostHelper.getMatrixAndGapCosts();
    }

    /**
     * This setter and setMatrixAndGapCosts both call the same helper that getMatrixAndGapCosts
     * reads from.
     */
    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        matrixAndGapCostHelper.setMatrix(matrix);
    }

    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts) {
        matrixAndGapCostHelper.setMatrixAndGapCosts(matrixAndGapCosts);
    }

    public double getEvalue() {
        return blastParametersHelper.getEvalue();
    }

    public int getWord_size() {
        return blastParametersHelper.getWord_size();
    }

    public void setEvalue(double evalue) {
        blastParametersHelper.setEvalue(evalue);
    }

    public void setWord_size(int wordSize) {
        blastParametersHelper.setWord_size(wordSize);
    }

    public boolean isMaskLowerCase() {
        return blastParametersHelper.isMaskLowerCase();
    }

    public void setMaskLowerCase(boolean lcaseMask) {
        blastParametersHelper.setMaskLowerCase(lcaseMask);
    }

    public boolean isMaskLowComplexity() {
        return blastParametersHelper.isMaskLowComplexity();
    }

    public void setMaskLowComplexity(boolean lowComplexityMask) {
        blastParametersHelper.setMaskLowComplexity(lowComplexityMask);
    }

    public boolean isMaskHumanRepeats() {
        return externalBlastParametersHelper.isMaskHumanRepeats();
    }

    public void setMaskHumanRepeats(boolean maskHumanRepeats) {
        externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
    }

    public boolean isMaskForLookup() {
        return externalBlastParametersHelper.isMaskForLookup();
    }

    public void setMaskForLookup(boolean maskForLookup) {
        externalBlastParametersHelper.setMaskForLookup(maskForLookup);
    }

    public String getEntrezQuery() {
        return externalBlastParametersHelper.getEntrezQuery();
    }

    /**
     * There are two overloads: one takes a predefined query constant and the other free text. The
     * getter returns the query as a String in both cases.
     */
    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    public void setEntrezQuery(String query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    public int getQueryGeneticCode() {
        return queryTranslatingHelper.getQueryGeneticCode();
    }

    /**
     * The genetic code number is forwarded without a range check.
     */
    public void setQueryGeneticCode(int genCode) {
        queryTranslatingHelper.setQueryGeneticCode(genCode);
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        // A new TreeMap is built for each call, so the keys come out sorted. Writing into it does
        // not touch the maps the helpers return.
        TreeMap<String, String> externalCommands = new TreeMap<String, String>();
        externalCommands.putAll(blastParametersHelper.getExternalCommands());
        String key = "FILTER";
        // This is the FILTER value from the general BLAST helper. It is null when that helper
        // emits none.
        String filterCommand = externalCommands.get(key);
        TreeMap<String, String> externalHelperCommands = externalBlastParametersHelper.getExternalCommands();
        // The external helper's FILTER entry is removed before its map is merged at the end.
        // Without this, putAll would overwrite the joined value. For example, if the general
        // helper gives FILTER=a and the external one gives FILTER=b, the result is append(a, b)
        // rather than just b.
        String helperFilterCommand = externalHelperCommands.remove(key);
        filterCommand = ExternalBlastParameterTools.append(filterCommand, helperFilterCommand);
        // When append yields null, no FILTER key is written, so the map never holds a null filter.
        if (filterCommand != null) {
            externalCommands.put(key, filterCommand);
        }
        // putAll replaces the value on any key that is already present. The order of these calls
        // therefore decides precedence, and the matrix helper's entries, merged last, win any
        // clash.
        externalCommands.putAll(queryTranslatingHelper.getExternalCommands());
        externalCommands.putAll(externalHelperCommands);
        externalCommands.putAll(matrixAndGapCostHelper.getExternalCommands());
        return externalCommands;
    }

    @Override
    public void setToDefault() {
        // Each helper resets its own parameters first. The database is set last so that the nr key
        // replaces whatever the external helper's reset left there.
        blastParametersHelper.setToDefault();
        matrixAndGapCostHelper.setToDefault();
        externalBlastParametersHelper.setToDefault();
        queryTranslatingHelper.setToDefault();
        setDatabase(ExternalBlastDatabase.nr.getKey());
    }

    @Override
    public Set<String> getKeys() {
        // The set returned by the query-translating helper is extended in place with the other
        // helpers' keys and then returned. Keys shared between helpers appear once.
        Set<String> keys = queryTranslatingHelper.getKeys();
        keys.addAll(blastParametersHelper.getKeys());
        keys.addAll(matrixAndGapCostHelper.getKeys());
        keys.addAll(externalBlastParametersHelper.getKeys());
        return keys;
    }

    @Override
    public String getClassKey() {
        // This literal is the identifier the base class uses for this parameter type. Changing it
        // changes that identity.
        return "ExternalBlastxParameters";
    }
}
