/*
 * An immutable record of a symbol change over a range, keeping the replaced and the replacing
 * symbols.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;

public final class SequenceModification {

    public final int start;
    public final int end;

    public final ByteList oldSymbols, newSymbols;

    /**
     * The range is end minus start, so start 5 and end 8 need exactly 3 old symbols; newSymbols
     * has no length rule, so a replacement may grow or shrink the range. A null oldSymbols fails
     * on the length check.
     */
    public SequenceModification(final int start, final int end, final byte[] oldSymbols, final byte[] newSymbols) {
        if (oldSymbols.length != (end - start)) {
            throw new IllegalArgumentException("oldSymbols length must be end-start");
        }
        this.start = start;
        this.end = end;
        this.oldSymbols = ByteCollections.immutableListWrapping(oldSymbols);
        this.newSymbols = ByteCollections.immutableListWrapping(newSymbols);
    }

    @Override
    public String toString() {
        return "SequenceModification[" + start + ", " + end + ", " + oldSymbols + "->" + newSymbols + "]";
    }
}
