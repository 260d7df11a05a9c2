/*
 * Sub-container whose symbols sit behind a conditional lazy reference, so large arrays can be
 * handled lazily while small ones stay eager. The reference stores a LazySymbolBlock: byte arrays
 * checked in are wrapped, and the static getSymbols unwraps either form. The length is tracked
 * separately, so getLength needs no checkOut. Serialization goes through writeReplace and
 * restoreState, which write and read a value object carrying the reference ids and, for eager
 * data, the compressed symbols. The transient parent is attached afterwards through
 * setLazySymbolContainer.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySubSymbolContainerValue;
import com.zalvevio.datatypes.bioinformatics.sequence.LazyFeatureThresholds;

import java.io.ObjectStreamException;

public class LazySubSymbolContainer extends AbstractSubSymbolContainer implements Replaceable, SizeEstimateable {

	private static final long serialVersionUID = -6596415592852246576L;
	/**
	 * Holds either a byte[] or a LazySymbolBlock, so every read goes through the static
	 * getSymbols.
	 */
	protected ConditionalLazyReference<Object> symbolArray;
	/**
	 * Set to the array length on construction and on each replace, and reset to 0 by delete.
	 */
	private int length = 0;
	/**
	 * Transient, so after deserialization it is null until
	 * LazySymbolContainer.setLazyReferenceParent calls setLazySymbolContainer.
	 */
	private transient LazySymbolContainer parent;

	private static byte[] getSymbols(Object o) {
		if (o instanceof byte[]) return (byte[])o;
		return ((LazySymbolBlock) o).getBytes();
	}

	void setLazySymbolContainer(LazySymbolContainer parent) {
		this.parent = parent;
		// The reference's user has to follow the parent, because restoreState built it with
		// whatever parent was set at that time.
		symbolArray.setUser(parent);
	}

	public LazySubSymbolContainer(LazySymbolContainer parent) {
		this.parent = parent;
		symbolArray = new ByteArrayLazyReference(parent, LazyReference.getNewUniqueId());
	}

	public LazySubSymbolContainer(LazySymbolContainer parent, byte[] symbols) {
		this.parent = parent;
		symbolArray = new ByteArrayLazyReference(parent, LazyReference.getNewUniqueId());
		symbolArray.checkIn(symbols);
		length = symbols.length;
	}

	@Override
	public void delete() {
		symbolArray.discardWithChildren();
		length = 0;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public BulkByteIterator getSymbolIterator() {
		return new ByteArrayIterator(getSymbols(symbolArray.checkOut()));
	}

	@Override
	public BulkByteIterator getResidueIterator(final Alphabet alphabet) {
		return new AbstractMappedByteArrayIterator(getSymbols(symbolArray.checkOut())) {
			protected byte map(byte symbol) {
				return alphabet.getResidueIndex(symbol);
			}
		};
	}

	@Override
	public void replaceSymbols(int fromIndex, int toIndex, byte[] newSymbols, int newToIndex, int newFromIndex) {
		int change = -(toIndex - fromIndex) + (newFromIndex - newToIndex);
		// The splice is the same as in ByteArraySymbolContainer: a new array of getLength() +
		// change bytes receives the prefix, the shifted tail and the new symbols, and checkIn then
		// replaces the stored array.
		byte[] bytes = new byte[getLength()	+ change];
		byte[] oldBytes = getSymbols();
		// Copy bytes before interval
		System.arraycopy(oldBytes, 0, bytes, 0, fromIndex);
		// Then copy the bytes after the interval
		System.arraycopy(oldBytes, toIndex, bytes, toIndex + change,
				getLength() - toIndex);
		// Finally copy the new bytes
		System.arraycopy(newSymbols, newToIndex, bytes, fromIndex, newFromIndex - newToIndex);
		symbolArray.checkIn(bytes);
		length = bytes.length;
	}

	@Override
	public BulkByteIterator getReverseSymbolIterator() {
		return new ReverseByteArrayIterator(getSymbols());
	}

	@Override
	public byte[] getSymbols() {
		return getSymbols(symbolArray.checkOut());
	}

	@Override
	public void fillSymbols(int fromIndex, int toIndex, byte[] fillArray, int fillFromIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		LazySubSymbolContainerValue v = (LazySubSymbolContainerValue) state;
		super.readValue(v);
		symbolArray = new ByteArrayLazyReference(parent,v.symbolArray_uniqueId, v.symbolArray_objId, v.symbolArray_isEager, ClcMatchListFactoryImpl.decompress(v.symbolArray_eager));
		length = v.length;
	}


	public Object writeReplace() throws ObjectStreamException {
		LazySubSymbolContainerValue v = new LazySubSymbolContainerValue();
		v.length = length;
		// Only eager data is embedded, compressed; lazily handled symbols are represented by the
		// object id and unique id alone.
		if (!symbolArray.isLazy()) {
			v.symbolArray_isEager = true;
			v.symbolArray_eager = ClcMatchListFactoryImpl.compress(getSymbols());
		}
		v.symbolArray_objId = symbolArray.getId();
		v.symbolArray_uniqueId = symbolArray.getUniqueId();
		super.writeValue(v);
		return v;
	}

	@Override
	public int getEstimatedSizeInBytes() {
		int ssize;
		// Symbol bytes count only when the reference has a nonzero id and is not lazy; otherwise
		// only one object's overhead is reported.
		if((symbolArray.getId() == 0) || symbolArray.isLazy()) {
			ssize = 0;
		} else{
			ssize = getSymbols().length;
		}
		return SizeUnit.OBJECTS.toBytes(1) + ssize;
	}

	private static final class ByteArrayLazyReference extends ConditionalLazyReference<Object> {

		private static final long serialVersionUID = 1L;

		ByteArrayLazyReference(LazyReferenceUser user, String uniqueId) {
			super(user, uniqueId);
		}

		public ByteArrayLazyReference(LazyReferenceUser parent, String uniqueId,int objId, boolean eager, byte[] eagerVal) {
			// A null eager value stays null; otherwise the bytes are wrapped in a LazySymbolBlock.
			super(parent, uniqueId, objId, eager, eagerVal==null?null:new LazySymbolBlock(eagerVal));
		}

		@Override
		protected Object createObject() {
			return new LazySymbolBlock(new byte[0]);
		}

		@Override
		public synchronized void checkIn(Object o) throws PersistenceExceptionUnchecked {
			// Wrapping here keeps the stored object a LazySymbolBlock whichever form the caller
			// passes.
			if (o instanceof byte[]) o = new LazySymbolBlock((byte[])o);
			super.checkIn(o);
		}

		@Override
		protected boolean handleLazily(Object object) {
			// Symbols are handled lazily once their length reaches
			// LazyFeatureThresholds.threshold, and null counts as length 0.
			int len = object == null ? 0 : getSymbols(object).length;
			return LazyFeatureThresholds.threshold <= len;
		}
	}


}
