/*
 * Declares a two-step reader: read parses a file, taking a filter on chromosome names and an
 * activity, and getFeatures returns the features as lists keyed by name.
 */
package com.zalvevio.base.algo.gis.imports.feature;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface AnnotationFileReader {
	public void read(File file,Filter<String> chromosomes,  Activity activity) throws IOException, ParseException,InterruptedException;
	public Map<String,List<Feature>> getFeatures();

}
