/*
 * Plots, at each position, the count from Counter.NON_PERFECT_MATCH_COVERAGE divided by
 * Counter.COVERAGE_INCLUDING_ENDS, on a fixed 0 to 1 scale shown as a percentage. The public
 * constructor builds a prototype with a null editor model, and createClone binds a new instance to
 * a SequenceClusterEditorModel. getValue reads the cluster and alignment from that model, so it
 * needs a bound instance.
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
 * Displays the Non Perfect Matches in the alignment.
 */
public class NonPerfectMatchInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
	private final static NumberFormat USER_FORMAT = new DecimalFormat("0%");
	private SequenceClusterEditorModel editorModel; //we allow displaying this info provider without an editor created. It stays null then.
	
	public NonPerfectMatchInfoProviderModel() {
		//only invoked as a prototype, without an editor having been created yet.
		super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
	}
	
	private NonPerfectMatchInfoProviderModel(SequenceClusterEditorModel editorModel) {
		this();
		this.editorModel=editorModel;
	}
	
	public String getName() {
		return "Non-perfect matches";
	}
	
	public String getId() {
		return "MismatchedInfoProvider";
	}

	/**
	 * Returns null for editor models that are not SequenceClusterEditorModel, so those editors get
	 * no instance of this provider.
	 */
	public NonPerfectMatchInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		if(!(editorModel instanceof SequenceClusterEditorModel)) {
			return null;
		}
        return new NonPerfectMatchInfoProviderModel((SequenceClusterEditorModel)editorModel);
	}

	public float getMaximumLimit(MultiIndexer indexer) {
		return 1.0f;
	}

	public float getMinimumLimit(MultiIndexer indexer) {
		return 0.0f;
	}

	/**
	 * The indexer is not used; a prototype would fail here on its null editor model. Example: 5
	 * non-perfect reads over a coverage of 20 give 0.25, shown as "25%".
	 */
	public float getValue(MultiIndexer indexer, int position, int representedInterval) {
		
		int toMatchingreference = Counter.NON_PERFECT_MATCH_COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		int totalCoverage = Counter.COVERAGE_INCLUDING_ENDS.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), position);
		
		// Zero coverage returns 0 rather than the NaN a 0/0 float division would give.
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
