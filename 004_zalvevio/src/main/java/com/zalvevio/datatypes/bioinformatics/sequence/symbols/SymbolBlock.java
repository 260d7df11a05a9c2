package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;

/**
 * A SymbolContainer used as SubBlock of some blocks. Offset defines the position of the SubBlock relative to the
 * blocks that use it.
 */
public interface SymbolBlock extends SymbolContainer {
    /**
     * Get the offset of the block.
     *
     * @return the offset of the block
     */
    int getOffset();

    /**
     * Set the offset of the block.
     *
     * @param offset the new offset for the block
     */
    void setOffset(int offset);

    /**
     * The caller reads this array from index 0 up to getLength(), and fillSymbols takes its array
     * length as the block length.
     */
    byte[] getSymbols();
}
