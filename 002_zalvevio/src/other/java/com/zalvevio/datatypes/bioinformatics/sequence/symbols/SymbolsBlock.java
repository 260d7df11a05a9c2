/*
 * Deprecated block of sequence symbols tied to an id and a single index, built on DependentObject.
 * The symbol-taking constructor and every mutation call setDirty(true). Appends grow the array by
 * copying into a new one, while replace edits in place. Serialization maps id, index and symbols
 * to a SymbolsBlockValue without compression.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolsBlockValue;

import java.io.ObjectStreamException;

/**
 * This class is deprecated.
 */
@Deprecated
final public class SymbolsBlock extends DependentObject implements PopupMenuStyler, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the deprecated id-only constructor until restoreState or setSymbols sets it; the
     * append methods expect it to be set.
     */
    private byte[] symbols = null;

    private int index;

    public SymbolsBlock(String id, byte[] symbols, int index) {
        super(id);
        this.symbols = symbols;
        this.index = index;
        setDirty(true);
    }

    public byte getSymbol(int position) {
        // A null array or a position at or past the end gets an IndexOutOfBoundsException naming
        // the block id. A negative position reaches the array access, whose
        // ArrayIndexOutOfBoundsException is also an IndexOutOfBoundsException and is rethrown
        // unchanged.
        try {
            if (symbols != null && position < symbols.length)
                return symbols[position];
            throw new IndexOutOfBoundsException("ID " + id + " Sequence corrupt. Symbol at index " + position + " could not be shown");
        } catch(IndexOutOfBoundsException ex) {
            throw ex;
        }
    }

    public byte[] getSymbols() {
        return symbols;
    }

    public void setSymbols(byte[] symbols) {
        this.symbols = symbols;
        setDirty(true);
    }

    public void append(byte symbol) {
        // For example, appending to 3 symbols allocates 4, copies indices 0..2 and puts the new
        // symbol at index 3.
        byte[] newSymbols = new byte[symbols.length + 1];

        System.arraycopy(symbols, 0, newSymbols, 0, symbols.length);
        newSymbols[symbols.length] = symbol;
        symbols = newSymbols;
        setDirty(true);
    }

    public void append(byte[] symbols) {
        byte[] newSymbols = new byte[this.symbols.length + symbols.length];

        System.arraycopy(this.symbols, 0, newSymbols, 0, this.symbols.length);
        System.arraycopy(symbols, 0, newSymbols, this.symbols.length, symbols.length);
        this.symbols = newSymbols;
        setDirty(true);
    }

    public void replace(byte symbol, int position) {
        // Edits the current array in place, so a caller holding the array from getSymbols sees the
        // change.
        symbols[position] = symbol;
        setDirty(true);
    }

    protected void clearCache() {
    }

    public Object createObject(String id) {
        // The new block gets its own clone of the symbols, so edits to one block's array do not
        // show in the other.
        return new SymbolsBlock(id, (byte[])symbols.clone(), index);
    }

    public Class<?> getValueClass() {
        return SymbolsBlockValue.class;
    }

    public int[] getIndices() {
        return new int[] { index };
    }

    /**
     * Returns the number of bytes used for storing this dependent object (counting only the number of
     * bytes used to store the symbols themselves).
     *
     * @return An estimate of the number of bytes used for storing this object
     */
    @Override
    public int estimatedSize() {
        return symbols != null ? symbols.length : 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Support for deprecated functionality
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Deprecated
    public SymbolsBlock(String id) {
        // Leaves symbols null and does not mark the block dirty.
        super(id);
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        SymbolsBlockValue value = new SymbolsBlockValue();
        value.id = id;
        value.index = index;
        // The array reference is stored as is and uncompressed, unlike in LazySymbolBlock.
        value.symbols = symbols;
        return value;
    }

    @Override
    @Deprecated
    public void restoreState(Object value) {
        SymbolsBlockValue v = (SymbolsBlockValue)value;
        id = v.id;
        index = v.index;
        symbols = v.symbols;
    }
}
