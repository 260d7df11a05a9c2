package com.zalvevio.api.clc.formats;

/**
 * Calls a line-based reader makes back to its owner: reporting skipped lines, logging, and looking
 * up chromosomes of the reference genome.
 */
public interface LineBasedReaderCallback 
{
	/**
	 * The reason for the skip comes as a FormatReaderSkippedEntry.
	 */
	public void skippedLine(final FormatReaderSkippedEntry reason);
	public void log(final String message);
	public boolean isKnownChromosome(String name);
	/**
	 * Gets the reference symbols from the reference genome
	 * for the provided chromosome name and position interval.
	 * @param chromosomeName name of the chromosome
	 * @param position the position, 1-based.
	 * @param length the length of the interval to get the symbols for.
	 * @return the symbols.
	 * @throws ChromosomeRangeViolationException if the position is invalid for the
	 * chromosome specified.
	 */
	public byte[] getReferenceSymbols(final String chromosomeName, final int position, final int length) throws ChromosomeRangeViolationException;
	/**
	 * Gets the genomic length for the provided
	 * chromosome
	 * @param chromosomeName
	 * @return the genomic length
	 */
	public Integer getChromosomeLength(final String chromosomeName);
}
