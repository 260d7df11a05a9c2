/*
 * Chooses which sequence features to paint for a visible range at a given zoom scale, after
 * converting the range from alignment to sequence coordinates through the indexer. getFeatures
 * splits the range into equal boxes and first takes every visible structure-type feature in view.
 * It then runs rounds over the remaining shown types: each round sorts its candidates with
 * FeatureTools.SIZE_COMPARATOR and adds a feature only while some box the feature covers is under
 * quota. The result is widened with overlapping features through FeatureFilter, which calls back
 * into isVisible. Each feature is then clipped to the indexer's child range and turned into a
 * ranked FeatureInfo.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 
 * An optimized feature provider. <br>
 * Features are selected box by box, shortest features first, until every box holds enough features.
 * 
 */
public final class FastFeatureProvider extends AbstractFeatureProvider {
    private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "FastFeatureProvider");
    /**
     * Five structure types that getFeatures takes ahead of the box quota. The set is unmodifiable,
     * so callers copy it before narrowing it.
     */
    private static final Set < String > structureTypes;
    static {
        Set < String > set = new HashSet < String > ( 5 );
        set.add( FeatureTypes.STEM );
        set.add( FeatureTypes.MULTILOOP );
        set.add( FeatureTypes.HAIRPIN_LOOP );
        set.add( FeatureTypes.INTERIOR_LOOP );
        set.add( FeatureTypes.BULGE );
        structureTypes = Collections.unmodifiableSet( set );
    }
    /**
     * Supplies colours in toFeatureInfos, while visibility in getFeatures uses the show model
     * passed to that method.
     */
    private final FeatureShowModel showModel;
    /**
     * Maps between alignment and sequence coordinates and gives the child range that features are
     * clipped to.
     */
    private final BasicIndexer indexer;
    private final FeatureSource source;

    public FastFeatureProvider( FeatureShowModel showModel, BasicIndexer indexer ) {
        // Uses the indexer's own sequence as the feature source.
        this( showModel, indexer, indexer.getSequence() );
    }

    public FastFeatureProvider( FeatureShowModel showModel, BasicIndexer indexer, FeatureSource source ) {
        this.showModel = showModel;
        this.indexer = indexer;
        this.source = source;
    }

    @Override
    @SuppressWarnings("boxing")
    public List < FeatureInfo > getFeatures( FeatureShowModelIF showModel, FeatureStrandMode showMode, int startPosition, int endPosition,
            double scale ) {

        /* Return early if the scale describes a non-visible interval */
        if ( Math.abs( scale ) < 1e-15 ) {
            // Keeps a zero or near-zero scale out of the 5 / scale step below; the caller gets an
            // empty, mutable list.
            return new ArrayList < FeatureInfo > ( 0 );
        }

        /* Calculate how big the box size must be to contain a certain numbers of boxes */
        int startPos = toSequenceCoordinate( startPosition );
        int endPos = toSequenceCoordinate( endPosition );

        // The log-based exponent is floored before it is turned back through exp, so boxSize is a
        // whole power. If LOG2 holds the natural log of 2, scale 0.1 gives 5 / 0.1 = 50, and log2
        // 50 ≈ 5.64 floors to 5, so boxSize = 32.
        int boxSize = ( int ) Math.round( Math.exp( ( int ) Math.floor( Math.log( 5 / scale ) / NumericTools.LOG2 ) * NumericTools.LOG2 ) );
        int startBox = startPos / boxSize;
        int endBox = endPos / boxSize;
        int queryStart = startBox * boxSize;
        // With startPos 70, endPos 200 and boxSize 32, the boxes run from 2 to 6 and the query
        // runs from 64 to 224. The query covers whole boxes, so it can reach past the view on both
        // sides.
        int queryEnd = ( endBox + 1 ) * boxSize;
        Set < String > featureTypes = source.getFeatureTypes();
        List < Feature > answer = new ArrayList < Feature > ();

        /*
         * Structure features (e.g. Stem or multiloop) are collected first
         */
        Set < String > structureFeatures = new HashSet < String > ( structureTypes );
        // retainAll runs on a copy because structureTypes is unmodifiable; only structure types
        // the source actually holds remain.
        structureFeatures.retainAll( featureTypes );
        for ( String type : structureFeatures ) {
            Iterator < Feature > back = source.getFeatureIterator( type, queryStart, queryEnd );
            while ( back.hasNext() ) {
                Feature f = back.next();
                if ( !isVisible( f, showModel, showMode ) ) {
                    continue;
                }
                Region fSeqRegion = RegionTools.getRegionWithoutExternalIntervals( f.getRegion() );
                int min = fSeqRegion.getFirstPos().getMin();
                int max = fSeqRegion.getLastPos().getMax();
                if ( max >= startPos && endPos >= min ) {
                    // Keeps features that overlap [startPos, endPos] inclusive, but drops one that
                    // only reaches startPos from the left (max == startPos, min < startPos) or
                    // only reaches endPos from the right (min == endPos, max > endPos). These
                    // features never touch coveredBoxes, so they use up no box quota.
                    if ( ( max != startPos || min >= startPos ) && ( min != endPos || max <= endPos ) ) {
                        answer.add( f );
                    }
                }
            }
        }

        // Reached when endPos falls at least two boxes before startPos, for example startBox 3 and
        // endBox 0. The structure features gathered above are dropped along with the empty result.
        if ( ( endBox - startBox + 1 ) < 0 ) {
            log.error( "Negative box count. startPosition: " + startPosition + ", endPosition: " + endPosition + ", scale: " + scale
                    + ", boxSize: " + boxSize + ", startBox: " + startBox + ", endBox: " + endBox );
            return new ArrayList < FeatureInfo > ( 0 );
        }

        /*
         * The following section describes the procedure for adding the background features.
         */

        /* Extract the types that will actually be painted */
        Set < String > types = new HashSet < String > ( featureTypes );
        for ( Iterator < String > iterator = types.iterator(); iterator.hasNext(); ) {
            String type = iterator.next();

            /* Ignore types we will not show anyway */
            if ( !showModel.shouldShow( type ) ) {
                iterator.remove();
                continue;
            }

            /* Ignore all (region specific) ridiculous amounts of specific features */
            if ( 10000 < source.getFeatureCount( type, queryStart, queryEnd ) ) {
                iterator.remove();
            }
        }

        /* If the number of features dropped below 1000, our filters become redundant */
        int count = source.getFeatureCount( types, queryStart, queryEnd );
        // Below 1000 features the quota is Integer.MAX_VALUE, so no box ever fills: every
        // candidate that passes the filters is taken, and rounds continue until divisor reaches 0.
        int minFeaturesPerBox = count < 1000 ? Integer.MAX_VALUE : 25;
        // Holds one counter per box, indexed by box - startBox.
        int coveredBoxes[] = new int[endBox - startBox + 1];

        /*
         * Features are gathered with a decreasing divisor; each round ignores features that are at least as long as the previous
         * round's divisor.
         */
        int maxLength = Integer.MAX_VALUE;
        int divisor = boxSize;

        while ( true ) {

            /* Obtain the features for the current divisor */
            List < Feature > possibles = new ArrayList < Feature > ();
            Iterator < Feature > back = source.getFeatureIterator( types, queryStart, queryEnd, divisor );

            while ( back.hasNext() ) {
                Feature f = back.next();
                if ( !isVisible( f, showModel, showMode ) ) {
                    continue;
                }
                Region fSeqRegion = RegionTools.getRegionWithoutExternalIntervals( f.getRegion() );
                int min = fSeqRegion.getFirstPos().getMin();
                int max = fSeqRegion.getLastPos().getMax();
                if ( max == startPos && min < startPos ) {
                    continue;
                }
                if ( min == endPos && max > endPos ) {
                    continue;
                }
                // max - min is the feature's span. Because maxLength only falls, a feature
                // spanning L stays eligible only while the previous round's divisor is above L.
                if ( max - min >= maxLength ) {
                    continue;
                }
                possibles.add( f );
            }

            Collections.sort( possibles, FeatureTools.SIZE_COMPARATOR );

            nextFeature: for ( Feature next : possibles ) {
                Region fSeqRegion = RegionTools.getRegionWithoutExternalIntervals( next.getRegion() );
                int min = fSeqRegion.getFirstPos().getMin();
                int max = fSeqRegion.getLastPos().getMax();

                /* If all the boxes already have too many elements, skip it */
                int firstBox = Math.max( startBox, min / boxSize );
                // Clamps the feature's boxes to the boxes in view, so features reaching outside
                // the view still map to valid counters.
                int lastBox = Math.min( endBox, max / boxSize );
                for ( int box = firstBox; box <= lastBox; ++box ) {
                    // A feature is taken if any box it touches is under quota, and it then counts
                    // in all of those boxes, so full boxes can go over. With quota 25, counts 25,
                    // 10, 25 become 26, 11, 26.
                    if ( coveredBoxes[box - startBox] < minFeaturesPerBox ) {
                        incrementBoxes( coveredBoxes, startBox, firstBox, lastBox );
                        answer.add( next );
                        continue nextFeature;
                    }
                }
            }

            maxLength = divisor;

            /*
             * If we are to display more features, redo the above procedure with a halved divisor
             */
            boolean shouldContinue = false;
            for ( int i = startBox; i <= endBox; ++i ) {
                if ( coveredBoxes[i - startBox] < minFeaturesPerBox ) {
                    shouldContinue = true;
                    break;
                }
            }
            // With boxSize 32 the divisors run 32, 16, 8, 4, 2, 1, 0, giving at most seven rounds.
            // The divisor-0 round follows a maxLength of 1, so it accepts only features with max
            // == min.
            if ( !shouldContinue || divisor == 0 ) {
                break;
            }
            divisor /= 2;
        }

        /* Expand the list to include overlapping features */
        FeatureTools.expandFeatureListToIncludeOverlaps( source, answer, createFilter( showModel, showMode ), queryStart, queryEnd );
        return toFeatureInfos( answer );
    }

    /**
     * Adds one to every box from firstBox to lastBox, both given as absolute box numbers.
     */
    private void incrementBoxes( int coveredBoxes[], int startBox, int firstBox, int lastBox ) {
        for ( int i = firstBox; i <= lastBox; ++i ) {
            ++coveredBoxes[i - startBox];
        }
    }

    private Filter < Feature > createFilter( final FeatureShowModelIF showModel, final FeatureStrandMode showMode ) {
        return new FeatureFilter( this, showModel, showMode );
    }

    private List < FeatureInfo > toFeatureInfos( List < Feature > features ) {
        // Features whose clipped region is null are skipped. Each remaining FeatureInfo is built
        // with 0 as its last argument, and the whole list then passes through
        // FeatureInfoTools.rankFeatures.
        List < FeatureInfo > answer = new ArrayList < FeatureInfo > ( features.size() );
        for ( Feature f : features ) {
            Region alignmentRegion = toAlignmentRegion( f.getRegion() );
            if ( alignmentRegion == null ) {
                continue;
            }
            answer.add( new FeatureInfo( f, alignmentRegion, showModel.getColor( f.getType() ), 0 ) );
        }
        FeatureInfoTools.rankFeatures( answer );
        return answer;
    }

    /**
     * Tests whether a feature is visible.
     * 
     * @param feature the feature to test for visibility
     * @param fsmif the show model for features
     * @param mode the strand mode to use
     */
    final boolean isVisible( Feature feature, FeatureShowModelIF fsmif, FeatureStrandMode mode ) {
        // Package-private so FeatureFilter can reuse it. The type check comes first; a region that
        // is null once external intervals are removed counts as not visible; strandMatches decides
        // the rest.
        if ( !fsmif.shouldShow( feature.getType() ) ) {
            return false;
        }
        Region fSeqRegion = RegionTools.getRegionWithoutExternalIntervals( feature.getRegion() );
        if ( fSeqRegion == null ) {
            return false;
        }
        return strandMatches( fSeqRegion.getStrand(), mode );
    }

    private int toSequenceCoordinate( int i ) {
        // Turns an alignment position into a sequence position through the indexer.
        return RegionTools.convertFromAlignmentCoordinates( i, indexer );
    }

    private Region toAlignmentRegion( Region r ) {
        // Intersects with the indexer's child range before converting, and returns null when
        // nothing remains.
        Region seqEnc = RegionTools.getRegionWithoutExternalIntervals( r.getIntersection( indexer.getChildStart(),
                indexer.getChildEnd() ) );
        if ( null == seqEnc ) {
            return null;
        }
        return RegionTools.convertToAlignmentCoordinates( seqEnc, indexer );
    }

}
