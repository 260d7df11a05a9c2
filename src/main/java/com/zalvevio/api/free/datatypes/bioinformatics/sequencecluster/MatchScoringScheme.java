package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * The scoring scheme with which the matches of a sequence cluster were aligned; kept with the
 * cluster and stored with it.
 */
public interface MatchScoringScheme {
}
