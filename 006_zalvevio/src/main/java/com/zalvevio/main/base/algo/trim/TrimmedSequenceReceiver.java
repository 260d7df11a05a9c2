/*
 * Collects trimmed output as either standalone sequences or sequence lists. Outside a list, each
 * sequence is registered with the temporary object manager and renamed after its untrimmed source
 * straight away. Between beginSequenceList and endSequenceList, sequences go into a builder, and
 * the finished list is registered and renamed when endSequenceList runs. Begin and end calls must
 * alternate without nesting. Registered outputs are released to the caller by
 * deregisterAndReturnTrimmedSequenceSources.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.Collection;

class TrimmedSequenceReceiver {

    private final TemporaryObjectManager tom;
    
    /**
     * Holds standalone sequences and finished lists in the order they were completed.
     */
    private final Collection<NucleotideSequenceSource> trimmedSequenceSources = new ArrayList<>();
    /**
     * Non-null only between beginSequenceList and endSequenceList, and this decides where
     * addSequence puts a sequence.
     */
    private SequenceListBuilder sequenceListBuilder;
    
    public TrimmedSequenceReceiver(TemporaryObjectManager tom) {
        this.tom = tom;
    }
    
    /**
     * untrimmedSequence is used only to name a standalone sequence and is ignored inside a list.
     */
    public void addSequence(NucleotideSequence untrimmedSequence, NucleotideSequence sequence) {
        if (sequenceListBuilder != null) {
            sequenceListBuilder.addSequence(sequence);
        } else {
            tom.registerClcObject(sequence);
            trimmedSequenceSources.add(sequence);
            setName(untrimmedSequence, sequence);
        }
    }
    
    public void beginSequenceList() {
        if (sequenceListBuilder != null) {
            throw new IllegalStateException("Unfinished sequence-list");
        }
        sequenceListBuilder = TrimSequencesAlgo.SEQUENCE_LIST_FACTORY.createBuilder();
        // The builder stays registered as cleanupable while it is open and is deregistered once
        // endSequenceList finishes it.
        tom.registerCleanupable(sequenceListBuilder);
    }
    
    public void endSequenceList(NucleotideSequenceList untrimmedSequenceList) {
        if (sequenceListBuilder == null) {
            throw new IllegalStateException("Unstarted sequence list");
        }
        // The cast relies on the factory's builder producing a NucleotideSequenceList.
        final NucleotideSequenceList sequenceList = (NucleotideSequenceList) sequenceListBuilder.finish();
        tom.deregisterCleanupable(sequenceListBuilder);
        sequenceListBuilder = null;
        
        tom.registerClcObject(sequenceList);
        trimmedSequenceSources.add(sequenceList);
        
        setName(untrimmedSequenceList, sequenceList);
    }

    public Collection<NucleotideSequenceSource> deregisterAndReturnTrimmedSequenceSources() {
        // Returns the internal collection itself, not a copy.
        tom.deregisterClcObjects(trimmedSequenceSources);
        return trimmedSequenceSources;
    }
    
    private static void setName(NucleotideSequenceSource baseOn, NucleotideSequenceSource target) {
        // The rename happens inside a no-undo block.
        target.startNoUndoBlock();
        final String newName = AlgoOutputNamingTools.createExtraTaggedName(baseOn.getName(), "trimmed");
        target.setName(newName);
        target.endNoUndoBlock();
    }
    
}
