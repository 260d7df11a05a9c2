/*
 * Base for match views built on an underlying match supplied by getOriginal. Strand direction is
 * taken from that match, while the reference end, match start and match end queries throw
 * UnsupportedOperationException, so callers of remapped matches must not ask for them.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

public abstract class AbstractRemappedMatchInfo implements RnaSeqMatchInfo {

	protected abstract RnaSeqMatchInfo getOriginal();
	
	@Override
	public boolean isReversed() {
		return getOriginal().isReversed();
	}

	@Override
	public int getReferenceEndPosition() {
		throw new UnsupportedOperationException("Did not expect this to be called after remapping");
	}

	@Override
	public int getMatchStartPosition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public int getMatchEndPosition() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

}
