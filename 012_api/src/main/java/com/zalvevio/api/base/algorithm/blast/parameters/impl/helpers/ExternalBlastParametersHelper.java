/*
 * Holds the settings used only for remote BLAST searches: human-repeat and lookup masking, an
 * Entrez query limit and the database name, each stored as a parameter in the client's parameter
 * store. getExternalCommands turns them into the key/value map for the remote request. It combines
 * the two masks into one FILTER value and omits the Entrez query when it is the all-organisms
 * default. setToDefault also writes the maximum hit count through a temporary
 * BlastParametersHelper built over the same client.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.Set;
import java.util.TreeMap;

/**
 * Encapsulation of various parameters related to external blast search
 */
public class ExternalBlastParametersHelper extends AlgoParametersInterpreter
        implements ExternalCommandable {
    /**
     * setToDefault writes this value as the maximum hit count.
     */
    public static final int MAX_NUMBER_OF_HITS = 100; //Default number of hits for a web blast search

    private static final String UKEY_MASK_HUMAN_REPEATS = "Mask human repeats";
    private static final String UKEY_MASK_FOR_LOOKUP = "Mask for lookup";
    private static final String UKEY_ENTREZ_QUERY = "Entrez query";
    public static final String UKEY_DB = "Database";

    private final AlgoParametersInterpreter client;
    private String optionPrefix = "";

    public ExternalBlastParametersHelper(AlgoParametersInterpreter client, boolean prefixOptions){
        super(client.getAlgoParameters());
        this.client = client;
        if (prefixOptions){
            // Follows the same prefix rule as the other helpers: the trimmed, lower-cased class
            // key plus "-".
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

    @Override
    public Set<String> getKeys() {
        Set<String> of = CreateSet.of(UKEY_ENTREZ_QUERY);
        // The set returned by CreateSet.of must accept add, because the database key is added
        // afterwards.
        of.add(UKEY_DB);
        return of;
    }

    @Override
    public void setToDefault() {
        setMaskHumanRepeats(false);
        setMaskForLookup(false);
        setEntrezQuery(BlastParameterDefinitions.PredefinedQuery.All_organisms);
        // The temporary helper is dropped right away, so this call has effect only through the
        // parameter it writes. Passing whether a prefix is in use keeps the option name
        // consistent, and false selects the remote bounds of 1 to 5000 hits.
        BlastParametersHelper blastParametersHelper = new BlastParametersHelper(client, optionPrefix.length() > 0, false);
        blastParametersHelper.setMaxNumHits(MAX_NUMBER_OF_HITS);
    }

    public boolean isMaskHumanRepeats(){
        return getBooleanParameter(UKEY_MASK_HUMAN_REPEATS).getValue();
    }

    public void setMaskHumanRepeats(boolean maskHumanRepeats){
        putBooleanParameter(UKEY_MASK_HUMAN_REPEATS, pf.createBooleanParameter(
            getOptionPrefix()+"mask-human-repeats",
            UKEY_MASK_HUMAN_REPEATS,
            null,
            pf.createBooleanParameterValueDefinition(),
            false,
            maskHumanRepeats));
    }

    public boolean isMaskForLookup() {
        return getBooleanParameter(UKEY_MASK_FOR_LOOKUP).getValue();
    }

    public void setMaskForLookup(boolean maskForLookup){
        putBooleanParameter(UKEY_MASK_FOR_LOOKUP, pf.createBooleanParameter(
            getOptionPrefix()+"mask-for-lookup",
            UKEY_MASK_FOR_LOOKUP,
            null,
            pf.createBooleanParameterValueDefinition(),
            false,
            maskForLookup));
    }

    public String getEntrezQuery() {
        return getStringParameter(UKEY_ENTREZ_QUERY).getValue();
    }

    /**
     * Stores the query's name from getName, which is the value getExternalCommands compares
     * against All_organisms.
     */
    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query){
        putStringParameter(UKEY_ENTREZ_QUERY, pf.createStringParameter(
            getOptionPrefix()+"entrez-query",
            "Limit by entrez query",
            null,
            pf.createEnumParameterValueDefinition(BlastParameterDefinitions.PredefinedQuery.class),
            false,
            query.getName()));
    }

    /**
     * Stores the given string unchanged, under the same key and enum value definition as the enum
     * overload.
     */
    public void setEntrezQuery(String query){
        putStringParameter(UKEY_ENTREZ_QUERY, pf.createStringParameter(
            getOptionPrefix()+"entrez-query",
            "Limit by entrez query",
            null,
            pf.createEnumParameterValueDefinition(BlastParameterDefinitions.PredefinedQuery.class),
            false,
            query));
    }



    @Override
    public TreeMap<String, String> getExternalCommands() {
        TreeMap<String, String> map = new TreeMap<String, String>();

        // Lookup masking adds "m" and human repeats add "R", so with both on FILTER is "mR"; with
        // neither, no FILTER entry is sent.
        StringBuilder sb = new StringBuilder();
        if (isMaskForLookup()) {
            sb.append("m");
        }
        if (isMaskHumanRepeats()) {
            sb.append("R");
        }
        if (sb.length() > 0) {
            map.put("FILTER", sb.toString());
        }

        //Only send query if it's not All organisms
        if (!BlastParameterDefinitions.PredefinedQuery.All_organisms.getName().equals(getEntrezQuery())) {
            map.put("ENTREZ_QUERY", getEntrezQuery());
        }
        // The database entry is added on every call, whatever getDatabase returns.
        map.put("DATABASE", getDatabase());

        return map;
    }

    public void setDatabase(String db){

        // A free string parameter; this setter does not check the name against a fixed list.
        putStringParameter(UKEY_DB, pf.createStringParameter(
            getOptionPrefix()+"db",
            UKEY_DB,
            null,
            pf.createStringParameterValueDefinition(),
            false,
            db));
    }

    public String getDatabase() {
        return getStringParameter(UKEY_DB).getValue();
    }
}
