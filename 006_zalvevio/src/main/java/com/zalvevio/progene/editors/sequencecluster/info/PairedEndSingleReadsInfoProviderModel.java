/*
 * Plots, at each position, the share of paired reads whose mate is missing, taken as
 * Counter.BROKEN_PAIR_COVERAGE out of that count plus Counter.PAIRED_END_COVERAGE, on a 0 to 1
 * scale shown as a percentage. Cluster and alignment come from the editor model bound by
 * createClone; the prototype from the public constructor keeps it null and cannot compute values.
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

public class PairedEndSingleReadsInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
	private final static NumberFormat USER_FORMAT = new DecimalFormat("0%");

    private SequenceClusterEditorModel editorModel; //we allow displaying this info provider without an editor created. It stays null then.

	public PairedEndSingleReadsInfoProviderModel() {
		super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
	}

    private PairedEndSingleReadsInfoProviderModel(SequenceClusterEditorModel editorModel) {
        this();
        this.editorModel=editorModel;
    }
	
	public String getName() {
		return "Single paired reads";
	}
	
	public String getId() {
		return "PairedEndSingleReadsInfoProvider";
	}

	/**
	 * Returns null for editor models that are not SequenceClusterEditorModel.
	 */
	public PairedEndSingleReadsInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        if(!(editorModel instanceof SequenceClusterEditorModel)) {
            return null;
        }
        return new PairedEndSingleReadsInfoProviderModel((SequenceClusterEditorModel)editorModel);
	}

	public float getMaximumLimit(MultiIndexer indexer) {
		return 1.0f;
	}

	public float getMinimumLimit(MultiIndexer indexer) {
		return 0.0f;
	}
	
	/**
	 * The denominator adds the two counts, so 2 broken pairs and 6 paired reads give 2 / 8 = 0.25,
	 * shown as "25%".
	 */
	public float getValue(MultiIndexer indexer, int position, int representedInterval) {
		
		int toMatchingreference = Counter.BROKEN_PAIR_COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		int totalCoverage = Counter.PAIRED_END_COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		
		// With neither kind of read at the position the 0/0 division would be NaN, so 0 is
		// returned.
		if(toMatchingreference+totalCoverage==0) {
			return 0.0f;
		} else {
			return (float) toMatchingreference / (float) (toMatchingreference+totalCoverage);
		}
	}
	

	public NumberFormat getUserFormat() {
		return USER_FORMAT;
	}



}
