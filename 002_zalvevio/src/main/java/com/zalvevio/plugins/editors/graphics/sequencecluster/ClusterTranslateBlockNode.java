/*
 * Translation frames node for a sequence cluster. The base class drives frame creation, and this
 * subclass only decides which node draws a frame. Every constructor argument is passed unchanged
 * to the base class.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.AbstractTranslationFramesNode;

public class ClusterTranslateBlockNode extends AbstractTranslationFramesNode
{

	public ClusterTranslateBlockNode(PositionProvider letterPositionProvider,
			 PositionProvider linePositionProvider,
			 SequenceTypeEditor editor,
			 MultiIndexer multiIndexer,
			 SequencePart clusterPart,
			 AbstractTranslateInfoProvider abstractTranslationFramesInfoProvider)
	{
		super(letterPositionProvider, linePositionProvider, editor, multiIndexer, clusterPart, abstractTranslationFramesInfoProvider);
	}

	
	@Override
	protected SequentialChildNode createFrameNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeEditor editor, MultiIndexer multiIndexer, SequencePart partOfInterest, AbstractTranslateInfoProvider abstractTranslationFramesInfoProvider, int frame, boolean top)
	{
		// Each frame node the base class requests becomes a SequenceClusterColorProvider for the
		// given frame number and top flag. It shares the block's position providers, the
		// multi-indexer and the part being translated.
		return new SequenceClusterColorProvider(letterPositionProvider, linePositionProvider, editor, multiIndexer, partOfInterest, abstractTranslationFramesInfoProvider, frame, top);
	}
}
