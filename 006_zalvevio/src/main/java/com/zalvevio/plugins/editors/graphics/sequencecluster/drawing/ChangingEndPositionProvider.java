/*
 * Behaves as DefaultPositionProvider except that each call to getEndPosition passes the inherited
 * end position through an insertion position provider and keeps its direction, so the end can
 * differ between calls while the start is inherited unchanged.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * Converts a standard position provider into a changing end position
 * provider by passing the end position through an insertion position
 * provider.
 */
public class ChangingEndPositionProvider extends DefaultPositionProvider
{
    /**
     * Consulted on every getEndPosition call; its answer is never cached here.
     */
    private final InsertionPositionProvider insPoser;

    public ChangingEndPositionProvider(RenderPosition startPosition,
                                       RenderPosition endPosition,
                                       SpacingMode spacingMode,
                                       double scale,
                                       InsertionPositionProvider insPoser)
    {
        super(startPosition, endPosition, spacingMode, scale);
        this.insPoser = insPoser;
    }

    @Override
    public RenderPosition getEndPosition()
    {
        RenderPosition endPosition = super.getEndPosition();
        // A new RenderPosition is built on each call: only the position number is mapped, and the
        // direction is copied from the inherited end.
        return new RenderPosition(this.insPoser.getInsertionPosition(endPosition.position),
                                  endPosition.direction);
    }
}
