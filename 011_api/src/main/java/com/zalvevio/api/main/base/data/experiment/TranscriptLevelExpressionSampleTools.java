package com.zalvevio.api.main.base.data.experiment;

import java.util.ArrayList;
import java.util.List;

public class TranscriptLevelExpressionSampleTools {

    private TranscriptLevelExpressionSampleTools() { }
    
    /**
     * This method selects the level of expression columns
     * that should be created. If transcript expression support is added
     * to this API then this should be called when a new customized
     * sample is created to add the columns needed.
     * 
     */
    public static List<SampleColumnEnum<?>> getCreateSampleColumnEnums() {
        // A new list on each call, so callers may change it. The order is RPKM, unique transcript
        // hits, total transcript hits.
        final List<SampleColumnEnum<?>> list = new ArrayList<SampleColumnEnum<?>>();
        list.add(SampleColumnEnum.RPKM);
        list.add(SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT);
        list.add(SampleColumnEnum.TOTAL_HITS_TRANSCRIPT);
        return list;
    }
    
    
    
}
