package com.zalvevio.base.algo.gis.imports.feature.bed;

/**
 * This enum holds the definition of each column in a BED file
 */
enum BedColumn {
    CHROM("chrom", 0),
    CHROM_START("chromStart", 1),
    CHROM_END("chromEnd", 2),
    NAME("name", 3),
    SCORE("score", 4),
    STRAND("strand", 5),
    THICK_START("thickStart", 6),
    THICK_END("thickEnd", 7),
    ITEM_RGB("itemRgb", 8),
    BLOCK_COUNT("blockCount", 9),
    BLOCK_SIZES("blockSizes", 10),
    BLOCK_STARTS("blockStarts", 11);

    private final String annotationKey;
    private final int columnIndex;
    /**
     * columnIndex is the zero-based position in the whitespace-split line, and annotationKey is
     * the column's name in the BED format.
     */
    BedColumn(final String annotationKey, final int columnIndex) {
        this.annotationKey = annotationKey;
        this.columnIndex = columnIndex;
    }

    public String annotationKey() {
        return annotationKey;
    }

    /**
     * Retrieves the column index. First column is < 0 >
     */
    public int columnIndex() {
        return columnIndex;
    }
}
