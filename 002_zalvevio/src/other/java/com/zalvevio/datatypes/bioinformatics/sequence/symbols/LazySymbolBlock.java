/*
 * Wraps a symbol byte array so it can be stored behind a lazy reference, report an estimated
 * memory size, and serialize as a value object holding the compressed bytes, which are
 * decompressed on restore.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolBlockValue;

import java.io.ObjectStreamException;

public class LazySymbolBlock implements Replaceable, SizeEstimateable {

	private byte[] bytes;

	public LazySymbolBlock(byte[] bytes) {
		super();
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// The estimate is a fixed 24 bytes plus one reference plus one byte per symbol.
		return 24
				+ SizeUnit.REFERENCES.toBytes(1)
				+ bytes.length;
	}

	/**
	 * The no-argument form leaves bytes null until restoreState fills it.
	 */
	public LazySymbolBlock() {
	}

	 @Override
	 public void restoreState(Object state) throws ObjectStreamException {
			 LazySymbolBlockValue v = (LazySymbolBlockValue) state;
			 bytes  = ClcMatchListFactoryImpl.decompress(v.bytes);
		 }

	 public Object writeReplace() throws ObjectStreamException {
			 LazySymbolBlockValue v = new LazySymbolBlockValue();
			 v.bytes = ClcMatchListFactoryImpl.compress(bytes);
			 return v;
		 }

}
