/*
 * Defines the read-mapping step that compute calls. mapReads receives the full input, the context,
 * the expression builder to fill, and the child activity for progress. It returns an Output
 * carrying the mapped read count and the paired distance map. Output is immutable and is built
 * through its nested Builder.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerUserException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;

public interface RnaSeqImplementorReadMapper {

    Output mapReads(final RnaSeqImplementorInput input, final RnaSeqContext ctx, final RnaSeqExpressionBuilder expressionBuilder, Activity mapReadsActivity) throws AlgoException, RnaSeqComputerException, RnaSeqComputerUserException, RnaSeqComputerEmptyInputException, InterruptedException;

    class Output {

        private final long mappedReadsCount;
        private final PairedDistanceMap pairedDistanceMap;

        /**
         * Private, so an Output can only be made through Builder.finish().
         */
        private Output(long mappedReadsCount, PairedDistanceMap pairedDistanceMap) {
            this.mappedReadsCount = mappedReadsCount;
            this.pairedDistanceMap = pairedDistanceMap;
        }

        public long getMappedReadsCount() {
            return this.mappedReadsCount;
        }

        public PairedDistanceMap getPairedDistanceMap() {
            return this.pairedDistanceMap;
        }

        public static Builder begin() {
            return new Builder();
        }

        public static class Builder {

            /**
             * Defaults of 0 and the EMPTY map, so begin().finish() describes a run that mapped
             * nothing.
             */
            private long mappedReadsCount = 0;
            private PairedDistanceMap pairedDistanceMap = PairedDistanceMap.EMPTY;

            public Builder mappedReadsCount(long mappedReadsCount) {
                this.mappedReadsCount = mappedReadsCount;
                return this;
            }

            public Builder pairedDistanceMap(PairedDistanceMap pairedDistanceMap) {
                this.pairedDistanceMap = pairedDistanceMap;
                return this;
            }

            public Output finish() {
                return new Output(mappedReadsCount, pairedDistanceMap);
            }

        }

    }
}
