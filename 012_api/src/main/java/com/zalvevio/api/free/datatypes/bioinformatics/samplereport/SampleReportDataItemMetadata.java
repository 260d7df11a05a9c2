/*
 * Declares lookup of serializable metadata values, either one by key or all as a map.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import java.io.Serializable;
import java.util.Map;

public interface SampleReportDataItemMetadata {

	Serializable getValue(String key);

	Map<String, Serializable> getMap();

}
