/*
 * Callbacks that the presentation model invokes on its node: relayout, swap in a track renderer,
 * and paint the track background.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;

import java.awt.Color;

public interface SingleTrackChromosomeRenderer {
    public void doLayout();
    public void updateTrackRenderer(TrackRenderer trackRenderer);
    public void drawBackground(Color backgroundColor);
}
