package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;

/**
 * This consumer is invoked for all hits to reference/index.
 */
public interface RnaSeqHitConsumer {

    /**
     * A description of an alignment result.
     *
     * @param match                     the match reported for this read (part)
     * @param readsType                 the reads type the match is from
     * @param hitTypeInfo               hit info
     * @param count                     the count
     * @param geneStat                  gene statistics
     * @param transcriptStat            transcript statistics
     */
    void onHit(MultiAlignMatchResult match,
            ReadsType readsType,
            HitTypeTools.HitTypeInfo hitTypeInfo,
            int count,
            GeneStat geneStat,
            TranscriptStat transcriptStat);

    /**
     * Consumer that does nothing.
     */
    class NullRnaSeqMatchConsumer implements RnaSeqHitConsumer {
        /** An instance. */
        public static final RnaSeqHitConsumer NULL_INSTANCE = new NullRnaSeqMatchConsumer();

        /**
         * Do nothing.
         *
         * @param match                     the match
         * @param readsType                 the reads type
         * @param hitTypeInfo               hit info
         * @param count                     the count
         * @param gene                      gene
         * @param transcript                transcript
         */
        @Override
        public void onHit(MultiAlignMatchResult match,
                          ReadsType readsType,
                          HitTypeTools.HitTypeInfo hitTypeInfo,
                          int count,
                          GeneStat gene,
                          TranscriptStat transcript) {

        }
    }
}
