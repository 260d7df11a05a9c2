package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

/**
 * Wraps a "settable" single sequence that lazily creates the basic or full sequence copy
 * needed for setting values, starting from the original single sequence source.
 */
public class SettableSingleSequenceTarget {

    /**
     * The factory is fetched once, when the class loads.
     */
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();

    public interface BasicSequenceClosure {
        void setValue(BasicSequence basicSequence);
    }

    public interface SequenceClosure {
        void setValue(Sequence sequence);
    }

    private final SingleSequenceSource originalSingleSequenceSource;

    /**
     * Both copies stay null until the first write or result request. Once fullSequence exists, it
     * supersedes basicSequence.
     */
    private BasicSequence basicSequence;
    private Sequence fullSequence;

    public SettableSingleSequenceTarget(SingleSequenceSource originalSingleSequenceSource) {
        this.originalSingleSequenceSource = originalSingleSequenceSource;
    }

    private BasicSequence getAsBasicSequence() {
        // The full sequence is checked first, so writes made after the upgrade land on the object
        // that getResultSequence returns.
        if (fullSequence != null) {
            return fullSequence;
        } else if (basicSequence != null) {
            return basicSequence;
        } else {
            this.basicSequence = originalSingleSequenceSource.getFromBasicSequence(bs -> SEQUENCE_FACTORY.createBasicSequence(bs));
            return this.basicSequence;
        }
    }

    private Sequence getAsFullSequence() {
        if (fullSequence != null) {
            return fullSequence;
        }
        BasicSequence bs = getAsBasicSequence();
        // A basic copy that is already a Sequence is reused rather than copied again, so earlier
        // basic-level writes stay on it.
        if (bs instanceof Sequence) {
            fullSequence = (Sequence)bs;
        } else {
            // From here on, all reads and writes go to fullSequence, and basicSequence is no
            // longer returned.
            fullSequence = SEQUENCE_FACTORY.createSequence(bs);
        }
        return fullSequence;
    }

    /**
     * Set an attribute that can be set on the basic sequence level
     */
    public void setOnBasicSequence(BasicSequenceClosure closure) {
        closure.setValue(getAsBasicSequence());
    }

    /**
     * Set an attribute that can only be set on the full sequence level
     */
    public void setOnSequence(SequenceClosure closure) {
        closure.setValue(getAsFullSequence());
    }

    /**
     * Creates a copy of the original even if nothing was ever set.
     */
    public BasicSequence getResultSequence() {
        return getAsBasicSequence();
    }

    public SingleSequenceSource getOriginalSingleSequenceSource() {
        return originalSingleSequenceSource;
    }
}
