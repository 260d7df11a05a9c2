/*
 * Base for sub-containers that each cover a stretch of a larger sequence beginning at a stored
 * start offset. Subclasses supply the symbols and length. This class keeps the start, orders
 * containers by end position and copies the start into and out of the serialized value object.
 * Ranged iterators are not supported here and throw.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.bioinformatics.sequences.symbol.SubSymbolContainerValue;

public abstract class AbstractSubSymbolContainer implements SubSymbolContainer, Comparable<AbstractSubSymbolContainer> {
	
	private int start;
	
	@Override
	public int getStart() {
		return start;
	}
	
	@Override
	public void setStart(int start) {
		this.start = start;
	}

	// Orders containers by their end position
	@Override
	public int compareTo(AbstractSubSymbolContainer o) {
		// For example, start 10 with length 5 ends at 15 and start 3 with length 20 ends at 23, so
		// the first sorts before the second.
		int endThis = start + getLength();
		int endThat = o.start + o.getLength();
		return endThis - endThat;
	}
	
	@Override
	public BulkByteIterator getSymbolIterator(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public abstract byte[] getSymbols();

	@Override
	public BulkByteIterator getResidueIterator(Alphabet alphabet, int fromIndex,
			int toIndex) {
		throw new UnsupportedOperationException();
	}

	public abstract void delete();
	
	public void readValue(SubSymbolContainerValue v) {
		start = v.start;
	}

	public void writeValue(SubSymbolContainerValue v) {
		v.start = start;
	}
	
	/**
	 * Walks an array from its last index down to 0, and next returns the current byte and then
	 * steps back.
	 */
	protected class BackwardByteIterator implements MovableByteIterator {
		byte[] bytes;
		int position;
		
		public BackwardByteIterator(byte[] b) {
			bytes = b;
			position = b.length - 1;
		}
		
		@Override
		public void moveTo(int position) {
			this.position = position;			
		}

		@Override
		public boolean hasNext() {
			return position >= 0 && bytes.length > 0;
		}

		@Override
		public byte next() {
			return bytes[position--];
		}
		
		@Override
		public int getPosition() {
			return position;
		}
	}
}
