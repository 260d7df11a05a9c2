package com.zalvevio.data.bioinformatics.sequences.symbol;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.SubSymbolContainer;
import java.util.SortedSet;

/**
 * Saved state of AbstractSymbolContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolContainerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public byte[] fastAccessSymbols;
    public int length;
    public SortedSet<SubSymbolContainer> subContainers;
}
