/*
 * Presents the symbols of an existing symbol source restricted to a region, so that only positions
 * covered by the region's intervals are read. Name, linearity and alphabet come from the wrapped
 * source, while the length is the region's size. Reading goes through a RegionBasedSymbolIterator
 * built from the source's full iterator and the region's interval iterator.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.genomics.base.algo.RegionBasedSymbolIterator;

final class RegionBasedSymbolSource
implements SymbolSource
{

	/**
	 * The wrapped source; every read starts from its full symbol iterator, whatever the region
	 * covers.
	 */
	private final SymbolSource source;
	private final Region region;

	RegionBasedSymbolSource(SymbolSource source, Region region) {
		this.source = source;
		this.region = region;
	}

	@Override
	public String getName() {
		return source.getName();
	}

	@Override
	public int getLength() {
		return region.getSize();
	}

	@Override
	public boolean isLinear() {
		return source.isLinear();
	}

	@Override
	public Alphabet getAlphabet() {
		 return source.getAlphabet();
	}

	@Override
	public BulkByteIterator getSymbolIterator() {
		return new RegionBasedSymbolIterator(source.getSymbolIterator(), region.getIntervalIterator());
	}

	@Override
	public BulkByteIterator getSymbolIterator(int start, int end) {
		// Only whole-region symbol iteration is offered; ranged symbol access and all residue
		// access throw.
		throw new UnsupportedOperationException();
	}
        
        @Override
	public BulkByteIterator getResidueIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public BulkByteIterator getResidueIterator(int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return source.getName() + "[" + region + "]";
	}

}
