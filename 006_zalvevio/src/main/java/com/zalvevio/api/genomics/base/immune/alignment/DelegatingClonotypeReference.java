/*
 * Implements every ClonotypeReference method by forwarding to the reference returned by
 * getDelegate, which subclasses supply and which is called again for each forwarded call. No
 * segment data is stored here, so motif positions, symbols and segment ids always come from the
 * current delegate.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public abstract class DelegatingClonotypeReference implements ClonotypeReference {
	
	/**
	 * A subclass that implements only this method gets a full reference view.
	 */
	protected abstract ClonotypeReference getDelegate();

	@Override
	public int getVMotifPos() {
		return getDelegate().getVMotifPos();
	}

	@Override
	public int getJMotifPos() {
		return getDelegate().getJMotifPos();
	}

	@Override
	public byte[] getSymbols() {
		return getDelegate().getSymbols();
	}

	@Override
	public int getNumberOfSegments() {
		return getDelegate().getNumberOfSegments();
	}

	@Override
	public String[] getSegmentId() {
		return getDelegate().getSegmentId();
	}

	@Override
	public String getSegmentId(int i) {
		return getDelegate().getSegmentId(i);
	}

	@Override
	public SegmentType[] getSegmentTypes() {
		return getDelegate().getSegmentTypes();
	}

	@Override
	public SegmentType getSegmentType(int i) {
		return getDelegate().getSegmentType(i);
	}

	@Override
	public int[] getSegmentStart() {
		return getDelegate().getSegmentStart();
	}

	@Override
	public int getSegmentStart(int i) {
		return getDelegate().getSegmentStart(i);
	}

	@Override
	public int getLength() {
		return getDelegate().getLength();
	}

}
