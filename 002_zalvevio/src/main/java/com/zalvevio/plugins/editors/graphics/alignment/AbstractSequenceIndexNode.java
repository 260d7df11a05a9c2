/*
 * Defines the base for a child node that draws one part of an indexed sequence and lays itself out
 * at the current scaling. Subclasses supply that part, the index under a given mouse position and
 * a resolution value.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;

public abstract class AbstractSequenceIndexNode extends SequentialChildNode implements ScalingSensitiveLayouter {
    public AbstractSequenceIndexNode( PositionProvider xPositionProvider, PositionProvider yPositionProvider ) {
        super( xPositionProvider, yPositionProvider );
    }

    public abstract SequencePart getSequencePart();

    public abstract int indexAt( double mouseX, double mouseY );

    public abstract double getResolution();
}
