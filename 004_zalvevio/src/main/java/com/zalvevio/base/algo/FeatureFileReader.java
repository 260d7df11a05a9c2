/*
 * Declares a reader that parses features from a file, filtered by a string filter with progress
 * reported through an Activity, and exposes them grouped under string keys.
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

public interface FeatureFileReader {

	public Map<String, List<Feature>> getFeatures();

	public void readFeatures(File inputFile, Filter<String> filter,
			Activity activitySettings) throws IOException, ParseException, InterruptedException;

}
