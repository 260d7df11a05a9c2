package com.zalvevio.data.bioinformatics.sequences.symbol;

/**
 * Saved state of LazySubSymbolContainer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySubSymbolContainerValue extends SubSymbolContainerValue {

    private static final long serialVersionUID = 1L;

    public int length;
    public byte[] symbolArray_eager;
    public boolean symbolArray_isEager;
    public int symbolArray_objId;
    public String symbolArray_uniqueId;
}
