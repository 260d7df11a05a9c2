/*
 * Two cut sites on one sequence, left and right, and the four circular fragments they produce: the
 * stretch between them, the rest of the circle beyond the right site, and each site's overhang.
 * All fragments and their linear pieces are computed once in the constructor and kept in
 * unmodifiable lists and in a map keyed by FragmentId. Lookups and the wrap test then only read
 * these cached values.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CutSitePair extends AbstractCutting {

    final CutSite left;
    final CutSite right;

    /**
     * Four entries: followingCut 0 and 1 for the between and beyond fragments, and overhangAtCut 0
     * and 1 for the two overhangs.
     */
    private final Map<FragmentId, CircularFragment> fragments;
    private final List<LinearFragment> linearFragments;
    private final List<CircularFragment> circularFragments;

    public static boolean isValid( CutSite left, CutSite right, boolean allowWrapping ) {
        // Checks left against right using left's consistency rule.
        if ( ! left.isConsistentWith(right) ) {
            return false;
        }
        // Without wrapping, the right site may not start before the left one.
        if ( ! allowWrapping && right.pos < left.pos ) {
            return false;
        }
        return true;
    }

    public CutSitePair( CutSite left, CutSite right, boolean allowWrapping ) {
        // The sequence length is taken from left; isConsistentWith throws when right has a
        // different length.
        super(left.sequenceLength, allowWrapping);
        if ( ! isValid(left, right, allowWrapping) ) {
            throw new IllegalArgumentException("Invalid pair: " + left + ", " + right);
        }
        this.left = left;
        this.right = right;
        int betweenRawLength = right.minCutPosition() - left.maxCutPosition();
        // A negative distance means the right cut lies across the origin from the left one, so the
        // sequence length is added. Example: with length 100, left cuts 11 and 15 and right cuts
        // 50 and 54, between is 35, each overhang is 4, and beyond is 100-35-4-4 = 57, running
        // from 54 round to 11.
        int betweenLength = betweenRawLength < 0 ? left.sequenceLength + betweenRawLength : betweenRawLength;
        int leftOverhangLength = left.maxCutPosition() - left.minCutPosition();
        int rightOverhangLength = right.maxCutPosition() - right.minCutPosition();
        int beyondLength = left.sequenceLength - betweenLength - leftOverhangLength - rightOverhangLength;
        fragments = new HashMap<>(4);
        fragments.put(FragmentId.followingCut(0),
                      new CircularFragment(FragmentType.BETWEEN, left.maxCutPosition(), betweenLength,
                                           left.sequenceLength));
        fragments.put(FragmentId.followingCut(1),
                      new CircularFragment(FragmentType.BETWEEN, right.maxCutPosition(), beyondLength,
                                           left.sequenceLength));
        fragments.put(FragmentId.overhangAtCut(0),
                      new CircularFragment(FragmentType.OVERHANG, left.minCutPosition(), leftOverhangLength,
                                           left.sequenceLength));
        fragments.put(FragmentId.overhangAtCut(1),
                      new CircularFragment(FragmentType.OVERHANG, right.minCutPosition(), rightOverhangLength,
                                           left.sequenceLength));
        List<CircularFragment> circularFragments = new ArrayList<>(fragments.values());
        Collections.sort(circularFragments);
        // Linear pieces are derived once from the sorted list and cached.
        linearFragments = Collections.unmodifiableList(LinearFragment.linearizeSorted(circularFragments));
        this.circularFragments = Collections.unmodifiableList(circularFragments);
    }

    public CutSite left() {
        return left;
    }

    public CutSite right() {
        return right;
    }

    @Override
    public CutSite cutSite( int index ) {
        checkIndex(index);
        return index == 0 ? left : right;
    }

    @Override
    public int cutSiteCount() {
        return 2;
    }

    @Override
    public List<LinearFragment> linearFragments() {
        return linearFragments;
    }

    @Override
    public List<CircularFragment> circularFragments() {
        return circularFragments;
    }

    @Override
    public boolean isWrapped() {
        // True when linearization produced more pieces than there are circular fragments.
        return circularFragments.size() < linearFragments.size();
    }

    @Override
    public CircularFragment circularFragment( FragmentId id ) {
        CircularFragment result = fragments.get(id);
        if ( result == null ) {
            // The base method always throws, so an unknown id never yields null.
            super.circularFragment(id);
        }
        return result;
    }

    @Override
    public CutSitePair reverseComplement() {
        // The sides swap because reversing the sequence reverses their order.
        return new CutSitePair(right.reverseComplement(), left.reverseComplement(), allowWrapping);
    }

    @Override
    public boolean equals( Object obj ) {
        if ( obj == this ) return true;
        if ( ! (obj instanceof CutSitePair) ) return false;
        CutSitePair other = (CutSitePair) obj;
        // Equality uses the two sites only, not allowWrapping.
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + left.hashCode();
        result = 31 * result + right.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CutSitePair[" + left + ", " + right + "]";
    }

    @Override
    public String toUserString( int offset ) {
        return left.toUserString(offset) + " to " + right.toUserString(offset);
    }

    @Override
    public String toShortUserString( int offset ) {
        return left.toShortUserString(offset) + " to " + right.toShortUserString(offset);
    }

}
