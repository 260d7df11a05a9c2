/*
 * Wraps a read's compound alignment and sequence and builds a SingleUnalignedEnd for either its 5'
 * or its 3' end.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

final class SingleRead {

    private CompoundLocalAlignment cla;
    private BasicSequence sequence;

    SingleRead(CompoundLocalAlignment cla, BasicSequence sequence) {
        this.cla = cla;
        this.sequence = sequence;
    }

    SingleUnalignedEnd fivePrimeUnalignedEnd() {
        return new SingleUnalignedEnd(SequenceEnd.FIVE_PRIME, cla, sequence);
    }

    SingleUnalignedEnd threePrimeUnalignedEnd() {
        return new SingleUnalignedEnd(SequenceEnd.THREE_PRIME, cla, sequence);
    }
}
