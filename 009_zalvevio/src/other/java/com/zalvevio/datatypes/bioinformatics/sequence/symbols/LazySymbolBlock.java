/*
 * Holds a block of symbol bytes and gives a size estimate for lazy loading. On serialization,
 * writeReplace puts a LazySymbolBlockValue holding the SymbolBlockCodec-encoded bytes in place of
 * the block, and restoreState decodes them back.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolBlockValue;

import java.io.ObjectStreamException;

/**
 * This class provides a lazyloadable block of symbols
 */
public class LazySymbolBlock implements Replaceable, SizeEstimateable {
	public LazySymbolBlock(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Leaves bytes null until restoreState fills them, and getEstimatedSizeInBytes reads
	 * bytes.length.
	 */
	public LazySymbolBlock() {
	}

	// ---------------------------------------------------------------------------------------
	private byte[] bytes;

	public void restoreState(Object s) throws ObjectStreamException {
		LazySymbolBlockValue v = (LazySymbolBlockValue) s;
		bytes = SymbolBlockCodec.decode(v.bytes);
	}

	public Object writeReplace() throws ObjectStreamException {
		LazySymbolBlockValue v = new LazySymbolBlockValue();
		v.bytes = SymbolBlockCodec.encode(bytes);
		return v;
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// A fixed 24 plus one reference plus one byte per symbol. For example, 100 symbols give
		// 124 plus the size of one reference.
		return 24 + SizeUnit.REFERENCES.toBytes(1) + bytes.length;
	}
}
