/*
 * Contract for a parser that reads one feature file, keeps only the chromosomes the filter
 * accepts, reports progress to an Activity, and then exposes the parsed features grouped by string
 * key.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface FeatureFileParser
{
	void parse(File file, Filter<String> chromoemFilter, Activity progress) throws IOException, ParseException, InterruptedException;

	Map<String, List<Feature>> getFeatures();
}
