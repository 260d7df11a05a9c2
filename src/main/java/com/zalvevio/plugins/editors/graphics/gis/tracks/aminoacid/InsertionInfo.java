package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

/**
 * The reference span [start, end] that an amino acid variant replaces, and the number of bases
 * the variant puts there. Two infos with the same values are equal.
 */
public final class InsertionInfo {

    private final int start;
    private final int end;
    private final int variantLength;

    public InsertionInfo(int start, int end, int variantLength) {
        this.start = start;
        this.end = end;
        this.variantLength = variantLength;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getVariantLength() {
        return variantLength;
    }

    /**
     * @return true if the variant is longer or shorter than the reference span it replaces.
     */
    public boolean hasLengthChange() {
        return end - start != variantLength;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + end;
        result = prime * result + start;
        result = prime * result + variantLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsertionInfo)) {
            return false;
        }
        InsertionInfo other = (InsertionInfo) obj;
        return start == other.start && end == other.end && variantLength == other.variantLength;
    }

    @Override
    public String toString() {
        return "InsertionInfo [start=" + start + ", end=" + end + ", variantLength=" + variantLength + "]";
    }
}
