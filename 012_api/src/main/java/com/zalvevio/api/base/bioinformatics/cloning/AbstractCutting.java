/*
 * Base for cuttings of one sequence. It holds the sequence length and whether cut sites may run
 * across the origin. The fragment queries are derived from a subclass's circularFragments,
 * cutSiteCount and cutSite. The type-filtered lists are rebuilt by scanning the full list on every
 * call, so they cost whatever circularFragments costs.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCutting implements Cutting {

    final int sequenceLength;
    final boolean allowWrapping;

    protected AbstractCutting( int sequenceLength, boolean allowWrapping ) {
        this.sequenceLength = sequenceLength;
        this.allowWrapping = allowWrapping;
    }

    @Override
    public final int sequenceLength() {
        return sequenceLength;
    }

    public final boolean allowWrapping() {
        return allowWrapping;
    }

    /**
     * Recomputes the linear fragments from circularFragments on every call; CutSitePair overrides
     * this with a cached list.
     */
    @Override
    public List<LinearFragment> linearFragments() {
        return LinearFragment.linearizeSorted(circularFragments());
    }

    @Override
    public List<LinearFragment> linearFragments( FragmentType type ) {
        List<LinearFragment> result = new ArrayList<>();
        for ( LinearFragment f : linearFragments() ) {
            // Keeps the order of the full list and returns an empty list when no fragment has the
            // type.
            if ( f.getType().equals(type) ) {
                result.add(f);
            }
        }
        return result;
    }

    @Override
    public List<CircularFragment> circularFragments( FragmentType type ) {
        List<CircularFragment> result = new ArrayList<>();
        for ( CircularFragment f : circularFragments() ) {
            if ( f.getType().equals(type) ) {
                result.add(f);
            }
        }
        return result;
    }

    @Override
    public CircularFragment circularFragment( FragmentId fragmentId ) {
        // By default every id is rejected; CutSitePair returns its own fragments and falls back
        // here for unknown ids.
        throw new IllegalArgumentException("Unsupported fragment id " + fragmentId + " for cutting: " + this);
    }

    @Override
    public boolean isConsistentWith( CutSite other ) {
        // A cutting agrees with other only if each of its cut sites does; with zero cut sites the
        // loop is skipped and the answer is true.
        for ( int i = 0, n = cutSiteCount(); i < n; ++ i ) {
            if ( ! cutSite(i).isConsistentWith(other) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Region overhang( int index, SequenceEnd sequenceEnd ) {
        // Passes 0 as the site's own index, since a single cut site accepts only index 0.
        return cutSite(index).overhang(0, sequenceEnd);
    }

    protected final void checkIndex( int index ) {
        // Valid indexes form the half-open range from 0 up to cutSiteCount, so a single cut site
        // accepts only 0 and a pair accepts 0 and 1.
        if ( index < 0 || cutSiteCount() <= index ) {
            throw new IndexOutOfBoundsException(
                "Cut site index is out of bounds [0.." + cutSiteCount() + "[: " + index);
        }
    }

    protected final String toUserString( Region region, int offset ) {
        return region.getShifted(offset).toUserString();
    }

    protected final Region asRegionOnSequence( int pos, Region.Strand strand ) {
        // Builds a region from pos to pos and passes it through RegionTools.getCircularized with
        // the sequence length.
        return RegionTools.getCircularized(new Region(pos, pos, Region.Strand.UNDEFINED), sequenceLength);
    }

}
