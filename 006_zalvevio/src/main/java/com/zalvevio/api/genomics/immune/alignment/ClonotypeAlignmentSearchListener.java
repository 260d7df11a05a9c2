/*
 * Runs the inherited local sequence cluster search against a cluster taken from a shared holder.
 */
package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AbstractLocalSequenceClusterSearchListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentSequenceClusterHolder;

public class ClonotypeAlignmentSearchListener extends AbstractLocalSequenceClusterSearchListener {

    /**
     * Queried on every getSequenceCluster call, so searches follow whichever cluster the holder
     * reports as current at that moment, not one fixed when the listener is built.
     */
    private final ClonotypeAlignmentSequenceClusterHolder sequenceClusterHolder;

    
    public ClonotypeAlignmentSearchListener(
            SequenceTypeEditor editor, 
            Searcher searcher, 
            SearchModel searchModel,
            ClonotypeAlignmentSequenceClusterHolder sequenceClusterHolder
    ) 
    {
        super(editor, searcher, searchModel);
        this.sequenceClusterHolder = sequenceClusterHolder;
    }

    
    
    @Override
    protected SequenceCluster getSequenceCluster() {
        // Can return a different cluster between calls if the holder's current cluster changes.
        return sequenceClusterHolder.getCurrentSequenceCluster();
    }


}
