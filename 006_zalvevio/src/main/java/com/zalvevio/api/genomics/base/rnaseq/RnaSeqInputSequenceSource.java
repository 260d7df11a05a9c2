package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;

/**
 * Defines an interface for input sequences.
 *
 */
public interface RnaSeqInputSequenceSource {

	/**
	 * Get a base name of inputs, used for creating output.
	 * @return Base name, not <code>null</code>
	 */
	public String getBaseName();

	/**
	 * Does the input contain any reads without barcode?
	 * @param barcodeStrategy Strategy for providing barcodes
	 * @return <code>true</code> iff there are any reads without barcode
	 */
	public boolean hasReadsWithoutBarcodes(final RnaSeqBarcodeStrategy barcodeStrategy);

	/**
	 * Does the input contain any reads with barcode?
	 * @param barcodeStrategy Strategy for providing barcodes
	 * @return <code>true</code> iff there are any reads with barcodes
	 */
	public boolean hasReadsWithBarcodes(final RnaSeqBarcodeStrategy barcodeStrategy);

	/**
	 * Create from given list
	 * @param inputSequences Sources
	 * @return Source
	 */
	static RnaSeqInputSequenceSource of(final Iterable<? extends NucleotideSequenceSource> inputSequences) {
		// Static factory on the interface. The result keeps the iterable and iterates it again on
		// every query, so a one-shot iterable will not work.
		return new GivenRnaSeqInputSequenceSource(inputSequences);
	}

}
