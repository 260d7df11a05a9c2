/*
 * Declares a hook through which a scaffold report calculator receives a mapping from names to
 * feature iterators.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

public interface ScaffoldReportCalculator {
	void setScaffoldFeatureProvider(Mapper<String,Iterator<Feature>> featureProvider);
}
