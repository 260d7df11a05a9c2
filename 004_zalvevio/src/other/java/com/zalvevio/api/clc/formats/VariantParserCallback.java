/*
 * Extends LineBasedReaderCallback with methods that receive a reference overlap flag, single
 * variants, and per-line variant lists. The lists come either keyed by sample name or for one
 * named sample. The three variant methods may throw ChromosomeRangeViolationException.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Map;

public interface VariantParserCallback extends LineBasedReaderCallback {
    void handleReferenceOverlap(String referenceName, Boolean flagOverlap);
    void handleVariant(String referenceName, String sampleName, String sequenceName, Variant variant) throws ChromosomeRangeViolationException;
    void handleLineMultiSampleVariants(String referenceName, String sequenceName, Map<String, List<Variant>> resultsVariantsBySample) throws ChromosomeRangeViolationException;
    void handleLineSingleSampleVariants(String referenceName, String sampleName, String sequenceName, List<Variant> resultsVariants) throws ChromosomeRangeViolationException;
}
