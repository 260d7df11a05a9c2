/*
 * Collects sequences pushed through AbstractSequenceConsumer and turns them into a sequence list,
 * or into one Sequence when only one arrived. Both consumeInner overloads feed consumeLocal, which
 * keeps the first sequence aside in firstSequence and only creates a list builder when a second
 * one comes, then moves both into it. The consumer is thus in one of three states: nothing held,
 * one pending sequence, or a live builder; isSingleton, getSingletonSequence, getSequenceList and
 * cleanup all branch on these two fields.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.io.AbstractSequenceConsumer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

/**
 * The implementation of the sequence consumer
 */
final class SequenceListSequenceConsumerImpl extends AbstractSequenceConsumer implements SequenceListSequenceConsumer {


    private SequenceListBuilder listBuilder;
    private BasicSequence firstSequence;
    private final ReadGroup readGroup;


    public SequenceListSequenceConsumerImpl() {
        this(null);
    }

    public SequenceListSequenceConsumerImpl(ReadGroup readGroup) {
        this.readGroup = readGroup;
    }

    protected void consumeInner(BasicSequence sequence) {
        consumeLocal(sequence);
    }

    protected void consumeInner(SequenceBuilder sequenceBuilder) {
        // A builder is turned into a BasicSequence with finishBasic before it joins the same path
        // as plain sequences.
        consumeLocal(sequenceBuilder.finishBasic());
    }

    /**
     * Example: the first call stores A in firstSequence; the second creates a builder, adds A then
     * B and clears firstSequence; the third and later calls go straight to the builder.
     */
    private void consumeLocal(BasicSequence sequence) {
        if (listBuilder != null) {
            listBuilder.addSequence(sequence);
        } else {
            if (firstSequence != null) {
                listBuilder = aSequenceListBuilder();
                listBuilder.addSequence(firstSequence);
                listBuilder.addSequence(sequence);
                firstSequence = null;
            } else {
                firstSequence = sequence;
            }
        }
    }

    public boolean isSingleton() {
        // True in two cases: nothing held while isConsumingSequence() is true, or one pending
        // sequence and no builder while it is false. Once a builder exists this is always false.
        return (listBuilder == null && firstSequence == null && isConsumingSequence()) || (listBuilder == null && firstSequence != null && !isConsumingSequence());
    }

    public Sequence getSingletonSequence() {
        if (!isSingleton()) {
            throw new IllegalStateException("Not a singleton");
        }
        // finish() runs before the held sequence is read. A pending BasicSequence that is not
        // already a Sequence is wrapped by the session's sequence factory; otherwise the same
        // object is returned.
        finish();
        if (!(firstSequence instanceof Sequence)) {
            return FactoryManager.getInstance().getSequenceFactory().createSequence(firstSequence);
        } else {
            return (Sequence)firstSequence;
        }
    }

    public SequenceList getSequenceList() {
        finish();
        // Nothing held and an alphabet identical (==) to the protein alphabet gives an empty
        // ProteinSequenceListImpl with the read group; with any other alphabet a fresh builder is
        // finished with nothing added. A single pending sequence moves into a new builder, so one
        // sequence still yields a one-element list.
        if (listBuilder == null && firstSequence == null && getAlphabet() == AlphabetTools.getProteinAlphabet()) {
            return new ProteinSequenceListImpl(100, readGroup);
        }
        if (listBuilder == null) {
            listBuilder = aSequenceListBuilder();
        }
        if (firstSequence != null) {
            listBuilder.addSequence(firstSequence);
            firstSequence = null;
        }
        return listBuilder.finish();
    }

    private SequenceListBuilderImpl aSequenceListBuilder() {
        // The read group is set before any sequence is added, so every list from this consumer
        // carries the one given at construction, possibly null.
        SequenceListBuilderImpl sequenceListBuilderImpl = new SequenceListBuilderImpl(true);
        sequenceListBuilderImpl.setReadGroup(readGroup);
        return sequenceListBuilderImpl;
    }

    @Override
    public void cleanup() {
        // Both fields end up null, so a later call starts from the nothing-held state; the builder
        // is cleaned up before its reference is dropped.
        if (listBuilder != null) {
            listBuilder.cleanup();
            listBuilder = null;
        }
        if (firstSequence != null) {
            if (firstSequence instanceof Sequence) {
                ((Sequence)firstSequence).increaseUsage();
                ((Sequence)firstSequence).decreaseUsage();
            }
            firstSequence = null;
        }
    }
}
