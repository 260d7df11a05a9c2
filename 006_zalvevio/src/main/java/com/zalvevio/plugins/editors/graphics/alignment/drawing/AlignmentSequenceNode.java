/*
 * Draws one row of an alignment, passing a part at that row number and position 0 to the shared
 * sequence-node drawing code. It supplies a selection info provider bound to the same row, built
 * from the root node's alignment.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequenceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.features.AlignmentSelectionFeatureProvider;

class AlignmentSequenceNode extends AbstractSequenceNode{
	
	/**
	 * The row index in the alignment; it is fixed when the node is built.
	 */
	private final int sequenceNumber;
	
	AlignmentSequenceNode(PositionProvider letterPositionProvider,
						  PositionProvider linePositionProvider,
						  LinearSequenceTypeCanvasRendererContext canvasRendererContext,
						  AlignmentRootNode rootNode,
						  int sequenceNumber,
						  ChildSizeTracker childSizeTracker,
						  SequentialCanvasRendererFactory canvasRendererFactory) {
		super(letterPositionProvider,
			  linePositionProvider,
			  canvasRendererContext, 
			  rootNode, 
			  SequencePart.valueOf(sequenceNumber, 0),
			  childSizeTracker,
			  canvasRendererFactory
		);
		this.sequenceNumber = sequenceNumber;
	}

	
	@Override
	@SuppressWarnings("synthetic-access")
	protected FeatureInfoProvider getSelectionInfoProvider(AbstractSequentialEditorRootNode rootNode) {
		// The cast requires the root node to be an AlignmentRootNode, whose alignment and this
		// node's row feed the provider.
		return new AlignmentSelectionFeatureProvider(((AlignmentRootNode)rootNode).getAlignment(), sequenceNumber);
	}
	
}
