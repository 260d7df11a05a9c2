/*
 * Keeps the nucleotide scoring choice, one constant of the MatchMismatchAndGapCost enum, as a
 * string parameter holding that constant's name. The chosen constant supplies both the
 * command-line arguments and the remote-search map. The setter writes name() and the getter reads
 * it back with valueOf, so the two must stay in step. setToDefault picks
 * Match_2_Mismatch_3_Existence_5_Extension_2.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.impl.helpers;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.Commandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalCommandable;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.MatchMismatchAndGapCostable;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class MatchMismatchAndGapCostableHelper extends AlgoParametersInterpreter implements MatchMismatchAndGapCostable, ExternalCommandable, Commandable {
    private static final String UKEY_MATCH_MISMATCH_GAP_COSTS = "Match/Mismatch and Gap Costs";

    private final AlgoParametersInterpreter client;
    private String optionPrefix = "";



    @Override
    public void setToDefault() {
        setMatchMismatchAndGapCost(BlastParameterDefinitions.MatchMismatchAndGapCost.Match_2_Mismatch_3_Existence_5_Extension_2);
    }

    @Override
    public Set<String> getKeys() {
        return CreateSet.of(UKEY_MATCH_MISMATCH_GAP_COSTS);
    }

    @Override
    public String getClassKey() {
        return client.getClassKey();
    }

    public MatchMismatchAndGapCostableHelper(AlgoParametersInterpreter client, boolean prefixOptions){
        super(client.getAlgoParameters());
        this.client = client;
        if (prefixOptions){
            // Uses the trimmed, lower-cased class key plus "-" as the prefix for the option name.
            optionPrefix = StringTools.trim(client.getClassKey()).toLowerCase()+"-";
        }
    }

    private String getOptionPrefix() {
        return optionPrefix;
    }

    @Override
    public List<String> getCommands() {
        //Use the enum value
        return getMatchMismatchAndGapCosts().getCommands();
    }

    @Override
    public TreeMap<String, String> getExternalCommands() {
        //use the enum value
        return getMatchMismatchAndGapCosts().getExternalCommands();
    }

    @Override
    public BlastParameterDefinitions.MatchMismatchAndGapCost getMatchMismatchAndGapCosts() {
        // valueOf throws IllegalArgumentException if the stored string is not the exact name of a
        // constant, so the value must be written through the setter with name().
        return BlastParameterDefinitions.MatchMismatchAndGapCost.valueOf(getStringParameter(UKEY_MATCH_MISMATCH_GAP_COSTS).getValue());
    }

    @Override
    public void setMatchMismatchAndGapCost(BlastParameterDefinitions.MatchMismatchAndGapCost matchMismatchAndGapCost) {
        // Stores name() rather than a display name so that getMatchMismatchAndGapCosts can rebuild
        // the constant with valueOf.
        putStringParameter(UKEY_MATCH_MISMATCH_GAP_COSTS, pf.createStringParameter(
            getOptionPrefix()+"match-mismatch-gapcosts",
            UKEY_MATCH_MISMATCH_GAP_COSTS,
            null,
            pf.createEnumParameterValueDefinition(BlastParameterDefinitions.MatchMismatchAndGapCost.class),
            false,
            matchMismatchAndGapCost.name()));
    }




}
