/*
 * Barcode strategy that hands each sequence to BarcodeTools.getBarcode, which may yield null when
 * a read has no barcode.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.clc.util.umi.BarcodeTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * The default barcode strategy
 *
 */
public class DefaultRnaSeqBarcodeStrategy implements RnaSeqBarcodeStrategy {

	/**
	 * Shared stateless instance; RnaSeqInput.Builder uses it for both grouping and sorting unless
	 * overridden.
	 */
	public static final RnaSeqBarcodeStrategy DEFAULT = new DefaultRnaSeqBarcodeStrategy();

	@Override
	public byte[] getBarcode(final BasicSequence sequence) {
		return BarcodeTools.getBarcode(sequence);
	}

}
