/*
 * Implements every Alignment method by forwarding it to the alignment returned by getDelegate,
 * which subclasses supply. getDelegate is called again for each forwarded call, so the target may
 * differ between calls, and no state is held here.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

public abstract class DelegatingAlignment implements Alignment {

	/**
	 * Called on every forwarded call; returning this, or a chain that leads back to this object,
	 * would make the calls recurse without end.
	 */
	protected abstract Alignment getDelegate();

	@Override
	public int getMainStartPosition() {
		return getDelegate().getMainStartPosition();
	}

	@Override
	public boolean[] getMainResidues() {
		return getDelegate().getMainResidues();
	}

	@Override
	public int getMatchStartPosition() {
		return getDelegate().getMatchStartPosition();
	}

	@Override
	public int getMatchLength() {
		return getDelegate().getMatchLength();
	}

	@Override
	public boolean[] getMatchResidues() {
		return getDelegate().getMatchResidues();
	}

	@Override
	public int getStart() {
		return getDelegate().getStart();
	}

	@Override
	public int getEnd() {
		return getDelegate().getEnd();
	}

	@Override
	public BasicLocalAlignment getBasicLocalAlignment() {
		return getDelegate().getBasicLocalAlignment();
	}

	@Override
	public String getMainAlignment(String sequence) {
		return getDelegate().getMainAlignment(sequence);
	}

	@Override
	public String getMatchAlignment(String sequence) {
		return getDelegate().getMatchAlignment(sequence);
	}

}
