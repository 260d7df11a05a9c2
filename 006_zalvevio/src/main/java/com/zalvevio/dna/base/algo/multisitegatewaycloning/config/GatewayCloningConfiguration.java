package com.zalvevio.dna.base.algo.multisitegatewaycloning.config;

import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;

import java.util.List;
import java.util.Set;

/**
 * In the implementations here, reaction indices start at 1, in the order the reactions are
 * configured.
 */
public interface GatewayCloningConfiguration {

    public String getName() ;

    public String getDescription() ;

    public String getType() ;

    public float minimumSimilarity() ;

    public int maximumMismatches() ;

    /**
     * A list of the forward PCR primers that are sometimes inserted to modify the source sites.
     */
    public Set<AttSite> getForwardPrimers() ;

    /**
     * A list of the reverse PCR primers that are sometimes inserted to modify the source sites.
     */
    public Set<AttSite> getReversePrimers() ;

    /**
     * A sequence that is placed on the forward side of the primers.
     */
    public String forwardPrimerFlanker() ;

    /**
     * A sequence that is placed on the reverse side of the primers.
     */
    public String reversePrimerFlanker() ;

    /**
     * Get the site sets valid for source sites in the indicated reaction
     * @param reaction
     */
    public Set<List<AttSite>> getSourceSites(int reaction);

    /**
     * Get the site sets valid for target sites in the indicated reaction
     * @param reaction
     */
    public Set<List<AttSite>> getTargetSites(int reaction);

    /**
     * Get the site sets valid for result sites in the indicated reaction
     * @param reaction
     */
    public Set<List<AttSite>> getResultSites(int reaction);

    /**
     * Return all recognized combination sites
     */
    public Set<List<AttSite>> getAllSites();

    /**
     * The maximum number of source vectors involved in the indicated reaction.
     * @param reaction
     */
    public int maximumSourceVectors(int reaction);
    /**
     * The maximum number of target vectors involved in the indicated reaction.
     */
    public int maximumTargetVectors(int reaction);

    /**
     * Name and sequence of the suicide gene. The properties implementation requires both keys and
     * fails to parse without them.
     */
    public String getSuicideGeneName();
    public String getSuicideGeneSequence();

}
