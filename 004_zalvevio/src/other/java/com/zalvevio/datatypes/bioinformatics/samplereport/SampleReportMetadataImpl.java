/*
 * Holds metadata values under string keys, built either from a given map or from an algorithm's
 * name and parameters.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItemMetadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class  SampleReportMetadataImpl implements SampleReportDataItemMetadata{

    private Map<String, Serializable> values;

    public SampleReportMetadataImpl(Map<String,Serializable> values){
        // The given map is kept, not copied, so putValue writes into the caller's map and getMap
        // returns that same map.
        this.values = values;
    }

    public SampleReportMetadataImpl(Algo algo){
        values = new HashMap<String, Serializable>();
        // The name goes in first, so a parameter whose key is AlgoName overwrites it.
        values.put("AlgoName", algo.getName());
        HashMap<String, ?> params = algo.getParameters().asMap();
        for (String key :params.keySet()){
          // Each parameter value is cast to Serializable, which throws ClassCastException for any
          // value that is not serializable.
          values.put(key, (Serializable) params.get(key));
        }
    }

    public void putValue(String key, Serializable value) {
        values.put(key, value);
    }

    public Map<String, Serializable> getMap() {
        return values;
    }

    public Serializable getValue(String key) {
        return values.get(key);
    }
}
