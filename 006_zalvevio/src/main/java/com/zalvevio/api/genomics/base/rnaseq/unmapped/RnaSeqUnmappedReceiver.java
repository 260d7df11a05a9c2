/*
 * Output handler that can take unmapped reads; onUnmapped reports whether each read was consumed
 * or ignored.
 */
package com.zalvevio.api.genomics.base.rnaseq.unmapped;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;

public interface RnaSeqUnmappedReceiver extends
		RnaSeqOutputHandler {

	public enum OnUnmappedOutcome {
		CONSUMED, IGNORED
	}
	
	boolean isConsumeUnmapped();

	OnUnmappedOutcome onUnmapped(RnaSeqUnmapped result);
	
}
