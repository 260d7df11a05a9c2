/*
 * Holds the settings for an external BLAST search through four helpers: the three used by
 * ExternalBlastpParameters, plus one for the query genetic code. Every getter and setter forwards
 * to one helper, and getKeys and setToDefault call all four; unlike the other class, no word size
 * is set after the reset. getExternalCommands builds a sorted command map the same way, joining
 * the blast and external helpers' values for one shared key. It reads the static skip flag owned
 * by ExternalBlastpParameters rather than a flag of its own.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatrixAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.QueryTranslatingHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatrixAndGapCostable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.QueryTranslating;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.free.datatypes.AbstractClcObject;

import java.util.Set;
import java.util.TreeMap;

public final class ExternalBlastxParameters extends AlgoParametersInterpreter implements QueryTranslating, ExternalBlastParameters, MatrixAndGapCostable {
    /**
     * Field initializers run after super(parameters) and before the constructor body, so this
     * helper and the matrix helper exist before the other two are created.
     */
    private final QueryTranslatingHelper queryTranslatingHelper = new QueryTranslatingHelper(this, true);
    private final BlastParametersHelper blastParametersHelper;
    private final ExternalBlastParametersHelper externalBlastParametersHelper;
    private final MatrixAndGapCostableHelper matrixAndGapCostHelper = new MatrixAndGapCostableHelper(this, true);
    /**
     * Index 0 names the command entry joined from two helpers and index 1 is the class key, the
     * reverse of the order in ExternalBlastpParameters.
     */
    private static final String[] STRINGS;

    static {
        STRINGS = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same scheme as the other class but with its own five key values: the character at
            // index 8 has 8 % 5 = 3 and is XORed with 46.
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Only the blast and external helpers are built here; the other two were already created by
     * the field initializers.
     */
    public ExternalBlastxParameters(AlgoParameters parameters) {
        super(parameters);
        this.blastParametersHelper = new BlastParametersHelper(this, true);
        this.externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);
    }

    public int getMaxNumHits() {
        return this.blastParametersHelper.getMaxNumHits();
    }

    public void setMaxNumHits(int maxNumHits) {
        this.blastParametersHelper.setMaxNumHits(maxNumHits);
    }

    public String getDatabase() {
        return this.externalBlastParametersHelper.getDatabase();
    }

    public void setDatabase(String database) {
        this.externalBlastParametersHelper.setDatabase(database);
    }

    public BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts() {
        return this.matrixAndGapCostHelper.getMatrixAndGapCosts();
    }

    public void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix) {
        this.matrixAndGapCostHelper.setMatrix(matrix);
    }

    public void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost m) {
        this.matrixAndGapCostHelper.setMatrixAndGapCosts(m);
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

    public void setWord_size(int word_size) {
        this.blastParametersHelper.setWord_size(word_size);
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

    public int getQueryGeneticCode() {
        return this.queryTranslatingHelper.getQueryGeneticCode();
    }

    public void setQueryGeneticCode(int queryGeneticCode) {
        this.queryTranslatingHelper.setQueryGeneticCode(queryGeneticCode);
    }

    public TreeMap<String, String> getExternalCommands() {
        // The shared static flag is copied into a local once, so every check in this call sees the
        // same value.
        boolean skip = ExternalBlastpParameters.skipExternalCommands;
        TreeMap<String, String> map = new TreeMap<>();
        // A TreeMap keeps the commands sorted by key, whatever order the helpers are merged in.
        map.putAll(this.blastParametersHelper.getExternalCommands());
        String key = STRINGS[0];
        String valueFromBlast = map.get(key);
        TreeMap<String, String> externalBlastParameterCommands = this.externalBlastParametersHelper.getExternalCommands();
        // The entry is removed from the external helper's map so that the putAll below cannot
        // overwrite the joined value with the external part alone.
        String valueFromExternalParams = externalBlastParameterCommands.remove(key);
        String value = ExternalBlastParameterTools.append(valueFromBlast, valueFromExternalParams);
        // With the flag set, only the blast helper's commands are returned, and the shared key
        // keeps the blast helper's own value rather than the joined one.
        if (!skip) {
            if (null != value) {
                map.put(key, value);
            }
            // On duplicate keys the last putAll wins. Matrix entries go in last, so they override
            // same-key entries from the translating or external helpers; in
            // ExternalBlastpParameters, external entries go last instead.
            map.putAll(this.queryTranslatingHelper.getExternalCommands());
            map.putAll(externalBlastParameterCommands);
            map.putAll(this.matrixAndGapCostHelper.getExternalCommands());
        }
        if (AbstractClcObject.a != 0) {
            ExternalBlastpParameters.skipExternalCommands = !skip;
        }
        return map;
    }

    @Override
    public void setToDefault() {
        // No word size is set after these resets, so the value written by the blast helper's reset
        // stands.
        this.blastParametersHelper.setToDefault();
        this.matrixAndGapCostHelper.setToDefault();
        this.externalBlastParametersHelper.setToDefault();
        this.queryTranslatingHelper.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        // The set returned by the translating helper is extended in place, so it must accept
        // additions; a key reported by several helpers appears once.
        Set<String> keys = this.queryTranslatingHelper.getKeys();
        keys.addAll(this.blastParametersHelper.getKeys());
        keys.addAll(this.matrixAndGapCostHelper.getKeys());
        keys.addAll(this.externalBlastParametersHelper.getKeys());
        return keys;
    }

    @Override
    public String getClassKey() {
        return STRINGS[1];
    }
}
