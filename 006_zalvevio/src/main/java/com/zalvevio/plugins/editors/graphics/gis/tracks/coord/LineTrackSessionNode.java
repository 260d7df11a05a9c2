/*
 * Draws a flat horizontal line for a track session at y = 0 and acts as the renderer that the
 * presentation model calls. setHeight centres the vertical range on zero so that y = 0 is the
 * middle of the track. drawLine maps sequence positions to canvas x with pos2Canvas and strokes
 * the result on the inherited g2d. Circular start and end markers are handed to a
 * CircularEndsHelper.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndsHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.geom.Line2D;

/**
 * Node supporting drawing a horizontal line across the view
 *
 */
public class LineTrackSessionNode extends AbstractTrackSessionNode<LineTrackSessionRenderer>
        implements LineTrackSessionRenderer {

    /**
     * Reused for every drawLine call instead of being allocated per segment, so it holds only the
     * last segment drawn.
     */
    private final Line2D line = new Line2D.Double();

    /**
     * Constructor.
     *
     * @param model  Presentation model.
     * @param config Configuration for the renderer.
     */
    public LineTrackSessionNode(LineTrackSessionPresentationModel model, RendererConfiguration config) {
        super(model, config);
    }

    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    public void setHeight(double height) {
        // A height of 10 gives a y range of -5 to 5, which puts the line drawn at y = 0 in the
        // vertical centre.
        setMinY(-height / 2);
        setMaxY(height / 2);
    }

    @Override
    public void drawLine(int start, int end) {
        // The start is mapped with the forward direction and the end with the backward direction,
        // so the segment spans from the start position's edge to the end position's edge.
        line.setLine(pos2Canvas(start, RenderPosition.DIRECTION_FORWARD), 0.0d,
                pos2Canvas(end, RenderPosition.DIRECTION_BACKWARD), 0.0d);

        g2d.draw(line);
    }

    CircularEndsHelper ends = new CircularEndsHelper();
    @Override
    public void drawCircularStartPosition(int position) {
	ends.drawStartPosition(g2d, pos2Canvas(position, RenderPosition.DIRECTION_FORWARD));
    }

    @Override
    public void drawCircularEndPosition(int position) {
	ends.drawEndPosition(g2d, pos2Canvas(position, RenderPosition.DIRECTION_BACKWARD));
    }
}
