/*
 * Forwards every MatchConsumerIndex call unchanged to the index given at construction. Subclasses
 * such as the masking index override only the calls they need to alter and reach the original
 * behaviour through super. getMatchConsumerIndex exposes the wrapped index. cleanup is delegated
 * as well, so cleaning up the wrapper cleans up the wrapped index.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

/**
 * Helper class to wrap MatchConsumerIndex and delegate all methods to a contained object.
 */
class MatchConsumerIndexWrapper implements CasMatchResult.MatchConsumerIndex {
    private final CasMatchResult.MatchConsumerIndex matchConsumerIndex;

    public MatchConsumerIndexWrapper(CasMatchResult.MatchConsumerIndex matchConsumerIndex) {
        this.matchConsumerIndex = matchConsumerIndex;
    }

    @Override
    public void cleanup() {
        matchConsumerIndex.cleanup();
    }

    public CasMatchResult.MatchConsumerIndex getMatchConsumerIndex() {
        return matchConsumerIndex;
    }

    @Override
    public MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource readSource) {
        return matchConsumerIndex.getMatchConsumer(referenceIndex, readSource);
    }

    @Override
    public String getReferenceName(int referenceIndex) {
        return matchConsumerIndex.getReferenceName(referenceIndex);
    }

    @Override
    public int getReferenceLength(int referenceIndex) {
        return matchConsumerIndex.getReferenceLength(referenceIndex);
    }
}
