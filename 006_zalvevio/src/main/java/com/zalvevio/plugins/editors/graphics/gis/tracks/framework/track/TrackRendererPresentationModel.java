/*
 * Model that a track renderer delegates to. It holds the current track session and lays the
 * renderer out at a given scale. It draws a range from start to end on a drawing layer, handles
 * click, move, enter and exit mouse events for that renderer, and supplies the frame and
 * background colors.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

import java.awt.Color;

public interface TrackRendererPresentationModel extends Cleanupable {

	public TrackSession<?> getCurrentSession();

	public void layout(TrackRenderer renderer, double scale);

	public DrawingResult render(TrackRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end);

	public void handleMouseClicked(TrackRenderer renderer, ClcMouseEvent event);

	public void handleMouseMoved(TrackRenderer renderer, ClcMouseEvent event);

	public void handleMouseEntered(TrackRenderer renderer, ClcMouseEvent event);

	public void handleMouseExited(TrackRenderer renderer, ClcMouseEvent event);

	public Color getFrameColor();

	public void setBackgroundColor(Color backgroundColor);

	public Color getBackgroundColor();

}
