/*
 * Plots the coverage at each alignment position, reading the cluster and global alignment straight
 * from the indexer rather than from an editor model. The plot runs from zero to the alignment's
 * maximum coverage, and values are shown to the user as whole numbers. Because no editor state is
 * kept, any instance works without being bound to an editor.
 */
package com.zalvevio.progene.editors.sequencecluster.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CoverageInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {
	/**
	 * The "0" pattern drops the fraction digits, so a coverage of 12.6 is shown as "13".
	 */
	private final static NumberFormat USER_FORMAT = new DecimalFormat("0");
	
	public CoverageInfoProviderModel() {
		super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
	}
	
	public String getName() {
		return "Coverage (classic)";
	}
	
	public String getId() {
		return "CoverageInfoProvider";
	}

	public CoverageInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		// This info provider has no state to copy, so a fresh instance is returned.
        return new CoverageInfoProviderModel();
	}
	
	/**
	 * The indexer must be a ConsensusIndexer, or the cast throws ClassCastException;
	 * representedInterval is ignored, so each position gets its own value.
	 */
	public float getValue(MultiIndexer indexer, int position, int representedInterval) {
		ConsensusIndexer consensusIndexer = (ConsensusIndexer) indexer;
		SequenceCluster cluster = consensusIndexer.getObject();
		GlobalAlignment globalAlignment = consensusIndexer.getGlobalAlignment();
		return Counter.COVERAGE.getValue(cluster, globalAlignment, position);
	}
	
	public float getMinimumLimit(MultiIndexer indexer) {
		return 0f;
	}

	/**
	 * Using the alignment's maximum coverage as the upper bound makes the most-covered position
	 * reach the top of the plot.
	 */
	public float getMaximumLimit(MultiIndexer indexer) {
		ConsensusIndexer consensusIndexer = (ConsensusIndexer) indexer;
		return consensusIndexer.getGlobalAlignment().getMaxCoverage();
	}

	public NumberFormat getUserFormat() {
		return USER_FORMAT;
	}
	
	/**
	 * The graph is hidden until the user turns it on.
	 */
	public boolean showGraphByDefault() {
		return false;
	}
}
