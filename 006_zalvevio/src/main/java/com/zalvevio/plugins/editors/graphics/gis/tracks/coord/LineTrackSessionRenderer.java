package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndTrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

/**
 * TrackSessionRenderer interface for a line support. The line is a horizontal
 * line corresponding to the metadata of the renderer node.
 *
 */
public interface LineTrackSessionRenderer extends TrackSessionRenderer<LineTrackSessionRenderer>, CircularEndTrackSessionRenderer {

    /**
     * Set the height of the track.
     *
     * @param height The height.
     */
    void setHeight(double height);

    /**
     * Draw a line, horizontally at the center of the renderer.
     *
     * @param start Start position.
     * @param end   End position.
     */
    void drawLine(int start, int end);
}
