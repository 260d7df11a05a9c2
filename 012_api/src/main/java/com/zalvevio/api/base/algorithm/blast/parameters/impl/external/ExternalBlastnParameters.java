/*
 * Exposes blastn settings for an external BLAST run through three helpers. Each helper gets this
 * object, so all three read and write the same parameter store, and each owns its own group of
 * keys. The accessors simply forward to the helper that owns the key. getKeys merges the helpers'
 * key sets. setToDefault resets every helper and then fixes the database and word size.
 * getExternalCommands merges the helpers' command maps and combines the FILTER entries that two of
 * them can produce.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.ExternalBlastDatabase;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.BlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.ExternalBlastParametersHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers.MatchMismatchAndGapCostableHelper;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatchMismatchAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

import java.util.Set;
import java.util.TreeMap;

public final class ExternalBlastnParameters extends AlgoParametersInterpreter implements ExternalBlastParameters, MatchMismatchAndGapCostable {

    /**
     * The helpers are built during field initialisation, before the constructor body runs, and
     * they keep this reference for later calls.
     */
    private final BlastParametersHelper blastParametersHelper = new BlastParametersHelper(this, true, false);
    private final MatchMismatchAndGapCostableHelper blastnParametersHelper = new MatchMismatchAndGapCostableHelper(this, true);
    private final ExternalBlastParametersHelper externalBlastParametersHelper = new ExternalBlastParametersHelper(this, true);

    public ExternalBlastnParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public Set<String> getKeys() {
        // The keys of the other two helpers are added into the set that the match/mismatch helper
        // returns.
        Set<String> keys = blastnParametersHelper.getKeys();
        keys.addAll(blastParametersHelper.getKeys());
        keys.addAll(externalBlastParametersHelper.getKeys());
        return keys;
    }

    @Override
    public void setToDefault() {
        // The helper defaults run first, so the database and word size set afterwards are the
        // final values whatever the helpers wrote.
        blastnParametersHelper.setToDefault();
        blastParametersHelper.setToDefault();
        externalBlastParametersHelper.setToDefault();
        // The nucleotide default is the nt database with a word size of 11.
        setDatabase(ExternalBlastDatabase.nt.getKey());
        setWord_size(11);
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        // A TreeMap keeps the commands ordered by key.
        TreeMap<String, String> externalCommands = new TreeMap<String, String>();
        externalCommands.putAll(blastParametersHelper.getExternalCommands());
        String key = "FILTER";
        String filterCommand = externalCommands.get(key);
        TreeMap<String, String> externalHelperCommands = externalBlastParametersHelper.getExternalCommands();
        // FILTER is removed from the external helper's map so that the later putAll of that map
        // cannot overwrite the combined value.
        String helperFilterCommand = externalHelperCommands.remove(key);
        filterCommand = ExternalBlastParameterTools.append(filterCommand, helperFilterCommand);
        // The combined filter is written back only when it is non-null.
        if (filterCommand != null) {
            externalCommands.put(key, filterCommand);
        }
        // putAll overwrites on key clashes, so for any other shared key the external helper's
        // remaining entries win, then the match/mismatch helper's.
        externalCommands.putAll(blastnParametersHelper.getExternalCommands());
        externalCommands.putAll(externalHelperCommands);
        return externalCommands;
    }

    /**
     * Hit and HSP limits, E-value, word size and lowercase and low-complexity masking go to
     * blastParametersHelper. Human-repeat and lookup masking, the Entrez query and the database go
     * to externalBlastParametersHelper. The cost scheme goes to blastnParametersHelper.
     */
    @Override
    public int getMaxNumHits() {
        return blastParametersHelper.getMaxNumHits();
    }

    @Override
    public void setMaxNumHits(int numAlignments) {
        blastParametersHelper.setMaxNumHits(numAlignments);
    }

    @Override
    public int getMaxNumHsps() {
        return blastParametersHelper.getMaxNumHsps();
    }

    @Override
    public void setMaxNumHsps(int maxHsps) {
        blastParametersHelper.setMaxNumHsps(maxHsps);
    }

    @Override
    public BlastParameterDefinitions.MatchMismatchAndGapCost getMatchMismatchAndGapCosts() {
        return blastnParametersHelper.getMatchMismatchAndGapCosts();
    }

    @Override
    public void setMatchMismatchAndGapCost(BlastParameterDefinitions.MatchMismatchAndGapCost matchMismatchAndGapCost) {
        blastnParametersHelper.setMatchMismatchAndGapCost(matchMismatchAndGapCost);
    }

    @Override
    public double getEvalue() {
        return blastParametersHelper.getEvalue();
    }

    @Override
    public int getWord_size() {
        return blastParametersHelper.getWord_size();
    }

    @Override
    public void setEvalue(double evalue) {
        blastParametersHelper.setEvalue(evalue);
    }

    @Override
    public void setWord_size(int wordSize) {
        blastParametersHelper.setWord_size(wordSize);
    }

    @Override
    public boolean isMaskLowerCase() {
        return blastParametersHelper.isMaskLowerCase();
    }

    @Override
    public void setMaskLowerCase(boolean lcaseMask) {
        blastParametersHelper.setMaskLowerCase(lcaseMask);
    }

    @Override
    public boolean isMaskLowComplexity() {
        return blastParametersHelper.isMaskLowComplexity();
    }

    @Override
    public void setMaskLowComplexity(boolean lowComplexityMask) {
        blastParametersHelper.setMaskLowComplexity(lowComplexityMask);
    }

    @Override
    public boolean isMaskHumanRepeats() {
        return externalBlastParametersHelper.isMaskHumanRepeats();
    }

    @Override
    public void setMaskHumanRepeats(boolean maskHumanRepeats) {
        externalBlastParametersHelper.setMaskHumanRepeats(maskHumanRepeats);
    }

    @Override
    public boolean isMaskForLookup() {
        return externalBlastParametersHelper.isMaskForLookup();
    }

    @Override
    public void setMaskForLookup(boolean maskForLookup) {
        externalBlastParametersHelper.setMaskForLookup(maskForLookup);
    }

    @Override
    public String getEntrezQuery() {
        return externalBlastParametersHelper.getEntrezQuery();
    }

    @Override
    public void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    @Override
    public void setEntrezQuery(String query) {
        externalBlastParametersHelper.setEntrezQuery(query);
    }

    @Override
    public String getDatabase() {
        return externalBlastParametersHelper.getDatabase();
    }

    @Override
    public void setDatabase(String db) {
        externalBlastParametersHelper.setDatabase(db);
    }

    @Override
    public String getClassKey() {
        return "ExternalBlastnParameters";
    }
}
