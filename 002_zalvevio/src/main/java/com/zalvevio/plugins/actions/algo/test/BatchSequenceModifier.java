/*
 * Hands each element in a BatchTask's range to that task's algorithm, which changes the sequence
 * in place, after first checking whether the activity has asked to stop.
 */
package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

class BatchSequenceModifier implements IoList.Modifier<BasicSequence,BasicSequence> {
    final BatchTask batchTask;

    BatchSequenceModifier(BatchTask batchTask) {
        this.batchTask = batchTask;
    }

    @Override
    public BasicSequence modify(int elem_index, BasicSequence e) {
        // When there is no activity, NullActivity.INSTANCE is used instead. If checkStop throws,
        // null is returned and the element is not processed.
        try {
            Activity activity = batchTask.algo.getActivity();
            (activity != null ? activity : NullActivity.INSTANCE).checkStop();
        } catch (InterruptedException ignored) {
            return null;
        }
        BasicSequence seq = e;
        batchTask.algo.processSequence(seq, elem_index, batchTask.sequenceList);
        return seq;
    }
}
