/*
 * Presentation logic behind SingleTrackChromosomeNode. layout and render get the node back as a
 * SingleTrackChromosomeRenderer so they can call into it; getHeightModel feeds the resize handle,
 * and getTrack supplies the track for drag and drop.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public interface SingleTrackChromosomeRendererPresentationModel extends Cleanupable {
    public void layout(SingleTrackChromosomeRenderer renderer, double scaleX);
    public DrawingResult render(SingleTrackChromosomeRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end);
    public HeightModel getHeightModel();
    public Track<?> getTrack();
}
