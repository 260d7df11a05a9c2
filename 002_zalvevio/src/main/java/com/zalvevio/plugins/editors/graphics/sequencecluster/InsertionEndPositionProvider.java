/*
 * A position provider that remaps its end position through an InsertionPositionProvider. Every
 * other behaviour is inherited from DefaultPositionProvider.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

public class InsertionEndPositionProvider extends DefaultPositionProvider {
    private final InsertionPositionProvider insertionProvider;

    /**
     * The arguments reach the superclass in the order they are given here, end before start.
     */
    public InsertionEndPositionProvider(RenderPosition end, RenderPosition start, SpacingMode mode, double zoomLevel,
            InsertionPositionProvider ip) {
        super(end, start, mode, zoomLevel);
        insertionProvider = ip;
    }

    @Override
    public RenderPosition getEndPosition() {
        final RenderPosition unsortedPos = super.getEndPosition();
        // Only the numeric position is translated. The direction of the inherited end is kept, and
        // a new RenderPosition is built on each call.
        final int sortedPos = insertionProvider.getInsertionPosition(unsortedPos.position);
        return new RenderPosition(sortedPos, unsortedPos.direction);
    }
}
