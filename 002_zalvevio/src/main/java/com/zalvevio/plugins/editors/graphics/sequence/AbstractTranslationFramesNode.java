/*
 * Builds a vertical stack of child nodes, one per translation frame, for the range that getFrames
 * reports as n1 inclusive to n2 exclusive, and attaches a name label to each. Subclasses choose
 * the node type through createFrameNode. The stack's vertical bounds and the smallest label text
 * offset are computed once in the constructor.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.ColumnBoundNode;
import com.zalvevio.plugins.editors.graphics.alignment.NameLabelNode;

public abstract class AbstractTranslationFramesNode extends SequentialChildNode implements ColumnBoundNode {

	private double minLabelOffset;

	public AbstractTranslationFramesNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider) {
		super(dimensionInfo, cpp);

		DoubleInt frames = translateInfoProvider.getFrames();
		int start = frames.n1;

		// Needs n2 greater than n1; with no frames the array is empty and reading frameNodes[0]
		// below throws.
		SequentialChildNode[] frameNodes = new SequentialChildNode[frames.n2 - start];

		minLabelOffset = 0d;

		double currentTop = 0;
		for (int idx = 0; idx < frameNodes.length; idx++) {
			// Provider arrays are indexed from start, so n1 = 1 and n2 = 4 reads entries 1, 2 and
			// 3; createFrameNode runs while this constructor is still executing.
			frameNodes[idx] = createFrameNode(dimensionInfo, cpp, ste, contigProvider, readId, translateInfoProvider, translateInfoProvider.getFrameValues()[idx + start], translateInfoProvider.getStrandValues()[idx + start]);

			// Each frame sits directly below the previous one: heights 10 and 12 put the first
			// three tops at 0, 10 and 22.
			frameNodes[idx].setOffset(0d, currentTop);
			double frameHeight = frameNodes[idx].getMaxY() - frameNodes[idx].getMinY();
			currentTop += frameHeight;
			addChild(frameNodes[idx]);

			NameLabelNode labelNode = new NameLabelNode(ste, null, "Translation " + translateInfoProvider.getFrameNames()[idx + start], null);
			frameNodes[idx].addChild(labelNode);

			// minLabelOffset starts at 0, so only negative label text offsets lower it.
			if (labelNode.getTextOffsetX() < minLabelOffset) {
				minLabelOffset = labelNode.getTextOffsetX();
			}
		}

		setMinY(frameNodes[0].getMinY());

		SequentialChildNode lastNode = frameNodes[frameNodes.length - 1];
		setMaxY(lastNode.getMaxY() + lastNode.getFullOffsetY());
	}

	protected abstract SequentialChildNode createFrameNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider, int frame, boolean forward);

	@Override
	public double getMinLabelOffset() {
		return minLabelOffset;
	}

}
