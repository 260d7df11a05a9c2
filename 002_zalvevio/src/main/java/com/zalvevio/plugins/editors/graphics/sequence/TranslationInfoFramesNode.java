/*
 * Translation-frame stack for a sequence inside a multi-sequence index: each frame becomes a
 * MultiSequenceTranslationLayer that gets the whole contigProvider and readId instead of one
 * extracted sequence.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentSequenceTranslateInfoProvider;

public class TranslationInfoFramesNode extends AbstractTranslationFramesNode {

	public TranslationInfoFramesNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider) {
		super(dimensionInfo, cpp, ste, contigProvider, readId, translateInfoProvider);
	}

	@Override
	protected SequentialChildNode createFrameNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider, int frame, boolean forward) {
		// The provider must be an AlignmentSequenceTranslateInfoProvider; any other type makes
		// this cast throw ClassCastException while the superclass constructor is still building
		// the frames.
		return new MultiSequenceTranslationLayer(dimensionInfo, cpp, ste, contigProvider, readId, (AlignmentSequenceTranslateInfoProvider) translateInfoProvider, frame, forward);

	}

}
