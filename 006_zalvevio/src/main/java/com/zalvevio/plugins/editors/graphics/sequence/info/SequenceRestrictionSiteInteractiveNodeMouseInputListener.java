/*
 * Mouse listener for a restriction-site node that turns a mouse x position into the nearest
 * restriction hits through RestrictionSiteNodeTools, using the node's model, current position
 * provider and horizontal scale. Direct hits are searched with tolerance 5 and closest-hit queries
 * with tolerance 2. Both searches pass through the same bounds test, which also serves as the
 * on-sequence test. drawingInfo is optional, and until setDrawingInfo is called only the x
 * coordinate is checked.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.event.MouseEvent;

public class SequenceRestrictionSiteInteractiveNodeMouseInputListener extends AbstractRestrictionSiteMouseListener implements RestrictionSiteMouseInputListener {

    private final RestrictionSiteNode node;
    private DrawingInfo drawingInfo;

    public SequenceRestrictionSiteInteractiveNodeMouseInputListener(RestrictionSiteNode node, SequenceTypeEditor editor, Sequence sequence, RestrictionSiteListener siteListener, boolean enableSelection) {
        super(sequence, editor, siteListener, enableSelection);
        this.node = node;
    }

    @Override
    public void setDrawingInfo(DrawingInfo drawingInfo) {
        this.drawingInfo = drawingInfo;
    }

    @Override
    protected RestrictionSiteNodeTools.HitInfo getDirectHit(MouseEvent e) {
        return getClosestHits(e, 5).directHit;
    }

    @Override
    protected RestrictionSiteNodeTools.ClosestHits getClosestHits(MouseEvent e) {
        return getClosestHits(e, 2);
    }

    private RestrictionSiteNodeTools.ClosestHits getClosestHits(MouseEvent e, double tolerance) {
        // Every event handled here must be a ClcMouseEvent or the cast throws; that type supplies
        // the double-precision coordinates used below.
        ClcMouseEvent event = (ClcMouseEvent) e;
        double x = event.getDoubleX();
        if (!isWithinBounds(e)) {
            // Do not provide closest hits if outside the range
            return new RestrictionSiteNodeTools.ClosestHits(null, false, null, null, false);
        }
        //Convert mouse down location to position in sequence coordinates
        return RestrictionSiteNodeTools.getClosestHits(sequence, false, node.getInfoProviderModel(), node.getCurrentPositionProvider(), node.getScaleX(), x, tolerance);
    }

    protected boolean isWithinBounds(MouseEvent e) {
        ClcMouseEvent ev = (ClcMouseEvent) e;
        // For example x = -1 is always rejected, while x = 10 passes whenever drawingInfo is null
        // or accepts the y coordinate.
        return 0 <= ev.getDoubleX() && (drawingInfo == null || drawingInfo.isWithinDrawing(ev.getDoubleY()));
    }

    @Override
    protected boolean isOnSequence(MouseEvent e){
        return isWithinBounds(e);
    }
}
