/*
 * Presents a read-only view over a map from sample id to that sample's metadata. At construction
 * it collects, once, the union of axis names used by any sample, and it answers per-sample lookups
 * against that set.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleReportMetadataImpl implements SampleReportMetadata{
    
    private final Map<String , Map<String,String>> metadataMap;
    private final List<String> axes;
    private final Set<String> axesSet;
    
    public SampleReportMetadataImpl(Map<String , Map<String,String>> metadataMap){
        axesSet = CreateSet.of();
        this.metadataMap = metadataMap;
        for(Map.Entry<String, Map<String, String>> entry : metadataMap.entrySet()){
            // The set removes duplicate axis names that several samples share.
            axesSet.addAll(entry.getValue().keySet());
        }
        // The list follows the set's iteration order and is fixed here, so keys added to the map
        // later never appear in it.
        axes = new ArrayList<String>(axesSet);
    }
    
    @Override
    public List<String> getAxisNames() {
        return axes;
    }

    @Override
    public String getValue(String sampleId, String axis) {
        // An axis outside the collected set gives null without the map being consulted; an unknown
        // sample, or a known axis that the sample lacks, also gives null.
        if(!axesSet.contains(axis)){
            return null;
        }
        Map<String,String> metadata = metadataMap.get(sampleId);
        if(metadata == null){
            return null;
        }
        return metadata.get(axis);
    }
    
}
