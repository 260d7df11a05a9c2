/*
 * Groups match results through the base consumer and adds each finished read or pair to the
 * reference. After grouping, each read clone that is a Sequence has its usage raised and then
 * lowered again.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;

public final class ExonCountConsumer extends AbstractMatchResultConsumer {

    private final RnaReference reference;

    public ExonCountConsumer(RnaReference reference) {
        this.reference = reference;
    }

    @Override
    public void put(CasMatchResult mr) {
        super.put(mr);
        final int numReads = mr.getChildCount();
        for (int i = 0; i < numReads; i++) {
            final BasicSequence rc = mr.getReadClone(i);
            if (rc instanceof Sequence) {
                ((Sequence) rc).increaseUsage();
                ((Sequence) rc).decreaseUsage();
            }
        }
    }

    @Override
    void emit(CasMatchResultFactory matchResult) {
        // Each grouped result goes straight to the reference, and nothing is kept in this
        // consumer.
        reference.addMatchResult(matchResult);
    }
}
