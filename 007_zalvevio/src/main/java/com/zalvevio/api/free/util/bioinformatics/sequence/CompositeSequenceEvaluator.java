package com.zalvevio.api.free.util.bioinformatics.sequence;

import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.ArrayList;
import java.util.List;

public final class CompositeSequenceEvaluator
    implements SequenceEvaluator
{

    /**
     * Gets the reason for the sequence being excluded.
     * Only valid after keepSequence has returned false.
     * @param sequence the sequence being tested.
     * @return the reason given by the evaluator that excluded the sequence.
     */
    public String getReason(BasicSequence sequence)
    {
        // Also reached before any keepSequence call, because reasonProvider starts out null.
        if (reasonProvider==null)
            throw new AssertionError();
        return reasonProvider.getReason(sequence);
    }

    /**
     * Tests whether the sequence should be kept.
     * @param sequence the sequence being tested.
     * @return true if the sequence should be kept.
     */
    public boolean keepSequence(BasicSequence sequence)
    {
        // Clears the reason first, so getReason fails unless the most recent keepSequence call on
        // this instance rejected the sequence.
        reasonProvider=null;
        for ( SequenceEvaluator evaluator : evaluators )
        {
            // Evaluators run in list order and stop at the first rejection, so evaluators after it
            // are never called for that sequence.
            if (!evaluator.keepSequence(sequence))
            {
                reasonProvider=evaluator;
                return false;
            }
        }
        return true;
    }

    private SequenceEvaluator reasonProvider;

    public CompositeSequenceEvaluator(SequenceEvaluator e1, SequenceEvaluator e2)
    {
        evaluators = new ArrayList(2);
        evaluators.add(e1);
        evaluators.add(e2);
    }

    public CompositeSequenceEvaluator(List<? extends SequenceEvaluator> evals)
    {
        // The list is copied, so later changes to the caller's list do not affect which evaluators
        // run.
        evaluators = new ArrayList(evals);
    }

    private final List<SequenceEvaluator> evaluators;

}
