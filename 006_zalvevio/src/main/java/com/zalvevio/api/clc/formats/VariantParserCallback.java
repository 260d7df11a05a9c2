package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Map;

/**
 * Callbacks invoked for parsed variants.
 */
public interface VariantParserCallback extends LineBasedReaderCallback
{
    /**
     * Handle a {@link Variant}.
     * 
     * @param chromosome the chromosome name
     * @param lineIdentifier the line identifier
     * @param sampleIdentifier the sample identifier
     * @param variant the variant
     * @throws ChromosomeRangeViolationException
     */
	public void handleVariant(final String chromosome , final String lineIdentifier, final String sampleIdentifier, final Variant variant) throws ChromosomeRangeViolationException;
    
	/**
	 * All variants from one line, as lists under String keys. It throws when a position falls
	 * outside the chromosome.
	 */
	public void handleLineMultiSampleVariants(final String chromosome , final String lineIdentifier, final Map<String, List<Variant>> variant) throws ChromosomeRangeViolationException;

    /**
     * Single-sample form: one sample identifier with all of its variants from the line.
     */
    public void handleLineSingleSampleVariants(final String chromosome , final String lineIdentifier, final String sample, final List<Variant> variant) throws ChromosomeRangeViolationException;

	/**
	 * Handles a reference overlap.
	 * @param lineIdentifier the line identifier
	 * @param referenceOverlap the reference overlap flag
	 */
	public void handleReferenceOverlap(String lineIdentifier, final Boolean referenceOverlap);

    /**
     * Inversions and long indels can run from one line to another. Both line identifiers are
     * passed, with one feature covering the whole event.
     */
    public void handleInversion(String chromosome, String fromLineIdentifier, String toLineIdentifier, Feature inversionFeature) throws ChromosomeRangeViolationException;

    public void handleLongIndel(String chromosome, String fromLineIdentifier, String toLineIdentifier, Feature indelFeature) throws ChromosomeRangeViolationException;
}
