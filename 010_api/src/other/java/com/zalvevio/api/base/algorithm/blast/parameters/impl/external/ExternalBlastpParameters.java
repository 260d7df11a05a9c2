/*
 * Holds the settings for an external BLAST search by routing each getter and setter to one of
 * three helpers, each given this instance when it is built. getKeys and setToDefault call all
 * three helpers, and setToDefault then overrides the word size. getExternalCommands merges the
 * helpers' command maps into one sorted map, and joins the two values that share one key instead
 * of letting one replace the other. The public static skipExternalCommands flag is shared by every
 * instance and is also read by ExternalBlastxParameters, so setting it changes the output of both
 * classes.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternalBlastpParameters extends AlgoParametersInterpreter implements ExternalBlastParameters, MatrixAndGapCostable {
    private final MatrixAndGapCostableHelper matrixAndGapCostHelper;
    private final BlastParametersHelper blastParametersHelper;
    private final ExternalBlastParametersHelper externalBlastParametersHelper;
    // When set, only the plain BLAST commands are returned by getExternalCommands
    public static boolean skipExternalCommands;
    /**
     * Index 0 is returned as the class key; index 1 names the command entry whose value is joined
     * from the blast helper and the external helper.
     */
    private static final String[] STRINGS;

    static {
        // Filled once when the class loads, before any instance can call getClassKey or
        // getExternalCommands.
        STRINGS = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // XOR is its own inverse, so running the same key over the stored text gives the plain
            // text back. The key depends on position modulo 5: the character at index 7 has 7 % 5
            // = 2 and is XORed with 37.
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * The helpers are created only after super(parameters) has built the interpreter they are
     * handed.
     */
    public ExternalBlastpParameters(AlgoParameters parameters) {
        super(parameters);
        this.matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
        this.blastParametersHelper = new BlastParametersHelper(this, true);
        this.externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);
    }

    public int getMaxNumHits() {
        return this.blastParametersHelper.getMaxNumHits();
    }

    public void setMaxNumHits(int maxNumHits) {
        this.blastParametersHelper.setMaxNumHits(maxNumHits);
    }

    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        return this.matrixAndGapCostHelper.getMatrixAndGapCosts();
    }

    public double getEvalue() {
        return this.blastParametersHelper.getEvalue();
    }

    public int getWord_size() {
        return this.blastParametersHelper.getWord_size();
    }

    public void setEvalue(double eValue) {
        this.blastParametersHelper.setEvalue(eValue);
    }

    public void setWord_size(int wordSize) {
        this.blastParametersHelper.setWord_size(wordSize);
    }

    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        this.matrixAndGapCostHelper.setMatrix(matrix);
    }

    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost m) {
        this.matrixAndGapCostHelper.setMatrixAndGapCosts(m);
    }

    public boolean isMaskLowerCase() {
        return this.blastParametersHelper.isMaskLowerCase();
    }

    public void setMaskLowerCase(boolean maskLowerCase) {
        this.blastParametersHelper.setMaskLowerCase(maskLowerCase);
    }

    public boolean isMaskLowComplexity() {
        return this.blastParametersHelper.isMaskLowComplexity();
    }

    public void setMaskLowComplexity(boolean maskLowComplexity) {
        this.blastParametersHelper.setMaskLowComplexity(maskLowComplexity);
    }

    public boolean isMaskHumanRepeats() {
        return this.externalBlastParametersHelper.isMaskHumanRepeats();
    }

    public void setMaskHumanRepeats(boolean maskHumanRepeats) {
        this.externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
    }

    public boolean isMaskForLookup() {
        return this.externalBlastParametersHelper.isMaskForLookup();
    }

    public void setMaskForLookup(boolean maskForLookup) {
        this.externalBlastParametersHelper.setMaskForLookup(maskForLookup);
    }

    public String getEntrezQuery() {
        return this.externalBlastParametersHelper.getEntrezQuery();
    }

    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query) {
        this.externalBlastParametersHelper.setEntrezQuery(query);
    }

    public void setEntrezQuery(String entrezQuery) {
        this.externalBlastParametersHelper.setEntrezQuery(entrezQuery);
    }

    public String getDatabase() {
        return this.externalBlastParametersHelper.getDatabase();
    }

    public void setDatabase(String database) {
        this.externalBlastParametersHelper.setDatabase(database);
    }

    @Override
    public Set<String> getKeys() {
        // The set returned by the matrix helper is extended in place, so it must accept additions;
        // a key reported by more than one helper appears once.
        Set<String> keys = this.matrixAndGapCostHelper.getKeys();
        keys.addAll(this.blastParametersHelper.getKeys());
        keys.addAll(this.externalBlastParametersHelper.getKeys());
        return keys;
    }

    @Override
    public void setToDefault() {
        this.matrixAndGapCostHelper.setToDefault();
        this.blastParametersHelper.setToDefault();
        this.externalBlastParametersHelper.setToDefault();
        // Must run after the blast helper's reset, so that a word size of 3 replaces the default
        // that reset writes; moving it earlier would let the reset overwrite it.
        setWord_size(3);
    }

    public TreeMap<String, String> getExternalCommands() {
        // A TreeMap keeps the commands sorted by key, so the output order does not depend on the
        // order in which helpers are merged.
        TreeMap<String, String> map = new TreeMap<>();
        map.putAll(this.blastParametersHelper.getExternalCommands());
        String key = STRINGS[1];
        String valueFromBlast = map.get(key);
        TreeMap<String, String> externalBlastParameterCommands = this.externalBlastParametersHelper.getExternalCommands();
        // The entry is removed from the external helper's map so that the later putAll cannot
        // overwrite the joined value with the external part alone.
        String valueFromExternalParams = externalBlastParameterCommands.remove(key);
        String value = ExternalBlastParameterTools.append(valueFromBlast, valueFromExternalParams);
        // With the flag set, only the blast helper's commands are returned, and the shared key
        // keeps the blast helper's own value rather than the joined one.
        if (!skipExternalCommands) {
            if (null != value) {
                map.put(key, value);
            }
            // Later putAll calls win on duplicate keys, so entries from the external helper
            // override matrix entries that have the same key.
            map.putAll(this.matrixAndGapCostHelper.getExternalCommands());
            map.putAll(externalBlastParameterCommands);
        }
        return map;
    }

    @Override
    public String getClassKey() {
        return STRINGS[0];
    }
}
