/*
 * Maps mouse positions on a circular sequence view to restriction-site hits. The pointer is read
 * as an offset from the circle's centre, and only points within 7.5 units of the ring of radius
 * 100 times the horizontal scale count. The angle of such a point goes to RestrictionSiteNodeTools
 * with a tolerance that shrinks as the scale grows. Direct hits get a wider tolerance than the
 * closest-hit search.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

public class CircularRestrictionSiteInteractiveNodeMouseInputListener extends AbstractRestrictionSiteMouseListener implements MouseInputListener {

    private final CircularRestrictionSiteNode node;

    public CircularRestrictionSiteInteractiveNodeMouseInputListener(CircularRestrictionSiteNode node, SequenceTypeEditor editor, Sequence sequence, RestrictionSiteListener siteListener, boolean enableSelection) {
        super(sequence, editor, siteListener, enableSelection);
        this.node = node;
    }

    protected RestrictionSiteNodeTools.HitInfo getDirectHit(MouseEvent e) {
        // At scale 1 the tolerance is pi/90, two degrees of arc, against pi/120 (1.5 degrees) for
        // getClosestHits; doubling the scale halves both.
        return getClosestHits(e, Math.PI / (node.getScaleX() * 90.0d)).directHit;
    }

    protected RestrictionSiteNodeTools.ClosestHits getClosestHits(MouseEvent e) {
        return getClosestHits(e, Math.PI / (node.getScaleX() * 120.0d));
    }

    private RestrictionSiteNodeTools.ClosestHits getClosestHits(MouseEvent e, double tolerance) {

        ClcMouseEvent event = (ClcMouseEvent)e;

        double xp = event.getDoubleX();
        double yp = event.getDoubleY();
        double r = Math.sqrt(xp * xp + yp * yp);
        // Only react near the circle of radius 100 (scaled) where the sites are drawn
        if (Math.abs(r - node.getScaleX() * 100.0d) > 7.5d) {
            // Off the ring the result carries no hits at all.
            return new RestrictionSiteNodeTools.ClosestHits(null, false, null, null, false);
        }

        // Inverts the placement in CircularRestrictionSiteNode.drawHit, which puts coordinate a at
        // (sin(pi - a), cos(pi - a)) times the radius; a point straight along +y gives atan2 = 0
        // and so coordinate pi.
        double x = Math.PI - Math.atan2(xp, yp);
        return RestrictionSiteNodeTools.getClosestHits(
            sequence, true, node.getInfoProviderModel(), node.getPositionProvider(), 1.0d, x, tolerance);
    }

    /**
     * Every event counts as in bounds; the ring test here and in getClosestHits does the
     * filtering.
     */
    protected boolean isWithinBounds(MouseEvent e) {
        return true;
    }

    protected boolean isOnSequence(MouseEvent e) {
        ClcMouseEvent event = (ClcMouseEvent)e;

        double xp = event.getDoubleX();
        double yp = event.getDoubleY();
        double r = Math.sqrt(xp * xp + yp * yp);
        return Math.abs(r - node.getScaleX() * 100.0d) <= 7.5d;
    }
}
