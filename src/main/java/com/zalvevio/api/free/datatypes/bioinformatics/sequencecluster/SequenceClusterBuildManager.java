package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.List;

/**
 * Builds a number of sequence clusters at the same time, sharing the memory available for them.
 * Consumers are added first, then matches are consumed between startConsuming() and
 * finishConsuming(). cleanup() must be called after a run.
 */
public interface SequenceClusterBuildManager extends Cleanupable {

    /**
     * Adds a consumer for the matches of one reference sequence; only before startConsuming().
     */
    public MatchConsumer addMatchConsumer(int referenceSequenceLength, boolean isCircular);

    /**
     * Starts consuming matches.
     */
    public void startConsuming();

    /**
     * Ends consuming and returns one builder for each consumer added, in the order added.
     */
    public List<SequenceClusterBuilder> finishConsuming();

    /**
     * The consumer with the given index.
     */
    public MatchConsumer getMatchConsumer(int index);

    /**
     * The number of consumers added.
     */
    public int getMatchConsumerCount();
}
