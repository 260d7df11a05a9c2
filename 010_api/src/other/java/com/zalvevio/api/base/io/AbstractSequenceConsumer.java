/*
 * Collects the events of a sequence parser into one shared SequenceBuilder and hands each finished
 * sequence to a subclass through one of the two consumeInner methods. A sequence is open from
 * startConsumingSequence until the next startConsumingSequence, consume or finish call, and each
 * of these first flushes the open builder. The name, description, symbol, feature, annotation and
 * linearity calls all need an open sequence. After finish, every state-checked call throws
 * IllegalStateException.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public abstract class AbstractSequenceConsumer implements SequenceConsumer {
    /**
     * Created once in the constructor and never replaced, so this same instance is passed to
     * consumeInner for every flushed sequence; finish sets it to null.
     */
    private SequenceBuilder builder;
    private boolean consumingSequence;
    private boolean finished;
    /**
     * Number of sequences delivered to either consumeInner method, counting both flushed builders
     * and whole sequences passed to consume.
     */
    private int count;

    public AbstractSequenceConsumer() {
        this.builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        this.consumingSequence = false;
        this.finished = false;
    }

    protected abstract void consumeInner(BasicSequence result);

    protected abstract void consumeInner(SequenceBuilder builder);

    /**
     * Flushes any open sequence, then closes the consumer. A second call does not throw and
     * returns the same count. Example: start, start, consume(seq), finish delivers the first
     * builder, the second builder, then seq, and returns 3.
     */
    protected final int finish() {
        if (this.consumingSequence) {
            this.consumeInner(this.builder);
            ++this.count;
        }
        this.builder = null;
        this.consumingSequence = false;
        this.finished = true;
        return this.count;
    }

    public int consumedSequenceCount() {
        return this.count;
    }

    public final boolean isConsumingSequence() {
        return this.consumingSequence;
    }// isConsumingSequence()

    /**
     * Flushing the open builder first keeps delivery in call order. The passed sequence is then
     * delivered whole and leaves no sequence open.
     */
    public final void consume(BasicSequence seq) {
        if (this.finished) {
            throw new IllegalStateException();
        }

        if (this.consumingSequence) {
            this.consumeInner(this.builder);
            ++this.count;
        }

        this.consumeInner(seq);
        ++this.count;
        this.consumingSequence = false;
    }// consume()

    /**
     * Only allowed between sequences, so it cannot change a sequence that is already being built.
     */
    public final void setAlphabet(Alphabet alphabet) {
        if (this.finished || this.consumingSequence == true) {
            throw new IllegalStateException();
        }
        this.builder.setAlphabet(alphabet);
    }// setAlphabet()

    public final void startConsumingSequence() {
        if (this.finished) {
            throw new IllegalStateException();
        }

        if (this.consumingSequence) {
            this.consumeInner(this.builder);
            ++this.count;
        }

        this.consumingSequence = true;
    } // startConsumingSequence()

    /**
     * The alphabet is set only after startConsumingSequence has flushed any previous sequence.
     * Setting it first would change the sequence being flushed.
     */
    public final void startConsumingSequence(Alphabet alphabet) {
        this.startConsumingSequence();
        this.builder.setAlphabet(alphabet);
    }// startConsumingSequence()

    public final void consumeName(String name) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state

        this.builder.setName(name);
    }// consumeName()

    public final void consumeDescription(String description) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state

        this.builder.setDescription(description);
    }// consumeDescription()

    public final void consumeSymbols(byte[] buffer, int offset, int length) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state

        this.builder.addSequenceData(buffer, offset, length);
    }// consumeSymbols()

    /**
     * Returns whatever the builder's addSequenceData returns for this text.
     */
    public final int consumeSymbols(String data) {
        if (this.finished || this.consumingSequence == false) {
            throw new IllegalStateException();
        }
        return this.builder.addSequenceData(data);
    } // consumeSymbols()

    public final void consumeFeature(Feature f) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state

        this.builder.addFeature(f);
    }// consumeFeature()

    public final void consumeAnnotation(Object type, Object annotation) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state

        this.builder.addAnnotation(type, annotation);
    }// consumeAnnotation()

    /**
     * Unlike the other consume methods this one is not final, so subclasses may override it.
     */
    public void consumeLinearity(boolean linearity) {
        if (this.finished == true || this.consumingSequence == false) {
            throw new IllegalStateException();
        }// if: state
        this.builder.setLinearity(linearity);
    }// consumeLinearity()
}
