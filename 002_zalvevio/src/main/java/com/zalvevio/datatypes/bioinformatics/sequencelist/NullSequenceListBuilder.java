/*
 * Implements SequenceListBuilder without storing any sequence. It only tracks the read group and
 * whether any added sequence used the protein alphabet, and finish() then returns an empty protein
 * or nucleotide list with that read group.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

final class NullSequenceListBuilder implements SequenceListBuilder {

    @Override
    public void addSequence(BasicSequence seq) {
        // The alphabet is compared by identity. One protein sequence switches the builder to
        // protein for good, because nothing sets the flag back.
        if (seq.getAlphabet()== AlphabetTools.getProteinAlphabet()) {
            nucleotideOnly = false;
        }
        // The sequence is not kept. Only the increaseUsage/decreaseUsage pair is applied to it.
        if (seq instanceof ClcObject) {
            ((ClcObject)seq).increaseUsage();
            ((ClcObject)seq).decreaseUsage();
        }
    }

    @Override
    public void setReadGroup(ReadGroup readGroup) {
        this.readGroup = readGroup;
    }

    /**
     *
     * Calling this method has no effect
     */
    public void flush() {}

    @Override
    public int getSequenceCount() {
        return 0;
    }

    @Override
    public SequenceList finish() {
        SequenceListFactory factory = FactoryManager.getInstance().getSequenceListFactory();
        // With no sequences added, the flag is still true, so the result is an empty nucleotide
        // list.
        return nucleotideOnly ?
                factory.createEmptyNucleotideSequenceList(readGroup) :
                factory.createEmptyProteinSequenceList(readGroup);
    }
    
    @Override
    public void cleanup() {
        // nop
    }
    
    private boolean nucleotideOnly = true;
    private ReadGroup readGroup;
}
