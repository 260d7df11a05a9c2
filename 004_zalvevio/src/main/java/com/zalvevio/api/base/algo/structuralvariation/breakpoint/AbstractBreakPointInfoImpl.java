/*
 * Holds one breakpoint's unaligned sequence and three counts of mapped children, and exposes them
 * through the BreakPointInfo getters; subclasses set them all at once through the protected
 * constructor and supply the remaining interface methods.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

public abstract class AbstractBreakPointInfoImpl implements BreakPointInfo
{
    public final byte[] unalignedSequence;
    public final int numberOfPerfectMappedChilds;
    public final int numberOfNonPerfectMappedChilds;
    public final int numberOfIgnoredMappedChild;

    protected AbstractBreakPointInfoImpl(byte[] unalignedSequence, int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds, int numberOfIgnoredMappedChild)
    {
        // The array is stored as passed, without a copy, and getUnalignedSequence hands back the
        // same reference.
        this.unalignedSequence = unalignedSequence;
        this.numberOfPerfectMappedChilds = numberOfPerfectMappedChilds;
        this.numberOfNonPerfectMappedChilds = numberOfNonPerfectMappedChilds;
        this.numberOfIgnoredMappedChild = numberOfIgnoredMappedChild;
    }

    @Override
    public boolean hasMixedConsensus()
    {
        // A non-null array of length zero counts as mixed consensus; a null array returns false,
        // so null and empty are not interchangeable here.
        return unalignedSequence != null && unalignedSequence.length == 0;
    }

    @Override
    public int unAlingedSequenceLength()
    {
        // Null is reported as length 0, so this length alone cannot tell a null sequence from an
        // empty one; hasMixedConsensus makes that distinction.
        return unalignedSequence == null ? 0 : unalignedSequence.length;
    }

    @Override
    public byte[] getUnalignedSequence()
    {
        return unalignedSequence;
    }

    @Override
    public int getNumberOfPerfectMappedChilds()
    {
        return numberOfPerfectMappedChilds;
    }

    @Override
    public int getNumberOfNonPerfectMappedChilds()
    {
        return numberOfNonPerfectMappedChilds;
    }

    @Override
    public int getNumberOfIgnoredMappedChild()
    {
        return numberOfIgnoredMappedChild;
    }
}
