package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

/** A MatchConsumer that can handle scattered local alignments. */
public interface ScatteredAlignmentConsumer
extends MatchConsumer
{
    /** 
     * Process a scattered local alignment.
     * 
     * @param scatteredAlignment
     */
    public void accept( MutableScatteredLocalAlignment scatteredAlignment ) ;
}
