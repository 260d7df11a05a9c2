/*
 * Supplies, for each alignment position in a sequence cluster editor, the fraction of matches that
 * are spliced, on a fixed 0 to 1 scale shown as a whole percentage. getValue reads the cluster and
 * its global alignment through the editor model that createClone binds, and the public constructor
 * leaves that model unset.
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
 * The model of a percentage-of-spliced-matches info provider
 */
public class SplicedMatchInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel {

    /**
     * The percent pattern multiplies by 100 and keeps no decimals, so 0.25 shows as 25% and 0.256
     * as 26%.
     */
    private static final NumberFormat USER_FORMAT = new DecimalFormat("0%");

    /**
     * Set only by the private constructor, which createClone calls; instances from the public
     * constructor hold null here.
     */
    private SequenceClusterEditorModel editorModel;

    public SplicedMatchInfoProviderModel() {
        super(InfoProviderColorGradients.InfoProviderGradientType.PERCENTAGE);
    }

    // used when clone:
    private SplicedMatchInfoProviderModel(SequenceClusterEditorModel editorModel) {
        this();
        this.editorModel = editorModel;
    }

    public String getName() {
        return "Spliced matches";
    }

    public String getId() {
        return "SplicedInfoProvider";
    }

    /**
     * Returns null for any editor model that is not a SequenceClusterEditorModel, because getValue
     * needs a cluster and its global alignment.
     */
    public SplicedMatchInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        // Can only handle SequenceClusterEditorModels:
        if (!(editorModel instanceof SequenceClusterEditorModel)) {
            return null;
        }
        return new SplicedMatchInfoProviderModel((SequenceClusterEditorModel) editorModel);
    }

    /**
     * Fixed at 1 because getValue returns a ratio of a count to a count that is never smaller in
     * these terms.
     */
    public float getMaximumLimit(MultiIndexer indexer) {
        return 1F;
    }

    public float getMinimumLimit(MultiIndexer indexer) {
        return 0F;
    }

    public float getValue(MultiIndexer indexer, int projectedPos, int representedInterval) {
        // Both counters are read at the same projected position, so the ratio compares like with
        // like.
        int noSpliced = Counter.SPLICED_COVERAGE.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), projectedPos);
        int totalMatches = Counter.COVERAGE_INCLUDING_ENDS.getValue(editorModel.getCluster(), editorModel.getGlobalAlignment(), projectedPos);
        // With 3 spliced of 12 total this gives 0.25; a position with no coverage returns 0
        // instead of 0/0, which would be NaN in float division.
        return totalMatches == 0 ? 0F : ((float) noSpliced) / totalMatches;
    }

    public NumberFormat getUserFormat() {
        return USER_FORMAT;
    }
}
