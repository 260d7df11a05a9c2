package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.List;

/**
 * Adapter for objects that can be written into SAM format.
 */
public interface SamWritable {

    /**
     * Get the name of this object, e.g. the reference sequence.
     */
    String getName();

    /**
     * Get the match list with the reads.
     *
     * Returns <code>null</code> if references are to be exported with no reads.
     */
    MatchList getMatchList();

    /**
     * Get the length of this object in bases, i.e. reference length.
     */
    int getLength();

    /**
     * The reference sequence the reads are mapped against.
     */
    SymbolSource getMainSequence();

    /**
     * Get the read groups that this object is linked to, independent of the actual reads in the match list.
     */
    List<ReadGroup> getReadGroups();

    /**
     * Check if this is a circular reference (e.g. bacterial) as opposed to a linear reference (e.g. chromosome).
     */
    boolean isCircular();

    /**
     * In the shown adapters this is true only when the source carries the "BISULFITE" annotation;
     * plain sequences always report false.
     */
    boolean isBisulfite();

}
