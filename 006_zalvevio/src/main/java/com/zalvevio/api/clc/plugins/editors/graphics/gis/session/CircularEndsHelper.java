package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * A helper that draws the circular start and end positions if needed.
 */
public class CircularEndsHelper {

    /**
     * Helper method that renders the circular start/end positions if appropriate.
     *
     * @param renderer the renderer to work on.
     * @param session the underlying session for this renderer
     * @param start the start of the data painted
     * @param end the end of the data painted
     */
    public static void renderCircularEnds(final CircularEndTrackSessionRenderer renderer, final TrackSession<?> session, final int start, final int end) {
        // Without a tracklet or chromosome there is nothing to mark, and nothing is drawn.
        final Tracklet<?> tracklet = session.getTracklet();
        if (tracklet == null) {
            return;
        }
        final Chromosome chromosome = tracklet.getChromosome();
        if (chromosome == null) {
            return;
        }
        if (chromosome.isCircular()) {
            // Markers appear only when the painted range touches the sequence ends: start 0 and
            // end equal to the session length.
            if (start == 0) {
                renderer.drawCircularStartPosition(start);
            }
            if (end == session.getLength()) {
                renderer.drawCircularEndPosition(end);
            }
        }
    }

    private final static Stroke STROKE = new BasicStroke(.5f);
    /**
     * The chevron geometry is scaled by this factor. Tips sit at 5 * 0.53125 = 2.65625 and 8 *
     * 0.53125 = 4.25 units out, with arms at y = ±4.
     */
    private final static float FACTOR = 0.53125f;
    /**
     * This path is shared and reset on every call, so an instance builds one marker at a time.
     */
    private final GeneralPath gp = new GeneralPath();

    /**
     * Draw the start position.
     *
     * @param g2d the Graphics2D to draw with.
     * @param currentOffset the current offset (into the current canvas).
     */
    public void drawStartPosition(final Graphics2D g2d, final double currentOffset) {
        gp.reset();
        // These are two chevrons pointing left of the origin, shifted by the offset in the
        // opposite direction to drawEndPosition.
        gp.moveTo(-FACTOR - (float)currentOffset, 4);
        gp.lineTo(-5f * FACTOR - (float)currentOffset, 0);
        gp.lineTo(-FACTOR - (float)currentOffset, -4);
        gp.moveTo(-4f * FACTOR - (float)currentOffset, 4);
        gp.lineTo(-8f * FACTOR - (float)currentOffset, 0);
        gp.lineTo(-4f * FACTOR - (float)currentOffset, -4);
        g2d.setStroke(STROKE);
        // Anti-aliasing is switched on only for this marker, and the caller's hints are restored
        // afterwards.
        final RenderingHints renderingHints = g2d.getRenderingHints();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.draw(gp);
        g2d.setRenderingHints(renderingHints);
    }

    /**
     * Draw the end position.
     *
     * @param g2d the Graphics2D to draw with.
     * @param currentOffset the current offset (into the current canvas).
     */
    public void drawEndPosition(final Graphics2D g2d, final double currentOffset) {
        gp.reset();
        // This is the mirror image of the start marker, pointing right. The stroke is left set on
        // the graphics.
        gp.moveTo(FACTOR + (float)currentOffset, 4);
        gp.lineTo(5f * FACTOR + (float)currentOffset, 0);
        gp.lineTo(FACTOR + (float)currentOffset, -4);
        gp.moveTo(4f * FACTOR + (float)currentOffset, 4);
        gp.lineTo(8f * FACTOR + (float)currentOffset, 0);
        gp.lineTo(4f * FACTOR + (float)currentOffset, -4);
        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }

}
