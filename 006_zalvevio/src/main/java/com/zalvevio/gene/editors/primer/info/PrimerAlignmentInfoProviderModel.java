/*
 * Describes the alignment track named "Primer". It supplies the track's name and id and builds a
 * PrimerAlignmentNode to draw each sequence row. For any position it reports a plot value of 0.5
 * within fixed limits of 0 and 1. The gradient type goes to the base class and is also kept, so
 * that createClone can build a copy with the same gradient.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.gene.editors.primer.drawing.PrimerAlignmentNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentGraphNodeProviderModel;

public class PrimerAlignmentInfoProviderModel extends AbstractAlignmentPlotInfoProviderModel implements AlignmentGraphNodeProviderModel {
    /**
     * Kept so that clones reuse the same gradient type.
     */
    private final InfoProviderColorGradients.InfoProviderGradientType gradientType;

    public PrimerAlignmentInfoProviderModel(InfoProviderColorGradients.InfoProviderGradientType gradientType) {
        super(gradientType);
        this.gradientType = gradientType;
    }

    public String getName() {
        return "Primer";
    }

    public String getId() {
        return "PrimerAlignmentInfoProvider";
    }

    /**
     * The copy depends only on the gradient type, so the editor model argument does not affect it.
     */
    public PrimerAlignmentInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        return new PrimerAlignmentInfoProviderModel(gradientType);
    }

    /**
     * Each call builds a new node from the given position providers, renderer context and indexer.
     */
    public SequentialChildNode getSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer) {
        return new PrimerAlignmentNode(letterPositionProvider, linePositionProvider, canvasRendererContext, indexer);
    }

    /**
     * Returns the track name whatever arguments are given.
     */
    public String getCanvasName(PositionProvider aLetterPositionProvider, PositionProvider aLinePositionProvider, LinearSequenceTypeCanvasRendererContext aCanvasRendererContext, MultiIndexer indexer) {
        return getName();
    }

    /**
     * Returns a constant that ignores the indexer, position and interval, so the plot sits midway
     * between the 0 and 1 limits.
     */
    public float getValue(MultiIndexer indexer, int position, int representedInterval) {
        return 0.5f;
    }

    public float getMinimumLimit(MultiIndexer indexer) {
        return 0.0f;
    }

    public float getMaximumLimit(MultiIndexer indexer) {
        return 1.0f;
    }
}
