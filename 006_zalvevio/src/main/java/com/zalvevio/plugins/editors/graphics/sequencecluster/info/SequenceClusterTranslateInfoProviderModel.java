/*
 * Chooses which translation graph nodes to draw for a sequence in a cluster editor. Only
 * nucleotide sequences get a node: a frame of -2 yields a single node covering all frames, and any
 * other frame yields one node for that frame and strand. Each node is given this model and placed
 * on the canvas named by getCanvasName.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterTranslateAllNode;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterTranslateNode;

public class SequenceClusterTranslateInfoProviderModel extends AbstractTranslateInfoProviderModel {

	@Override
	public String getId() {
		// Fixed identifier shared by every instance, whatever the editor.
		return "SequenceClusterTranslateInfoProvider";
	}

	@Override
	public SequenceClusterTranslateInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
		final SequenceClusterTranslateInfoProviderModel clone = new SequenceClusterTranslateInfoProviderModel();
		// Only the editor's layout model goes into the new instance; this method copies none of
		// this instance's own settings.
		clone.sequenceLayoutModel = editorModel.getLayoutModel();
		return clone;
	}

	@Override
	public SequenceGraphNodeProviderModel.SequenceGraphNodeSpec[] getSequenceGraphNodeSpecs(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, MultiIndexer multiIndexer, SequencePart sequencePart) {
		// Any sequence that is not a NucleotideSequence yields an empty spec array, so no
		// translation row is drawn for it.
		if (!(multiIndexer.getSequence(sequencePart.locator()) instanceof NucleotideSequence)) {
			return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray();
		}
		// frame -2 selects the node showing all frames
		if (getFrame() == -2) {
			return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new SequenceClusterTranslateAllNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, sequencePart, this), getCanvasName());
		}
		// The single-frame node takes the current frame and strand direction as read when the
		// specs are built.
		return SequenceGraphNodeProviderModel.SequenceGraphNodeSpec.createArray(new SequenceClusterTranslateNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, sequencePart, this, getFrame(), isPositiveStrand()), getCanvasName());
	}
}
