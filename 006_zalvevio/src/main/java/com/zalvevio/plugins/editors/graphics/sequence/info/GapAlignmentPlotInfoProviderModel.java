/*
 * Plots, for each alignment column, the fraction of sequence positions that are gaps. It uses a
 * fixed range from 0 to 1 and a percentage gradient, and shows values as whole percentages.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class GapAlignmentPlotInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel{
    
    /**
     * Whole percent with no decimals, so a gap fraction of 0.25 is shown as "25%".
     */
    private static final NumberFormat USER_FORMAT = new DecimalFormat("0%");
    
    public GapAlignmentPlotInfoProviderModel(){
        super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
    }
    
    @Override
    public String getName(){
       return "Gap fraction"; 
    }

    @Override
    public String getId(){
        return "GapAlignmentPlotInfoProvider";
    }

    @Override
    public GapAlignmentPlotInfoProviderModel createClone(SequenceTypeEditorModel editorModel){
        // The editor model is ignored, because the model has no state to copy.
        return new GapAlignmentPlotInfoProviderModel();
    }

    @Override
    public float getValue(MultiIndexer indexer, int tick, int representedInterval){
        int numGaps = 0;
        int numSeq = 0;
        // Each entry in the column can carry several sequence positions, and each one counts once
        // toward the total.
        Iterator<AlignmentColumnEntry> it = indexer.getAlignmentColumn(tick);
        while (it.hasNext()){
            AlignmentColumnEntry entry = it.next();
            for (int seqPos : entry.getSequencePositions()){
                numSeq ++;
                // A negative position marks a gap, so a column holding the positions 3, -1, 7 and
                // 2 gives 1 gap out of 4, which is 0.25.
                if (seqPos < 0){
                    //this is gap
                    numGaps ++;
                }
            }
        }
        // An empty column returns 0 rather than the NaN that 0/0 would give in float arithmetic.
        return (numSeq == 0) ? 0 : ((float) numGaps / (float) numSeq); 
    }

    @Override
    public float getMinimumLimit(MultiIndexer indexer){
        return 0;
    }

    @Override
    public float getMaximumLimit(MultiIndexer indexer){
        return 1.0f;
    }
    
    @Override
    public NumberFormat getUserFormat() {
        return USER_FORMAT;
    }
    
}
