package com.zalvevio.api.free.datatypes.bioinformatics.cytoband;

/**
 * A cytogenetic band of a chromosome, as seen on a Giemsa-stained chromosome.
 */
public interface Cytoband {

	/**
	 * The name of the band, e.g. "p36.33".
	 */
	public String getName();

	/**
	 * The first position of the band on the chromosome.
	 */
	public int getStart();

	/**
	 * The position after the band on the chromosome.
	 */
	public int getEnd();

	/**
	 * The Giemsa stain of the band, e.g. "gneg", "gpos50", "acen".
	 */
	public String getGieStain();

	/**
	 * Returns a copy of the band.
	 */
	public Cytoband copy();
}
