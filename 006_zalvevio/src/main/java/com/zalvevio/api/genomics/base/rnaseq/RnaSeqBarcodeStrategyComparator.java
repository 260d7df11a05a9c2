package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A {@link Comparator} comparing {@link BasicSequence} based on barcode given by {@link RnaSeqBarcodeStrategy}
 *
 */
public class RnaSeqBarcodeStrategyComparator implements Comparator<BasicSequence> {

	/**
	 * Barcode strategy
	 */
	private final RnaSeqBarcodeStrategy barcodeStrategy;

	/**
	 * Create with barcode strategy
	 *
	 * @param barcodeStrategy strategy
	 */
	public RnaSeqBarcodeStrategyComparator(final RnaSeqBarcodeStrategy barcodeStrategy) {
		this.barcodeStrategy = barcodeStrategy;
	}

	@Override
	public int compare(final BasicSequence o1, final BasicSequence o2) {
		// Get the barcodes
		final byte[] barcode1 = barcodeStrategy.getBarcode(o1);
		final byte[] barcode2 = barcodeStrategy.getBarcode(o2);
		return compareBarcodes(barcode1, barcode2);
	}

	/**
	 * Compare barcodes lexicographically: a <code>null</code> barcode orders before any non-<code>null</code> barcode.
	 *
	 * @param barcode1 Barcode
	 * @param barcode2 Barcode
	 * @return Compared order of the barcodes
	 */
	public static int compareBarcodes(final byte[] barcode1, final byte[] barcode2) {
		// Arrays.compare puts null before any array and two nulls are equal. Bytes compare as
		// signed values, and a prefix orders first: {1} comes before {1,2}.
		return Arrays.compare(barcode1, barcode2);
	}

}
