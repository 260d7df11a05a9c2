/*
 * Key-value metadata for a data item, backed by one map of serializable values. The map is either
 * taken from the caller without a copy or built from an algo's name and parameters. put, getMap
 * and getValue all read and write that same map.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItemMetadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleReportDataItemMetadataImpl implements SampleReportDataItemMetadata {
    
    private Map<String, Serializable> map;
   
    public SampleReportDataItemMetadataImpl(Map<String, Serializable> metadata) {
        this.map = metadata;
    }
    
    /**
     * Convenience constructor to create metadata from an algo.
     * 
     * @param algo The algo which shall be turned into metadata
     */
    public SampleReportDataItemMetadataImpl(Algo algo) {
        map = new HashMap<>();
        // The name goes under "AlgoName" first, so a parameter that is also named "AlgoName"
        // overwrites it. The raw Map cast lets parameter values in without any check that they are
        // Serializable.
        map.put("AlgoName", algo.getName());
        HashMap hmMap = algo.getParameters().asMap();
        Set<String> keySet = hmMap.keySet();
        for (String key : keySet) {
            ((Map) map).put(key, hmMap.get(key));
        }
    }
    
    public void put(String key, Serializable value) {
        map.put(key, value);
    }

    @Override
    public Map<String, Serializable> getMap() {
        return this.map;
    }
    
    @Override
    public Serializable getValue(String key) {
        return map.get(key);
    }
}
