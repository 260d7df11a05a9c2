/*
 * Drawing surface for band tracks. The presentation model sets the band height, then calls
 * drawBand for each visible band. BandShape picks a rectangle or a pointed end.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.band;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

import java.awt.Color;
import java.awt.Font;

public interface BandTrackSessionRenderer extends TrackSessionRenderer<BandTrackSessionRenderer> {

    enum BandShape {

        SQUARE, LEFT_TRIANGLE, RIGHT_TRIANGLE
    }

    /**
     * Sets the vertical extent that later drawBand calls fill.
     */
    void setBandHeight(double height);

    /**
     * Draws a band
     *
     * @param startPos Start position
     * @param endPos   End position
     */
    void drawBand(BandShape shape, int startPos, int endPos, String name, Font font, Color fg, Color bg);

}
