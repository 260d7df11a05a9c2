/*
 * Concrete breakpoint info that passes the unaligned sequence and the perfect, non-perfect and
 * ignored mapped-child counts straight to its abstract base.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

public class BreakPointInfoImpl extends AbstractBreakPointInfoImpl implements BreakPointInfo {

    BreakPointInfoImpl(byte[] unalignedSequence, int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds, int numberOfIgnoredMappedChilds) {
        super(unalignedSequence, numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds, numberOfIgnoredMappedChilds);
    }

}
