package com.zalvevio.main.tracks;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.text.NumberFormat;
import java.util.Iterator;

/**
 * Container class for information regarding a feature, relevant to feature
 * painting.
 *
 * Each instance of this class should be created with the
 * {@link FeaturePositionInformation#newInstance} method.
 *
 * This class should be treated as read only.
 */
public final class FeaturePositionInformation 
{
    /**
     * Sign that the relativePosition of a feature is undefined.
     */
    public static final int UNDEFINED_RELATIVE_POSITION = -1;

    /**
     * Sign that the feature does not have an exon at the given position.
     */
    public static final int UNDEFINED_EXON_INDEX = -1;

    private final Region region;
    private final int position;
    /**
     * This field is set at construction time and should be treated as read only
     * from that point on.
     */
    private int relativePosition;
    /**
     * This field is set at construction time and should be treated as read only
     * from that point on.
     */
    private int exonCount;
    private final Feature feature;

    /**
     * Always throws. Instances come only from newInstance, which uses the two-argument
     * constructor.
     */
    private FeaturePositionInformation()
    {
        throw new IllegalStateException(
            "This class should not be instantiated like this. Use the static initializer"
        );
    }

    /**
     * Class constructor.
     *
     * If the given position is not within the feature, the exon index and
     * relative position will be set to
     * {@link FeaturePositionInformation#UNDEFINED_EXON_INDEX} and
     * {@link FeaturePositionInformation#UNDEFINED_RELATIVE_POSITION} respectively.
     */
    private FeaturePositionInformation( Feature feature, int position )
    {
        // region and position must be assigned before calculatePosition runs, because it reads
        // both.
        this.feature = feature;
        region = feature.getRegion();
        this.position = position;
        // calculatePosition assigns relativePosition and exonCount, which is why those fields
        // cannot be final.
        calculatePosition();
    }

    public static FeaturePositionInformation newInstance( Feature feature, int position )
    {
        return new FeaturePositionInformation( feature, position );
    }

    /**
     * Calculates the relative position on the feature and the index of the
     * exon (interval) that contains the position.
     */
    private void calculatePosition() 
    {
        Region.Strand curStrand = region.getStrand();
        int totalExonCount = region.numIntervals();
        int totalSize = region.getSize();
        int lengthSum = 0;
        // This local shadows the field. It counts the intervals visited, so it ends as the 1-based
        // index of the interval holding the position. The field is written only at the end of the
        // method.
        int exonCount = 0;
        Iterator<Interval> regionIterator = region.iterator();
        Interval regionInterval = null;
        // for instance, if an interval ranges from 10 to 10 then it is empty
        // due to its zero-width length.
        boolean isBetweenResidues = false;
        boolean positionFound = false;

        // We traverse the intervals until we find our exon (interval) and sum
        // the lengths of the previous exons as we go along through the list.
        while (regionIterator.hasNext()) 
        {
            exonCount++;
            regionInterval = regionIterator.next();
            int maxLength = regionInterval.getMaxLength();
            // An interval of zero or negative length lies between residues. It matches when
            // position or position + 1 falls in it inclusively, so a position on either side of
            // the gap finds it. Other intervals match on position alone, tested with the flag set
            // to false.
            isBetweenResidues = maxLength <= 0;
            //The difference between a minpos and maxpos (exclusive) is zero
            //if the length has zero length.
            if ( isBetweenResidues
                 && (regionInterval.isInInterval( position, true )
                     ||  regionInterval.isInInterval( position+1, true )) ) 
            {
                positionFound = true;
                break;
            } 
            else if ( !isBetweenResidues && regionInterval.isInInterval( position, false ) )
            {
                positionFound = true;
                break;
            }
            // Only intervals before the matching one add to lengthSum, because a match breaks out
            // of the loop before this line.
            lengthSum += maxLength;
        }
        
        if ( !positionFound )
        {
            // When no interval matches, both values become -1, which the string getters show as "
            // - ".
            this.exonCount = FeaturePositionInformation.UNDEFINED_EXON_INDEX;
            relativePosition = FeaturePositionInformation.UNDEFINED_RELATIVE_POSITION;
            return;
        }

        //If the length is zero (between-residue case)
        //we consider the min position instead.
        int refPosition = position;
        if ( isBetweenResidues )
        {
            refPosition = regionInterval.getFirstPos().getMin();
        }

        /* Calculating the relativePosition. lengthSum holds the summed length
           of the intervals before the one containing the position; the
           distance from the start of that interval is added to it. On the
           minus strand both the position and the exon index are counted
           from the end of the region. */

        if ( curStrand == Region.Strand.MINUS )
        {
            // Take two intervals of length 10, the second starting at 30, with total size 20 and
            // position 32. The minus strand gives 20 - 2 - 10 = 8 and exon index 2 - (2 - 1) = 1.
            // The plus strand gives 10 + 2 + 1 = 13.
            lengthSum = totalSize - (refPosition - regionInterval.getFirstPos().getMin()) - lengthSum;
            exonCount = ( exonCount > 0 ) ? totalExonCount - (exonCount-1) : totalExonCount;
        }
        else
        {
            // Adding 1 makes the plus-strand position 1-based. A between-residues position adds 0
            // and is measured from the interval's first minimum.
            int lengthOfNucleotide = (isBetweenResidues) ? 0 : 1;
            lengthSum += refPosition - regionInterval.getFirstPos().getMin() + lengthOfNucleotide;
        }
        
        // A zero-size region always reports 0. Otherwise a result outside 0..totalSize becomes -1,
        // the undefined value.
        if (totalSize == 0){
          relativePosition = 0;
            
        }else{
            relativePosition = lengthSum <= totalSize && lengthSum >= 0 ? lengthSum : -1;
        }
        this.exonCount = exonCount;
    }

    /**
     * @return the relativePosition of the given position
     */
    public int getRelativePosition()
    {
        return relativePosition;
    }

    /**
     * Concatenates the relative position to a string.
     * @param nf the NumberFormat used
     * @return the relative position as a string. If no
     * relative position has been found, the returning String
     * is set to " - ".
     */
    public String getRelativePosition( NumberFormat nf )
    {
        return relativePosition == FeaturePositionInformation.UNDEFINED_RELATIVE_POSITION
            ? " - "
            : nf.format( relativePosition );
    }

    /**
     * @return the size of the internal region
     */
    public int getSize()
    {
        return region.getSize();
    }

    public int getExonIndex()
    {
        return exonCount;
    }

    public int getTotalExonCount()
    {
        return region.numIntervals();
    }

    public String getFeatureName()
    {
        return feature.getName();
    }

    public Region.Strand getStrand()
    {
        return region.getStrand();
    }

    public String getFeatureType()
    {
        return feature.getType();
    }

    /**
     * Concatenates the exon index to a string.
     * @return the exon index as a string. If no
     * exon index has been found, the returning String
     * is set to " - ".
     */
    public String getExonIndexAsString()
    {
        return exonCount == FeaturePositionInformation.UNDEFINED_EXON_INDEX
            ? " - "
            : Integer.toString( exonCount );
    }
}
