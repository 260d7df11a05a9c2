/*
 * Answers per-sample metadata lookups from a map keyed by sample name, whose inner maps go from
 * axis name to value. The constructor gathers the union of all inner keys once. getValue checks
 * that union before it reads the outer map, which is kept by reference rather than copied.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapSampleReportMetadata implements SampleReportMetadata
{
	private final Map<String, Map<String, String>> values;
	private final List<String> axisNames;
	private final Set<String> allAxisNames = CreateSet.of();

	public MapSampleReportMetadata(Map<String, Map<String, String>> values)
	{
		this.values = values;

		for (Map.Entry<String, Map<String, String>> entry : values.entrySet())
		{
			allAxisNames.addAll(entry.getValue().keySet());
		}

		this.axisNames = new ArrayList<String>(allAxisNames);
	}

	public List<String> getAxisNames()
	{
		return axisNames;
	}

	@Override
	public String getValue(String sampleName, String axisName)
	{
		// An axis that no sample had at construction returns null, even if the map gains it later.
		// A known axis that is missing for this sample also returns null.
		if (!allAxisNames.contains(axisName))
		{
			return null;
		}

		Map<String, String> values = this.values.get(sampleName);

		if (values == null)
		{
			return null;
		}

		return values.get(axisName);
	}

}
