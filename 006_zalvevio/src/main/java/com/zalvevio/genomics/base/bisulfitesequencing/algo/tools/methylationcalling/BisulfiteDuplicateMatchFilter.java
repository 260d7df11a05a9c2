/*
 * Flags a match as a duplicate when two things hold: it has exactly the same main start, end and
 * span as the match passed just before it, and it carries a read type already seen at that
 * position. Each instance keeps the last position and the set of read types seen there. It
 * therefore only detects duplicates among consecutive calls, and must be fed matches in an order
 * where equal positions are adjacent. The read type comes from the read and reference conversion
 * flags, taken from the first read when the match is a pair.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.filter.MatchFilterCriterion;

import java.util.EnumSet;
import java.util.Set;

final
class
BisulfiteDuplicateMatchFilter
    implements
        MatchFilterCriterion
{
    /**
     * The four combinations of the read conversion flag and the reference conversion flag; a match
     * at a repeated position counts as a duplicate only if its combination repeats there.
     */
    private enum
    ReadType
    {
        READ_GA_REFERENCE_GA,
        READ_CT_REFERENCE_GA,
        READ_GA_REFERENCE_CT,
        READ_CT_REFERENCE_CT;

        private static
        ReadType
        getReadType(
                final
                CompoundLocalAlignment match
                )
        {
            // For a pair only the first read's flags decide the type, so both reads of a pair fall
            // into one category.
            final
            CompoundLocalAlignment
            firstOrSingleRead =
                    match instanceof PairedEndLocalAlignment
                    ?
                            getFirstReadOfPair((PairedEndLocalAlignment)match)
                            :
                            match
                    ;

            // READ_CONVERSION set selects a CT read and REFERENCE_CONVERSION set selects a CT
            // reference, e.g. both flags set gives READ_CT_REFERENCE_CT and neither gives
            // READ_GA_REFERENCE_GA.
            if ( firstOrSingleRead.hasFlag(AlignmentFlag.READ_CONVERSION) )
            {
                return
                        firstOrSingleRead.hasFlag(AlignmentFlag.REFERENCE_CONVERSION)
                        ?
                                READ_CT_REFERENCE_CT
                                :
                                READ_CT_REFERENCE_GA
                        ;
            }

            return
                    firstOrSingleRead.hasFlag(AlignmentFlag.REFERENCE_CONVERSION)
                    ?
                            READ_GA_REFERENCE_CT
                            :
                            READ_GA_REFERENCE_GA
                    ;
        }
    }//enum

    private static
    CompoundLocalAlignment
    getFirstReadOfPair(
            final
            PairedEndLocalAlignment
            pela
            )
    {
        // Returns the left alignment when it carries FIRST_SEGMENT, otherwise the right one
        // without checking the right one's flags.
        return
                pela.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT)
                ?
                        pela.getLeftLocalAlignment()
                        :
                        pela.getRightLocalAlignment()

                ;
    }//getFirstReadOfPair

    /**
     * Position of the previous call's match; the Integer.MAX_VALUE start values make the first
     * call compare against a sentinel rather than a real match.
     */
    private
    int
    previousMainStart =
            Integer.MAX_VALUE;

    private
    int
    previousMainEnd =
            Integer.MAX_VALUE;

    private
    int
    previousMainSpan =
            Integer.MAX_VALUE;

    /**
     * Read types already seen at the current position; cleared whenever the position changes, so
     * its size never exceeds the four enum values.
     */
    private
    Set<ReadType>
    readTypesFound =
            EnumSet.noneOf(ReadType.class);

    BisulfiteDuplicateMatchFilter(
    )
    {
    }//BisulfiteDuplicateMatchFilter

    @Override
    public
    String
    getExplanation(
            final
            boolean isInverted
            )
    {
        return
                isInverted
                ?
                        "were found to be unique"
                        :
                        "were found to be duplicates"
                ;
    }//getExplanation

    /** @return true if similar match has already been handled; o'wise false */
    @Override
    public
    boolean
    isPositive(
            final
            ScatteredLocalAlignment
            match
            )
    {
        final
        int
        mainStart =
                match.getMainStartPosition();

        final
        int
        mainEnd =
                match.getMainEndPosition();

        final
        int
        mainSpan =
                match.getMainSpanSize();

        // All three of start, end and span must agree; e.g. 100 to 150 after 100 to 151 counts as
        // a new position and clears the set.
        final
        boolean
        hasSamePosition =
                previousMainStart == mainStart
                &&
                        previousMainEnd == mainEnd
                        &&
                        previousMainSpan == mainSpan;

        // Stored before the type check so the next call compares against this match whether or not
        // it turns out a duplicate.
        previousMainStart = mainStart;
        previousMainEnd   = mainEnd;
        previousMainSpan  = mainSpan;

        if ( ! hasSamePosition )
        {
            readTypesFound.clear();
        }//if

        ReadType
        rt =
                ReadType.getReadType(match);

        // add returns false when the type was already present, giving true for a duplicate; e.g.
        // CT/CT, GA/CT, CT/CT at one position yield false, false, true.
        return
                ! readTypesFound.add(rt);
    }//isPositive
}//class
