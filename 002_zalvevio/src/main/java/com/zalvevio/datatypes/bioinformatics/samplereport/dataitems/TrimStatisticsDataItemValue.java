/*
 * Carrier written in place of TrimStatisticsDataItemImpl, holding the long description list, the
 * short description list and the map from key to count array.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

import java.util.List;
import java.util.Map;

public class TrimStatisticsDataItemValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public List<String> description;
	public List<String> shortDescription;
	public Map<String, long[]> statsMap;
}
