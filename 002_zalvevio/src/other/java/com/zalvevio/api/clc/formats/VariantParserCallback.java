/*
 * Variant reader callback with three delivery paths: a map from sample name to variant lists, one
 * sample's list, or a single variant. Each path may throw ChromosomeRangeViolationException.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Map;

public interface VariantParserCallback extends LineBasedReaderCallback {

    public void handleLineMultiSampleVariants(String chromosome, Map<String, List<Variant>> output)
            throws ChromosomeRangeViolationException;

    public void handleLineSingleSampleVariants(String chromosome, String sampleName, List<Variant> result)
            throws ChromosomeRangeViolationException;

    public void handleVariant(String chromosome, String sampleName, Variant variant)
            throws ChromosomeRangeViolationException;

}
