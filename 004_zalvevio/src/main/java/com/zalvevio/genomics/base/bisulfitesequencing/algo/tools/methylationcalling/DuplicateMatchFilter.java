/*
 * Marks an alignment as a duplicate when it has the same main start, end and span as the alignment
 * checked just before it, and a conversion type already seen within that run of identical
 * coordinates. The filter keeps state between calls. It therefore only catches duplicates that
 * arrive next to each other, and one instance must see the alignments in their input order.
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
class DuplicateMatchFilter implements MatchFilterCriterion {
    public
    String getExplanation( boolean passed ) {
        return passed ? "were found to be unique" : "were found to be duplicates";
    }


    public
    boolean isPositive( ScatteredLocalAlignment alignment ) {
        int mainStart = alignment.getMainStartPosition();
        int mainEnd = alignment.getMainEndPosition();
        int mainSpan = alignment.getMainSpanSize();
        boolean duplicateMatch = lastStart == mainStart &&
                                 lastEnd == mainEnd &&
                                 lastSpan == mainSpan;
        lastStart = mainStart;
        lastEnd = mainEnd;
        lastSpan = mainSpan;
        // A new coordinate run forgets the conversion types seen before. Example: three alignments
        // at the same coordinates with types READ_CT_REFERENCE_GA, READ_CT_REFERENCE_GA and
        // READ_GA_REFERENCE_CT return false, true and false. This is because add returns false
        // only for the repeated type, and that makes the result true.
        if( !duplicateMatch )
            seenConversions.clear();
        ConversionType conversion = ConversionType.conversionOf( alignment );
        return !seenConversions.add( conversion );
    }


    private
    enum ConversionType {
        READ_GA_REFERENCE_GA,
        READ_CT_REFERENCE_GA,
        READ_GA_REFERENCE_CT,
        READ_CT_REFERENCE_CT;


        private static
        ConversionType conversionOf( CompoundLocalAlignment alignment ) {
            // For paired-end alignments the type comes from the segment flagged FIRST_SEGMENT, so
            // a pair is classified by that one segment's flags.
            CompoundLocalAlignment specificAlignment = alignment instanceof PairedEndLocalAlignment ?
                                                       pickFirstSegment( (PairedEndLocalAlignment)alignment ) :
                                                       alignment;
            // READ_CONVERSION picks the READ_CT pair of values and REFERENCE_CONVERSION picks the
            // REFERENCE_CT value; each missing flag gives the GA variant.
            if( specificAlignment.hasFlag( AlignmentFlag.READ_CONVERSION ) )
                return specificAlignment.hasFlag( AlignmentFlag.REFERENCE_CONVERSION ) ?
                       READ_CT_REFERENCE_CT :
                       READ_CT_REFERENCE_GA;
            else
                return specificAlignment.hasFlag( AlignmentFlag.REFERENCE_CONVERSION ) ?
                       READ_GA_REFERENCE_CT :
                       READ_GA_REFERENCE_GA;
        }
    }


    private static
    CompoundLocalAlignment pickFirstSegment( PairedEndLocalAlignment alignment ) {
        CompoundLocalAlignment leftAlignment = alignment.getLeftLocalAlignment();
        if( leftAlignment.hasFlag( AlignmentFlag.FIRST_SEGMENT ) )
            return alignment.getLeftLocalAlignment();
        else
            return alignment.getRightLocalAlignment();
    }


    /**
     * Integer.MAX_VALUE starting values make the very first alignment count as the start of a new
     * coordinate run.
     */
    private int lastStart = Integer.MAX_VALUE;
    private int lastEnd = Integer.MAX_VALUE;
    private int lastSpan = Integer.MAX_VALUE;
    private Set< ConversionType > seenConversions = EnumSet.noneOf( ConversionType.class );
}
