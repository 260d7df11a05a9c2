package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;

/**
 * Parameters of a nucleotide search scored with match, mismatch and gap costs.
 */
public interface MatchMismatchAndGapCostable {

    BlastParameterDefinitions.MatchMismatchAndGapCost getMatchMismatchAndGapCosts();

    void setMatchMismatchAndGapCost(BlastParameterDefinitions.MatchMismatchAndGapCost matchMismatchAndGapCost);

}
