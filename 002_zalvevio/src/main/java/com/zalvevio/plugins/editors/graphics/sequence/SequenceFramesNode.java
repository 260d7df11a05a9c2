/*
 * Translation-frame stack for a single sequence: each frame becomes a
 * SingleSequenceTranslationLayer over the sequence that contigProvider returns for readId's
 * locator.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

public class SequenceFramesNode extends AbstractTranslationFramesNode {

	public SequenceFramesNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider) {
		super(dimensionInfo, cpp, ste, contigProvider, readId, translateInfoProvider);

	}

	@Override
	protected SequentialChildNode createFrameNode(PositionProvider dimensionInfo, PositionProvider cpp, SequenceTypeEditor ste, MultiIndexer contigProvider, SequencePart readId, AbstractTranslateInfoProvider translateInfoProvider, int frame, boolean forward) {
		// Runs from the superclass constructor before this class's constructor body, so any field
		// added here would still be unset; the sequence is looked up again for every frame.
		return new SingleSequenceTranslationLayer(dimensionInfo, cpp, ste, contigProvider.getSequence(readId.locator()), translateInfoProvider, frame, forward);
	}

}
