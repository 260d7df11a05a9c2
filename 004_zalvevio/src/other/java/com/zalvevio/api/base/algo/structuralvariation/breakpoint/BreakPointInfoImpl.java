/*
 * Concrete BreakPointInfo whose state and accessors come from AbstractBreakPointInfoImpl; it only
 * forwards constructor arguments.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

public class BreakPointInfoImpl extends AbstractBreakPointInfoImpl implements BreakPointInfo {

    /**
     * Package-private, so only this package creates instances.
     */
    BreakPointInfoImpl(byte[] unalignedSequence, int numberOfPerfectMappedChilds, int numberOfNonPerfectMappedChilds, int numberofIgnoredMapped) {
	super(unalignedSequence, numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds, numberofIgnoredMapped);
    }

}
