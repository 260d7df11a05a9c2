/*
 * Plots the paired-end distance at each position as a raw number, read through the editor model
 * bound by createClone rather than through the indexer. The scale runs from 0 to the alignment's
 * largest paired-end distance and values are shown as whole numbers. The prototype from the public
 * constructor keeps a null editor model, so both getValue and getMaximumLimit need a bound
 * instance.
 */
package com.zalvevio.progene.editors.sequencecluster.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PairedEndDistanceInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
	private final static NumberFormat USER_FORMAT = new DecimalFormat("0");

    private SequenceClusterEditorModel editorModel; //we allow displaying this info provider without an editor created. It stays null then.

	public PairedEndDistanceInfoProviderModel() {
		super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
	}

    private PairedEndDistanceInfoProviderModel(SequenceClusterEditorModel editorModel) {
        this();
        this.editorModel=editorModel;
    }
	
	public String getName() {
		return "Paired distance";
	}
	
	public String getId() {
		return "PairedEndDistanceInfoProvider";
	}

	/**
	 * Only SequenceClusterEditorModel editors get a working instance; all others receive null.
	 */
	public PairedEndDistanceInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if(!(editorModel instanceof SequenceClusterEditorModel)) {
            return null;
        }
        return new PairedEndDistanceInfoProviderModel((SequenceClusterEditorModel)editorModel);
	}
	
	/**
	 * Returns the counter's value unchanged, not a fraction, so it is plotted against the
	 * distance-based limits.
	 */
	public float getValue(MultiIndexer indexer, int position, int representedInterval) {
        return Counter.PAIRED_END_DISTANCE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
	}

	public float getMinimumLimit(MultiIndexer indexer) {
		return 0;
	}

	/**
	 * A maximum of 0 would make the scale run from 0 to 0, so 1 is used instead; a maximum of 350
	 * gives a 0 to 350 scale.
	 */
	public float getMaximumLimit(MultiIndexer indexer) {
        int maxDistance = editorModel.getGlobalAlignment().getMaxPairedEndDistance();
        return (maxDistance==0)? 1 : maxDistance;
	}

	public NumberFormat getUserFormat() {
        return USER_FORMAT;
	}
	
}
