package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * Interface to transform position to canvas co-ordinates
 */
public interface PositionToCanvasTranslator {

    /**
     * Exposes the providers behind this translator, so callers can work with the same positions
     * that pos2Canvas draws.
     */
    PositionProvider getPositionProvider();

    InsertionPositionProvider getInsertionPositionProvider();

    /**
     * Gets a screen x-coordinate for a reference position
     *
     * @param refPos ref position
     * @param direction The direction of the position
     * @return A screen x-coordinate for the reference position on the track
     */
    double pos2Canvas(int refPos, RenderPosition.RenderPositionDirection direction);

}
