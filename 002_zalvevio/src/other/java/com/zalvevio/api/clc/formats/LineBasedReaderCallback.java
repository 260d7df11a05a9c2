/*
 * Shared callback base for line-based readers: it reports skipped lines and answers chromosome
 * lookups, lengths and reference symbol ranges.
 */
package com.zalvevio.api.clc.formats;

public interface LineBasedReaderCallback {

    public void skippedLine(FormatReaderSkippedEntry entry);

    public boolean isKnownChromosome(String chromosome);

    public byte[] getReferenceSymbols(String chromosome, int start, int end) throws ChromosomeRangeViolationException;

    public Integer getChromosomeLength(String chromosome);

}
