package com.zalvevio.genomics.base.combinedvariantcaller.framework;

//This is a generic interface that offers information to variant filters.
public interface VariantInfo {
	/**
	 * Gets the position of the variant.
	 * @return the variant position
	 */
	public abstract int getPosition();

	/**
	 * Gets the subposition of the variant which is equal to -1 for matches, and subindexes for insertions (subposition >= 0)
	 * @return the subposition
	 */
	public abstract int getSubPosition();

	/**
	 * Gets the coverage of the variant
	 * @return the coverage
	 */
	public abstract int getCoverage();

	/**
	 * Gets the read coverage of the variant
	 * @return the read coverage
	 */
	public abstract int getReadCoverage();

	/**
	 * Gets the number of observations of the read symbol
	 * @param readSymbol the read symbol
	 * @return the count
	 */
	public abstract int getCount(final byte readSymbol);

	/**
	 * Gets the number of forward observations of the read symbol
	 * @param readSymbol the read symbol
	 * @return the forward count
	 */
	public abstract int getForwardCount(final byte readSymbol);

	/**
	 * Gets the number of reverse observations of the read symbol
	 * @param readSymbol the read symbol
	 * @return the reverse count
	 */
	public abstract int getReverseCount(final byte readSymbol);

	/**
	 * Gets the number of reads observing the read symbol
	 * @param readSymbol the read symbol
	 * @return the read count
	 */
	abstract int getReadCount(final byte readSymbol);

	/**
	 * Gets the number of observations of the read symbol in a particular position bin of the forward reads.
	 * @param readSymbol the read symbol
	 * @param bin the position bin
	 * @return the forward position bin count
	 */
	public abstract int getForwardPositionBinCount(final byte readSymbol, final int bin);
	
	/**
	 * Gets the number of observations of the read symbol in a particular position bin of the reverse reads.
	 * @param readSymbol the read symbol
	 * @param bin the position bin
	 * @return the reverse position bin count
	 */
	public abstract int getReversePositionBinCount(final byte readSymbol, final int bin);

}
