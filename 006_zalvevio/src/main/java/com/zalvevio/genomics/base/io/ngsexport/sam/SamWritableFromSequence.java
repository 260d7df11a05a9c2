/*
 * Presents a bare sequence as a SamWritable reference that carries no reads.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for sequence object to the SAM writable interface.
 */
public class SamWritableFromSequence implements SamWritable {

    private final Sequence sequence;

    public SamWritableFromSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public String getName() {
        return sequence.getName();
    }

    @Override
    public MatchList getMatchList() {
        // By the interface's contract, a null match list means this reference is exported with no
        // reads.
        return null;
    }

    @Override
    public SymbolSource getMainSequence() {
        return sequence;
    }

    @Override
    public int getLength() {
        return sequence.getLength();
    }

    @Override
    public List<ReadGroup> getReadGroups() {
        // With no reads there are no read groups, so an immutable empty list is returned.
        return Collections.emptyList();
    }

    @Override
    public boolean isCircular() {
        // Circular is taken as the opposite of linear; plain sequences are never treated as
        // bisulfite.
        return !sequence.isLinear();
    }

    @Override
    public boolean isBisulfite() {
        return false;
    }
}
