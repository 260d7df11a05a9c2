/*
 * Decides when circular-sequence start and end markers are drawn and draws them as pairs of
 * chevrons. The static check calls back into a CircularEndTrackSessionRenderer, while drawing uses
 * one path kept in the instance and reset on each call.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class CircularEndsHelper {
    private final static Stroke STROKE = new BasicStroke(0.5f);
    /**
     * 0.53125; scales the x offsets of the chevron points.
     */
    private final static float FACTOR = 17/32f;
    private final GeneralPath gp = new GeneralPath();
    
    public static void renderCircularEnds(CircularEndTrackSessionRenderer gw, final TrackSession<?> session, int start, int end) {
        final Tracklet tracklet = session.getTracklet();
        // Without a tracklet or chromosome circularity is unknown, so no markers are drawn.
        if (tracklet == null) {
            return;            
        }
        final Chromosome chromosome = tracklet.getChromosome();
        if (chromosome==null) {
            return;
        }
        if (chromosome.isCircular()) {

            // Start marker only when the range begins at 0, end marker only when it reaches the
            // session length; a range covering the whole session gets both.
            if (start==0) {
                gw.drawCircularStartPosition(start);
            }
            if (end ==session.getLength()) {
                gw.drawCircularEndPosition(end);
            }
        }
    }

    public void drawStartPosition(Graphics2D g2d, double offset) {
        gp.reset();
        // Two left-pointing chevrons 8 units tall, left of x=0 shifted by the offset: with offset
        // 0 their tips sit near x=-2.66 and -4.25.
        gp.moveTo(-FACTOR-(float)offset, +4f);
        gp.lineTo(-5*FACTOR-(float)offset, 0f);
        gp.lineTo(-FACTOR-(float)offset, -4f);

        gp.moveTo(-4*FACTOR-(float)offset, +4f);
        gp.lineTo(-8*FACTOR-(float)offset, 0f);
        gp.lineTo(-4*FACTOR-(float)offset, -4f);

        g2d.setStroke(STROKE);
        final RenderingHints rh = g2d.getRenderingHints();
        // Antialiasing is switched on only for this draw; the earlier hints are put back
        // afterwards.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.draw(gp);
        g2d.setRenderingHints(rh);
    }

    public void drawEndPosition(Graphics2D g2d, double offset) {
        
        gp.reset();
        // Mirror of drawStartPosition: right-pointing chevrons shifted by +offset, drawn without
        // changing the antialiasing hint.
        gp.moveTo(FACTOR+(float)offset, +4f);
        gp.lineTo(5*FACTOR+(float)offset, 0f);
        gp.lineTo(FACTOR+(float)offset, -4f);

        gp.moveTo(4*FACTOR+(float)offset, +4f);
        gp.lineTo(8*FACTOR+(float)offset, 0f);
        gp.lineTo(4*FACTOR+(float)offset, -4f);

        g2d.setStroke(STROKE);
        g2d.draw(gp);
    }
}
