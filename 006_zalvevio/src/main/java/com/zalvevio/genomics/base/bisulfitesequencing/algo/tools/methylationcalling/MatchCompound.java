package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

import java.util.Arrays;
import java.util.Set;

/**
 * Reusable holder for one compound alignment's flags and per-child position buffers. init
 * overwrites the state and grows buffers but never shrinks them. Getters return the internal
 * arrays, which the next init overwrites. Entries past a child's match length keep stale values.
 */
class
MatchCompound
{
    /** alignment for this compound */
    private
    CompoundLocalAlignment
    cla;

    /** if true then this is the first read in the pair otherwise the second */
    private
    boolean
    isFirst;

    /** if true then the compound match is a forward match otherwise reverse */
    private
    boolean
    isForward;

    /** if true then the main sequence is primarily CT converted otherwise GA converted */
    private
    boolean
    isMainCtConverted;

    /** if true then this match is primarily CT converted otherwise GA converted */
    private
    boolean
    isReadCtConverted;

    /** number of basic local alignment in this compound */
    private
    int
    blaCount;

    /**  positions in main genome for each basic local alignment in this compound */
    private
    int[][]
    blaMainPositions =
            new int[1][1024];

    /** positions in match for each basic local alignment in this compound */
    private
    int[][]
    blaMatchPositions =
            new int[1][1024];

    /** first base with full match start with */
    private
    int
    hardClipStart =
            0;

    /** first base with full match end with */
    private
    int
    hardClipEnd =
            0;

    /** first base with partial match start with */
    private
    int
    softClipStart =
            0;

    /** first base with partial match end with */
    private
    int
    softClipEnd =
            0;

    /**
     * Only the alignment reference is dropped; flags, counts and buffers keep their values from
     * the last init.
     */
    void
    clear(

    )
    {
        this.cla = null;
    }//clear

    boolean
    isClear(

    )
    {
        return this.cla == null;
    }//isClear

    /**
     * Call before any getter for a new match; clip positions are reset to -1 at the end and must
     * be set again through the setters.
     */
    void
    init(
            final
            CompoundLocalAlignment
            match
            )
    {
        //----------------
        this.cla = match;

        //----------------
        final
        Set<AlignmentFlag>
        flags =
                match.getFlags();

        //----------------
        this.isFirst =
                ! flags.contains(
                        AlignmentFlag.LAST_SEGMENT
                );

        // isFirst is true whenever LAST_SEGMENT is absent, so unpaired reads also count as first.
        this.isForward =
                ! flags.contains(
                        AlignmentFlag.SEQ_REVERSE_COMPLEMENTED
                );

        // Absence of the conversion flag means CT; the same rule applies to the read flag below.
        this.isMainCtConverted =
                ! flags.contains(
                        AlignmentFlag.REFERENCE_CONVERSION
                );

        this.isReadCtConverted =
                ! flags.contains(
                        AlignmentFlag.READ_CONVERSION
                );

        //----------------
        this.blaCount =
                match.getChildLocalAlignmentCount();

        // The outer arrays start with one row and grow to the power of two above the child count,
        // e.g. 5 children give 8 rows.
        if ( this.blaMainPositions.length < this.blaCount )
        {
            final
            int
            oldCap =
                    this.blaMainPositions.length;

            final
            int
            newCap =
                    getNextPowerOf2(this.blaCount);

            this.blaMainPositions =
                    Arrays.copyOf(this.blaMainPositions, newCap);

            this.blaMatchPositions =
                    Arrays.copyOf(this.blaMatchPositions, newCap);

            // New rows take the current length of row 0, which may already exceed 1024. Rows of
            // both arrays are always grown together, so their lengths match.
            for ( int i = oldCap ; i < newCap ; i++ )
            {
                this.blaMainPositions[i] =
                        new int[this.blaMainPositions[0].length];

                this.blaMatchPositions[i] =
                        new int[this.blaMainPositions[0].length];
            }//for i
        }//if

        for (
                int blaIndex = 0 ;
                blaIndex < this.blaCount ;
                blaIndex++
                )
        {
            final
            BasicLocalAlignment
            bla =
                    match.getChildLocalAlignment(blaIndex);

            //----------------
            final
            int
            blaLength =
                    bla.getMatchLength();

            // A row grows to the power of two above the child's length: 1500 gives 2048, and an
            // exact 1024 also gives 2048.
            if ( this.blaMainPositions[blaIndex].length < blaLength )
            {
                final
                int
                newCap =
                        getNextPowerOf2(blaLength);

                this.blaMainPositions[blaIndex] =
                        Arrays.copyOf(this.blaMainPositions[blaIndex], newCap);

                this.blaMatchPositions[blaIndex] =
                        Arrays.copyOf(this.blaMatchPositions[blaIndex], newCap);
            }//if

            // Only the first blaLength entries are written; later entries still hold values from
            // earlier alignments.
            bla.fillMainSequencePositions(
                    0,
                    this.blaMainPositions[blaIndex],
                    0,
                    blaLength
            );

            bla.fillMatchSequencePositions(
                    0,
                    this.blaMatchPositions[blaIndex],
                    0,
                    blaLength
            );
        }//for blaIndex

        //----------------
        this.softClipStart =
                this.hardClipStart =
                        this.softClipEnd =
                                this.hardClipEnd =
                                        -1;
    }//init

    CompoundLocalAlignment
    getCla(

    )
    {
        return this.cla;
    }//getCla

    boolean
    isFirst(

    )
    {
        return this.isFirst;
    }//isFirst

    boolean
    isForward(

    )
    {
        return this.isForward;
    }//isForward

    boolean
    isMainCtConverted(

    )
    {
        return this.isMainCtConverted;
    }//isMainCtConverted

    boolean
    isReadCtConverted(

    )
    {
        return this.isReadCtConverted;
    }//isReadCtConverted

    int
    getHardClipStart(

    )
    {
        return this.hardClipStart;
    }//getHardClipStart

    void
    setHardClipStart(
            int
            hardClipStart
            )
    {
        this.hardClipStart = hardClipStart;
    }//setHardClipStart

    int
    getHardClipEnd(

    )
    {
        return this.hardClipEnd;
    }//getHardClipEnd

    void
    setHardClipEnd(
            int
            hardClipEnd
    )
    {
        this.hardClipEnd =
                hardClipEnd;
    }//setHardClipEnd

    int
    getSoftClipStart(

    )
    {
        return this.softClipStart;
    }//getSoftClipStart

    void
    setSoftClipStart(
            int
            softClipStart
            )
    {
        this.softClipStart =
                softClipStart;
    }//setSoftClipStart

    int
    getSoftClipEnd(

    )
    {
        return this.softClipEnd;
    }//getSoftClipEnd

    void
    setSoftClipEnd(
            int
            softClipEnd
            )
    {
        this.softClipEnd =
                softClipEnd;
    }//setSoftClipEnd

    int
    getBlaCount(

    )
    {
        return this.blaCount;
    }//getBlaCount

    int[]
    getBlaMainPositions(
            final
            int
            blaIndex
            )
    {
        return this.blaMainPositions[blaIndex];
    }//getBlaMainPositions

    int[]
    getBlaMatchPositions(
            final
            int
            blaIndex
            )
    {
        return this.blaMatchPositions[blaIndex];
    }//getBlaMatchPositions

    /**
     * Returns the power of two strictly above startValue: 5 gives 8 and 8 gives 16. 0 gives 0, and
     * values of 2^30 or more overflow to a negative result.
     */
    static
    int
    getNextPowerOf2(
            final
            int
            startValue
            )
    {
        return Integer.highestOneBit(startValue) << 1;
    }//getNextPowerOf2

    /**
     * Negative positions are mapped by bitwise complement: -1 gives 0 and -5 gives 4. Non-negative
     * values are returned unchanged.
     */
    static
    int
    getNonNegativePosition(
            final
            int
            position
            )
    {
        return
                position < 0
                ?
                        ~position
                        :
                        position;
    }//getNonNegativePosition
}//class
