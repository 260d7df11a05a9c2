/*
 * Collects sequences delivered by the consumer base class into a sequence list, while still
 * letting a lone sequence be returned on its own. The first sequence is held in pendingSequence.
 * Only when a second one arrives is a DefaultSequenceListBuilder created, carrying the read group
 * given at construction, and both sequences are added to it. Callers then ask either for the
 * singleton or for the whole list.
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
 *
 * A SequenceConsumer transforming the input into a SequenceList.
 *
 */
final class SequenceListConsumer extends AbstractSequenceConsumer implements SequenceListSequenceConsumer {

    private SequenceListBuilder listBuilder;
    /**
     * Holds the first sequence until it is known whether more follow; it is null again once a
     * builder exists.
     */
    private BasicSequence pendingSequence;
    private final ReadGroup readGroup;


    public SequenceListConsumer() {
        this(null);
    }

    /**
     * @param readGroup the ReadGroup of the consumed sequences
     */
    public SequenceListConsumer(ReadGroup readGroup) {
        this.readGroup = readGroup;
    }

    protected void consumeInner(BasicSequence seq) {
        addToList(seq);
    }

    protected void consumeInner(SequenceBuilder builder) {
        // A builder-delivered sequence is finished as a BasicSequence and then handled like any
        // other.
        addToList(builder.finishBasic());
    }

    private void addToList(BasicSequence seq) {
        if (listBuilder != null) {
            listBuilder.addSequence(seq);
        } else if (pendingSequence != null) {
            // we have one stored from before: make our listBuilder:
            listBuilder = newListBuilder();
            listBuilder.addSequence(pendingSequence);
            listBuilder.addSequence(seq);
            pendingSequence = null;
        } else {
            pendingSequence = seq;
            // we assume we can get a singleton
        }
    }

    /**
     * True when nothing has arrived yet but a first sequence is being consumed, or when exactly
     * one sequence is held and no other is being consumed; false once a builder exists.
     */
    public boolean isSingleton() {
        if (listBuilder == null && pendingSequence == null) {
            // the first sequence may still be under construction
            return isConsumingSequence();
        } else if (listBuilder == null && !isConsumingSequence()) {
            return true;
        } else {
            return false;
        }
    }

    public Sequence getSingletonSequence() {
        // finish runs before pendingSequence is read, because isSingleton may have answered true
        // while the first sequence was still being consumed. A BasicSequence that is not a full
        // Sequence is turned into one through the sequence factory.
        if (isSingleton()) {
            finish();
            if (pendingSequence instanceof Sequence) {
                return (Sequence) pendingSequence;
            } else {
                return FactoryManager.getInstance().getSequenceFactory().createSequence(pendingSequence);
            }
        } else {
            throw new IllegalStateException("Not a singleton");
        }
    }

    @Override
    public SequenceList getSequenceList() {
        finish();
        // Empty input with the protein alphabet gives an empty protein list with chunk size 100.
        // Empty input with any other alphabet goes through a fresh builder and gives an empty
        // nucleotide list. Otherwise any pending sequence is added before the builder finishes.
        if (listBuilder != null || pendingSequence != null || getAlphabet() != AlphabetTools.getProteinAlphabet()) {
            if (listBuilder == null) {
                listBuilder = newListBuilder();
            }
            if (pendingSequence != null) {
                listBuilder.addSequence(pendingSequence);
                pendingSequence = null;
            }
            return listBuilder.finish();
        } else {
            return new ProteinSequenceListImpl(100, readGroup);
        }
    }

    private DefaultSequenceListBuilder newListBuilder() {
        DefaultSequenceListBuilder listBuilder = new DefaultSequenceListBuilder();
        listBuilder.setReadGroup(readGroup);
        return listBuilder;
    }

    @Override
    public void cleanup() {
        if (listBuilder != null) {
            listBuilder.cleanup();
            listBuilder = null;
        }
        if (pendingSequence != null) {
            if (pendingSequence instanceof Sequence) {
                ((Sequence) pendingSequence).increaseUsage();
                ((Sequence) pendingSequence).decreaseUsage();
            }
            pendingSequence = null;
        }
    }
}
