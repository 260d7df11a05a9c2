package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.bioinformatics.sequences.symbol.SubSymbolContainerValue;

/**
 * A sub-container of symbols used internally by symbol containers.
 * 
 */
public abstract class AbstractSubSymbolContainer implements OffsetHolder, Comparable {

	// //////////
	private int start;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	// //////////

	@SuppressWarnings("unchecked")
	public int compareTo(Object other) {
		int compareTo;
		if (other instanceof Integer) {
			compareTo = (Integer) other;
		} else {
			compareTo = ((AbstractSubSymbolContainer) other).start
					+ ((AbstractSubSymbolContainer) other).getLength();
		}
		return start + getLength() - compareTo;
	}

	/**
	 * Not supported by this container; always throws
	 * UnsupportedOperationException.
	 */
	public BulkByteIterator getSymbolIterator(int start, int end) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this container; always throws
	 * UnsupportedOperationException.
	 */
	public BulkByteIterator getResidueIterator(Alphabet a, int start, int end) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the symbols in this container.
	 */
	@Override
	public abstract byte[] getSymbols();

	abstract void delete();

	/**
	 * Iterates over a byte array from the last element towards the first.
	 *
	 */
	protected class MovableByteArrayIterator implements MovableByteIterator {
		byte[] bytes;
		int position;

		public MovableByteArrayIterator(byte[] bytes) {
			this.bytes = bytes;
			this.position = bytes.length - 1;
		}

		public void moveTo(int position) {
			this.position = position;
		}

		public boolean hasNext() {
			return position >= 0 && bytes.length > 0;
		}

		public byte next() {
			return bytes[position--];
		}

		public int getPosition() {
			return position;
		}
	}

	public static boolean fallbackEnabled = false;
	
	public void restoreFromValue(SubSymbolContainerValue v) {
		start = v.start;
	}

	public void writeToValue(SubSymbolContainerValue v) {
		v.start = start;
	}
}
