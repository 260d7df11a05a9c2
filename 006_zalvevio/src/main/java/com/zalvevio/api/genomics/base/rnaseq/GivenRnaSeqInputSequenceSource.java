package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

/**
 * Implementation given input sequences
 *
 */
public class GivenRnaSeqInputSequenceSource implements RnaSeqInputSequenceSource {

	/**
	 * The sources
	 */
	private final Iterable<? extends NucleotideSequenceSource> inputSequences;

	/**
	 * Create given the sources
	 *
	 * @param inputSequences Set of sources
	 */
	public GivenRnaSeqInputSequenceSource(final Iterable<? extends NucleotideSequenceSource> inputSequences) {
		// The iterable is kept, not copied, and each query iterates it again, so it must yield the
		// same sources every time it is iterated.
		this.inputSequences = inputSequences;
	}

	/**
	 * Get the input sequences
	 * @return Sources
	 */
	public Iterable<? extends NucleotideSequenceSource> getInputSequences() {
		return this.inputSequences;
	}

	@Override
	public String getBaseName() {
		// Find the first source
		final Iterator<? extends NucleotideSequenceSource> iterator = inputSequences.iterator();
		// With no sources the base name is a fixed placeholder, never null.
		if (iterator.hasNext()) {
			final NucleotideSequenceSource sequenceSource = iterator.next();
			return sequenceSource.getName();
		}
		return "No inputs"; //$NON-NLS-1$

	}

	@Override
	public boolean hasReadsWithoutBarcodes(final RnaSeqBarcodeStrategy barcodeStrategy) {
		// Only check the first read of each source.
		for (NucleotideSequenceSource readObject: inputSequences) {
			final Iterator<BasicSequence> sequenceIterator = readObject.getBasicSequenceAccessor().
					getBasicSequenceIterator(SequenceType.REGULAR);
			// A source with no regular reads is skipped and counts toward neither answer.
			if (sequenceIterator.hasNext()) {
				// We have a read
				final BasicSequence sequence = sequenceIterator.next();
				final byte[] barcode = barcodeStrategy.getBarcode(sequence);
				// Each source is judged only by its first read. Later reads in the same source
				// without a barcode are not seen.
				if (barcode == null) {
					// At least one: we are done
					return true;
				}
			}
		}
		// Also returned when there are no sources or every source is empty. For a mix of sources,
		// this method and hasReadsWithBarcodes can both return true.
		return false;
	}

	@Override
	public boolean hasReadsWithBarcodes(final RnaSeqBarcodeStrategy barcodeStrategy) {
		// Only check the first read of each source.
		for (NucleotideSequenceSource readObject: inputSequences) {
			final Iterator<BasicSequence> sequenceIterator = readObject.getBasicSequenceAccessor().
					getBasicSequenceIterator(SequenceType.REGULAR);
			if (sequenceIterator.hasNext()) {
				// We have a read
				final BasicSequence sequence = sequenceIterator.next();
				final byte[] barcode = barcodeStrategy.getBarcode(sequence);
				// Same first-read rule as hasReadsWithoutBarcodes. A source whose first read has a
				// barcode counts as barcoded even if later reads lack one.
				if (barcode != null) {
					// At least one: we are done
					return true;
				}
			}
		}
		return false;
	}
}
