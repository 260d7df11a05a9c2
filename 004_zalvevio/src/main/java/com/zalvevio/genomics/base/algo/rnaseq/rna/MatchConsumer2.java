/*
 * Grouping consumer that turns each finished read or pair into a match result through the
 * reference. It consumes that result with the two given indices and counts the matched mates.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;

public class MatchConsumer2 extends AbstractMatchResultConsumer {

    private final RnaReference reference;

    private final CasMatchResult.MatchConsumerIndex matchConsumerIndex;

    private final CasMatchResult.ReadConsumerIndex readConsumerIndex;

    /**
     * Counts matched mates, not results: a pair with both mates matched adds 2, a pair with one
     * matched mate adds 1, and an unmatched read adds 0.
     */
    private int count;

    public MatchConsumer2(RnaReference reference, CasMatchResult.MatchConsumerIndex matchConsumerIndex,
                          CasMatchResult.ReadConsumerIndex readConsumerIndex) {
        this.reference = reference;
        this.matchConsumerIndex = matchConsumerIndex;
        this.readConsumerIndex = readConsumerIndex;
    }

    @Override
    void emit(CasMatchResultFactory matchResult) {
        final CasMatchResult matchResult1 = reference.createMatchResult(matchResult);
        matchResult1.consume(matchConsumerIndex, readConsumerIndex);
        if (matchResult1.getMatchInfo(0) != null) {
            count++;
        }
        if (matchResult1.getChildCount() == 2 && matchResult1.getMatchInfo(1) != null) {
            count++;
        }
    }

    public int getCount() {
        return count;
    }
}
