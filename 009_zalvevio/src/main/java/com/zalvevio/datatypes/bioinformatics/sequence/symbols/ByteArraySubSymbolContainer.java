/*
 * A sub-container that keeps its symbols in one byte array, which it swaps for a new, resized
 * array on every replacement. The forward, reverse and residue iterators all wrap the array
 * current at the time of the call. The residue iterator maps each byte through the given
 * alphabet's residue index. After delete, the container has no array.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * A container for symbols using a byte array for holding the symbols.
 * 
 */
public class ByteArraySubSymbolContainer extends AbstractSubSymbolContainer {
	private byte[] symbols;
	
	public ByteArraySubSymbolContainer() {
		this(new byte[0]);
	}

	public ByteArraySubSymbolContainer(byte[] symbols) {
		this.symbols = symbols;
	}

	public int getLength() {
		return symbols.length;
	}

	public BulkByteIterator getSymbolIterator() {
		return new ByteArrayIterator(symbols);
	}

	/**
	 * The anonymous iterator overrides map, so each stored symbol it yields comes out as the
	 * alphabet's residue index for that symbol.
	 */
	public BulkByteIterator getResidueIterator(final Alphabet a) {
		return new AbstractMappedByteArrayIterator(symbols) {

			protected byte map(byte s) {
				return a.getResidueIndex(s);
			}
		};
	}

	/**
	 * Needs 0 <= start <= end <= current length. For example, length 10, start 2, end 5 and four
	 * new bytes give a new length of 10 - 3 + 4 = 11. Bytes 0..1 stay where they are, the old tail
	 * 5..9 moves to 6..10, and the new bytes fill 2..5.
	 */
	public void replaceSymbols(int start, int end, byte[] symbols, int symbolStart, int symbolEnd) {
		byte newSymbols[] = new byte[this.symbols.length - (end - start) + (symbolEnd - symbolStart)];
		System.arraycopy(this.symbols, 0, newSymbols, 0, start);
		// The tail moves by the change in total length, so it lands directly after the inserted
		// run.
		System.arraycopy(this.symbols, end, newSymbols, end + (newSymbols.length - this.symbols.length), this.symbols.length - end);
		System.arraycopy(symbols, symbolStart, newSymbols, start, symbolEnd - symbolStart);
		this.symbols = newSymbols;
	}

	/**
	 * Every other method here reads the array, so the container should not be used after this
	 * call.
	 */
	public void delete() {
		this.symbols = null;
	}

	@Override
	public BulkByteIterator getReverseSymbolIterator() {
		return new ReverseByteArrayIterator(symbols);
	}

	@Override
	public byte[] getSymbols() {
		// Returns the backing array itself, so writes through it change this container.
		return symbols;
	}

	@Override
	public void fillSymbols(int start, int end, byte[] chr, int offset) {
		throw new UnsupportedOperationException();
	}
}
