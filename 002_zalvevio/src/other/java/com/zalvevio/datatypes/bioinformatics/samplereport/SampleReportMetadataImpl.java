/*
 * Answers string lookups in a two-level map whose outer keys are passed as axisName and whose
 * inner keys, gathered over all outer entries, form the list that getAxesNames returns.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleReportMetadataImpl implements SampleReportMetadata {
    private final Map<String, Map<String, String>> axisValues;
    private final List<String> axesNames;
    private final Set<String> allKeys = CreateSet.of();

    public SampleReportMetadataImpl(Map<String, Map<String, String>> axisValues) {
        this.axisValues = axisValues;
        // Example: {s1={a=1}, s2={b=2}} gives the names a and b; a null inner map would throw
        // NullPointerException here.
        for (Map.Entry<String, Map<String, String>> axis : axisValues.entrySet()) {
            allKeys.addAll(axis.getValue().keySet());
        }
        axesNames = new ArrayList<String>(allKeys);
    }

    @Override
    public List<String> getAxesNames() {
        return axesNames;
    }

    @Override
    public String getValue(String axisName, String key) {
        // A key absent from every inner map returns null before the outer lookup; with the example
        // above, getValue(s1, b) passes this check but s1 has no b, so it still returns null.
        if (!allKeys.contains(key)) {
            return null;
        }
        Map<String, String> axis = axisValues.get(axisName);
        if (axis == null) {
            return null;
        }
        String s = axis.get(key);
        return s;
    }
}
