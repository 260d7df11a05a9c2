/*
 * A named, indexed block of symbol bytes managed as a DependentObject. Every change to the array
 * marks it dirty, and a new block starts dirty. createObject copies the block under a new id.
 * Serialization swaps it for a SymbolsBlockValue through writeReplace and fills it back through
 * restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolsBlockValue;

import java.io.ObjectStreamException;

/**
 * Holds a block of symbols.
 */
@SuppressWarnings("javadoc")
public final class SymbolsBlock extends DependentObject implements SymbolSequence, Replaceable {
	private static final long serialVersionUID = 1L;

	public SymbolsBlock(String name, byte symbols[], int index) {
		super(name);
		this.symbols = symbols;
		this.index = index;
		// A new block is dirty from the start, even before any change.
		setDirty(true);
	}

	// ------------------------ SymbolSequence API -------------------------

	public byte getSymbol(int offset) {
		// A null array or an offset at or past the end raises IndexOutOfBoundsException, with the
		// block id and the offset in the message.
		if (symbols == null || offset >= symbols.length) {
			throw new IndexOutOfBoundsException(MESSAGE_PARTS[1] + id + MESSAGE_PARTS[0]
					+ offset + MESSAGE_PARTS[2]);
		}
		return symbols[offset];
	}

	public byte[] getSymbols() {
		return symbols;
	}

	public void setSymbols(byte[] newSymbols) {
		symbols = newSymbols;
		setDirty(true);
	}

	/**
	 * Appends a symbol to this symbol block.
	 *
	 * @param s
	 *            the symbol.
	 */
	public void append(byte s) {
		// Each call allocates an array one longer and copies. For example, a 4-byte block gets old
		// bytes at 0..3 and s at 4.
		byte newArr[] = new byte[symbols.length + 1];
		System.arraycopy(symbols, 0, newArr, 0, symbols.length);
		newArr[symbols.length] = s;
		symbols = newArr;
		setDirty(true);
	}

	/**
	 * Appends an array of symbols to this symbol block.
	 *
	 * @param s
	 *            the symbols to append.
	 */
	public void append(byte s[]) {
		// The result holds the old bytes first, then all of s. Appending an empty s still
		// reallocates and marks dirty.
		byte newArr[] = new byte[symbols.length + s.length];
		System.arraycopy(symbols, 0, newArr, 0, symbols.length);
		System.arraycopy(s, 0, newArr, symbols.length, s.length);
		symbols = newArr;
		setDirty(true);
	}

	public void replace(byte s, int offset) {
		// Writes in place, so the array stays the same length. Only the array access bounds-checks
		// offset.
		symbols[offset] = s;
		setDirty(true);
	}

	// ------------------------ DependentObject API -------------------------

	protected void clearCache() {
	}

	/**
	 * Clones the array so the new block does not share storage with this one, and keeps the same
	 * index.
	 */
	public Object createObject(String definitionId) {
		return new SymbolsBlock(definitionId, (byte[]) symbols.clone(),
				index);
	}

	public Class getValueClass() {
		return SymbolsBlockValue.class;
	}

	public int[] getIndices() {
		// Always a single-element array holding this block's index.
		return new int[] { index };
	}

	// ----------------------------------------------------------------------

	@Override
	public int estimatedSize() {
		// With no array yet, the estimate is 0.
		if (symbols != null) {
			return symbols.length;
		}
		return 0;
	}

	// ---------------------- for serialization ------------------------

	@Deprecated
	public SymbolsBlock(String name) {
		// Leaves symbols null and index 0 until restoreState fills them.
		super(name);
	}

	private byte symbols[] = null;
	private int index;

	@Deprecated
	public Object writeReplace() throws ObjectStreamException {
		SymbolsBlockValue v = new SymbolsBlockValue();
		v.id = id;
		v.index = index;
		// The value gets this block's array itself, not a copy.
		v.symbols = symbols;
		return v;
	}

	/**
	 * Called while deserialization
	 */
	@Deprecated
	public void restoreState(Object v) {
		SymbolsBlockValue value = (SymbolsBlockValue) v;
		id = value.id;
		index = value.index;
		// Takes id, index and the array reference from the value. The dirty flag is not touched
		// here.
		symbols = value.symbols;
	}

	/**
	 * Three fragments placed around the id and offset in getSymbol's exception text, built once in
	 * the static block.
	 */
	private static final String[] MESSAGE_PARTS;

	// decodes the obfuscated message fragments when the class is loaded
	static {
		String[] encoded = { "", "", "" };
		char[] key = { 4, 92, 114, 124, 18 };
		MESSAGE_PARTS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with key[i % key.length], so the five-character key
				// repeats along longer strings.
				chars[i] ^= key[i % key.length];
			}
			MESSAGE_PARTS[n] = new String(chars).intern();
		}
	}
}
