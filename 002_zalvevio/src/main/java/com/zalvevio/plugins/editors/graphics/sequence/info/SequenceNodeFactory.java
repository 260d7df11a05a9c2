package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

/**
 * Interface for factories for SequentialChildNodes to be displayed in
 * a linear sequence type editor
 */
public interface SequenceNodeFactory {

    /**
     * Creates a new SequentialChildNode.
     */
    public SequentialChildNode createNode(
                PositionProvider startPos,
                PositionProvider stopPos,
                AbstractLinearSequenceTypeEditor ed,
                MultiIndexer indexer);

    /**
     * Describes a new SequentialChildNode.
     */
    public String describe(
                PositionProvider startPos,
                PositionProvider stopPos,
                AbstractLinearSequenceTypeEditor ed,
                MultiIndexer indexer);
}
