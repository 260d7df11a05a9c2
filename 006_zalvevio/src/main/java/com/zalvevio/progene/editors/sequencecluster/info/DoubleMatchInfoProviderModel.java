/*
 * Plots, at each position, the share of the coverage counted by Counter.MULTI_MATCH_COVERAGE, on a
 * fixed scale from 0 to 1 shown as a percentage. The public constructor builds a prototype whose
 * editor model stays null; createClone gives the working instance bound to a
 * SequenceClusterEditorModel, and getValue reads cluster and alignment only from that model.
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

/**
 * displays DoubleMatches in the alignment
 */
public class DoubleMatchInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
	/**
	 * "0%" multiplies by 100 before formatting, so 0.25 is shown as "25%".
	 */
	private final static NumberFormat USER_FORMAT = new DecimalFormat("0%");
	private SequenceClusterEditorModel editorModel; //we allow displaying this info provider without an editor created. It stays null then.
	
	public DoubleMatchInfoProviderModel() {
		//only invoked as a prototype, without an editor having been created yet.
		super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
	}
	
	private DoubleMatchInfoProviderModel(SequenceClusterEditorModel editorModel) {
		this();
		this.editorModel=editorModel;
	}
	
	public String getName() {
		return "Non-specific matches";
	}
	
	public String getId() {
		return "DoubleMatchInfoProvider";
	}

	/**
	 * Any other kind of editor model gets null instead of a clone.
	 */
	public DoubleMatchInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		if(!(editorModel instanceof SequenceClusterEditorModel)) {
			return null;
		}
        return new DoubleMatchInfoProviderModel((SequenceClusterEditorModel)editorModel);
	}


	public float getMaximumLimit(MultiIndexer indexer) {
		return 1.0f;
	}

	public float getMinimumLimit(MultiIndexer indexer) {
		return 0.0f;
	}

	/**
	 * Requires an instance made by createClone, because the prototype's null editor model would
	 * make this call fail; the indexer is not used. Example: 3 counted reads out of a coverage of
	 * 12 give 0.25.
	 */
	public float getValue(MultiIndexer indexer, int position, int representedInterval) {
		
		int toMatchingreference = Counter.MULTI_MATCH_COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		int totalCoverage = Counter.COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		
		// With no coverage the 0/0 division would give NaN, so zero is returned instead.
		if(totalCoverage==0) {
			return 0.0f;
		} else {
			return (float) toMatchingreference / (float) totalCoverage;
		}
	}
	

	public NumberFormat getUserFormat() {
		return USER_FORMAT;
	}
	
	
	
	
}
