package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * The cut sites on a sequence of a given length, and the fragments they give.
 *
 * @see AbstractCutting
 */
public interface Cutting {

    int sequenceLength();

    int cutSiteCount();

    CutSite cutSite(int index);

    /**
     * @return true if a fragment may run across the end of the (circular) sequence.
     */
    boolean isWrapped();

    List<LinearFragment> linearFragments();

    List<LinearFragment> linearFragments(FragmentType type);

    List<CircularFragment> circularFragments();

    List<CircularFragment> circularFragments(FragmentType type);

    CircularFragment circularFragment(FragmentId fragmentId);

    /**
     * @return true if every cut site of this cutting is consistent with the other one.
     */
    boolean isConsistentWith(CutSite other);

    /**
     * @return the overhang of the cut site with the given index, at the given end.
     */
    Region overhang(int index, SequenceEnd sequenceEnd);

    Cutting reverseComplement();

    String toUserString(int offset);

    String toShortUserString(int offset);

}
