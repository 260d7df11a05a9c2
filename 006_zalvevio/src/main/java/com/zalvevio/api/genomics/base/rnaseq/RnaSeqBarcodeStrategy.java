package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Defines strategy for obtaining barcode from sequences.
 *
 */
public interface RnaSeqBarcodeStrategy {

	/**
	 * Get a barcode
	 * @param sequence Sequence
	 * @return Barcode or <code>null</code> if none
	 */
	public  byte []getBarcode(BasicSequence sequence);
}
