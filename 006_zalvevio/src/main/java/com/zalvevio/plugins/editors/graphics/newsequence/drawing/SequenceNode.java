/*
 * Draws the sequence strip for the single-sequence editor. It differs from its base node only in
 * where selection feature info comes from: the selection of the sequence held by the root node.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceSelectionFeatureProvider;

class SequenceNode extends AbstractSequenceNode {

	SequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, AbstractSequentialEditorRootNode rootNode, SequencePart sequencePart, ChildSizeTracker childSizeTracker, SequentialCanvasRendererFactory canvasRendererFactory) {
		super(letterPositionProvider, linePositionProvider, canvasRendererContext, rootNode, sequencePart, childSizeTracker, canvasRendererFactory);
	}

	@Override
	protected FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode) {
		// The cast requires the root node to be a SequenceRootNode, and any other root type fails
		// here with a ClassCastException. A new provider is built on each call, around the
		// sequence that the root node returns.
		return new SequenceSelectionFeatureProvider(((SequenceRootNode)rootNode).getSequence());
	}
}
