/*
 * Lists the twelve BED columns, pairing each column's text label with its zero-based field
 * position, from chrom at 0 to blockStarts at 11.
 */
package com.zalvevio.base.algo;

/**
 * Description of various columns in a BED file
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

	private final String label;
	/**
	 * Zero-based field position, which follows the declaration order.
	 */
	private final int index;

	private BedColumn(String label, int index) {

		this.label = label;
		this.index = index;
	}

	public String getLabel() {
		return label;
	}

	public int getIndex() {
		return index;
	}
}
