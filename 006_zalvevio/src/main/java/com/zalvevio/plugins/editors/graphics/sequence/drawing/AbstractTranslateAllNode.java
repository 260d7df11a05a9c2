/*
 * Builds a vertical stack of translation rows, one per reading frame in the model's frame range,
 * and reports how far left their name labels reach. For each row the constructor asks the subclass
 * hook for a node and places it below the previous row. It then attaches a "Translation <frame
 * name>" label to that row. This node's vertical extent is taken from the first and last rows.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameSpaceNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

public abstract class AbstractTranslateAllNode extends SequentialChildNode implements NameSpaceNode {
	/**
	 * Leftmost X of any attached name label. It starts at 0, so it is 0 or negative.
	 */
	private double minX;

	public AbstractTranslateAllNode(PositionProvider letterPositionProvider,
									PositionProvider linePositionProvider,
									SequenceTypeCanvasRendererContext canvasRendererContext,
									MultiIndexer multiIndexer,
									SequencePart part,
									AbstractTranslateInfoProviderModel dataProviderModel) {
		super(letterPositionProvider, linePositionProvider);
		DoubleInt frames = dataProviderModel.getFrames();
		int n1 = frames.n1;
		int n2 = frames.n2;
		// The frame range is half-open, so with n1 = 0 and n2 = 3, three rows are built from array
		// entries 0, 1 and 2.
		SequentialChildNode[] nodes = new SequentialChildNode[n2 - n1];
		minX = 0;
		double offset = 0;
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = getNode(letterPositionProvider, linePositionProvider, canvasRendererContext, multiIndexer, part, dataProviderModel, dataProviderModel.getFrameValues()[i + n1], dataProviderModel.getStrandValues()[i + n1]);
			nodes[i].setOffset(0, offset);
			// Each row starts where the stacked heights of the rows above it end, so rows of
			// height 10 get offsets 0, 10 and 20.
			offset += nodes[i].getMaxY() - nodes[i].getMinY();
			addChild(nodes[i]);
			NameNode nameNode = new NameNode(canvasRendererContext, null, "Translation " + dataProviderModel.getFrameNames()[i+n1], null);
			nodes[i].addChild(nameNode);
			if (nameNode.getNameMinX() < minX)
				minX = nameNode.getNameMinX();
		}
		setMinY(nodes[0].getMinY());
		SequentialChildNode lastNode = nodes[nodes.length-1];
		// The bottom edge is the last row's own bottom plus the offset it was stacked at.
		setMaxY(lastNode.getMaxY() + lastNode.getFullOffsetY());
	}

	/**
	 * Hook that builds the row for one frame value and strand flag, both read from the model's
	 * arrays.
	 */
	protected abstract SequentialChildNode getNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer, SequencePart part, AbstractTranslateInfoProviderModel dataProviderModel, int frame, boolean strand);

	@Override
	public double getSpaceMinX() {
		return minX;
	}
}
