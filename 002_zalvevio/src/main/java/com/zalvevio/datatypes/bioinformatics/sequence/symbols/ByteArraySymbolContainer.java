/*
 * Holds a sequence's symbols as one plain byte array and serves them through forward, reverse and
 * alphabet-mapped iterators. Edits never change the array in place: replaceSymbols builds a new
 * array of the adjusted length and swaps it in, while fillSymbols is not supported and throws.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class ByteArraySymbolContainer extends AbstractSubSymbolContainer {
	
	/**
	 * Backing array shared with callers: the constructor stores the given array and getSymbols
	 * returns it without copying.
	 */
	private byte[] bytes;
	
	public ByteArraySymbolContainer() {
		bytes = new byte[0];
	}

	public ByteArraySymbolContainer(byte[] b) {
		bytes = b;
	}
	
	@Override
	public int getLength() {
		return bytes.length;
	}
	
	@Override
	public BulkByteIterator getSymbolIterator() {
		return new ByteArrayIterator(bytes);
	}

	@Override
	public BulkByteIterator getResidueIterator(final Alphabet alphabet) {
		// Each symbol is translated through the alphabet's residue index as it is read.
		return new AbstractMappedByteArrayIterator(bytes) {
			protected byte map(byte symbol) {
				return alphabet.getResidueIndex(symbol);
			}
		};
	}
	
	@Override
	public void replaceSymbols(int fromIndex, int toIndex,
			byte[] newSymbols, int newToIndex, int newFromIndex) {
		// Net length change, for example length 10 with [2,5) replaced by 4 new symbols gives
		// change = -3 + 4 = 1, a new length of 11, tail bytes 5..9 landing at 6..10 and the new
		// symbols at 2..5.
		int change = -(toIndex - fromIndex) + (newFromIndex - newToIndex);
		byte[] newBytes = new byte[bytes.length	+ change];
		// Copy bytes before interval
		System.arraycopy(bytes, 0, newBytes, 0, fromIndex);
		// Then copy the bytes after the interval
		System.arraycopy(bytes, toIndex, newBytes, toIndex + change,
				bytes.length - toIndex);
		// Finally copy the new bytes
		System.arraycopy(newSymbols, newToIndex, newBytes, fromIndex, newFromIndex - newToIndex);
		bytes = newBytes;
	}

	@Override
	public void delete() {
		// Releases this container's reference to the symbol array.
		bytes = null;
	}

	@Override
	public BulkByteIterator getReverseSymbolIterator() {
		return new ReverseByteArrayIterator(bytes);
	}

	@Override
	public byte[] getSymbols() {
		return bytes;
	}

	@Override
	public void fillSymbols(int fromIndex, int toIndex,
			byte[] fillArray, int fillFromIndex) {
		throw new UnsupportedOperationException();
	}
}
