/*
 * One unit of work for BatchedSequenceAlgo: it runs a BatchSequenceModifier over the shared IoList
 * from start up to end, then fires a list event so listeners learn of the change.
 */
package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.concurrent.Callable;

class BatchTask implements Callable<Object> {
    final IoList<BasicSequence> ioList;
    final SequenceList sequenceList;
    /**
     * start is inclusive and end is exclusive, since the algorithm passes back-to-back ranges such
     * as 0..10000 and 10000..20000.
     */
    final int start;
    final int end;
    final BatchedSequenceAlgo algo;

    BatchTask(BatchedSequenceAlgo algo, IoList<BasicSequence> ioList,
              SequenceList sequenceList, int start, int end) {
        this.algo = algo;
        this.ioList = ioList;
        this.sequenceList = sequenceList;
        this.start = start;
        this.end = end;
    }

    @Override

    public Object call() throws Exception {
        // The event carries the identity permutation over the whole list, so every finished batch
        // notifies once for all elements, not just for its own range.
        ioList.modifyAll(new BatchSequenceModifier(this),
                start, end, null);
        // Notify listeners that the list was modified; the order is unchanged, so the permutation
        // is the identity.
        sequenceList.fireEvent(new SequenceListPermutedEvent(sequenceList, PermutationTools.getIdentityPermutation(sequenceList.size())));
        return null;
    }
}
