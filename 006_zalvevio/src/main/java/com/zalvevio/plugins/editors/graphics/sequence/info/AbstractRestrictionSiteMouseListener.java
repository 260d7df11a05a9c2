/*
 * Mouse listener that turns hover, click, double-click and popup gestures on restriction-site hits
 * into RestrictionSite events or sequence selection changes. Subclasses do the geometry: they find
 * a direct hit, the closest hits, and decide whether a point is in bounds or on the sequence. This
 * class builds RestrictionSite objects from those hits and hands them to the
 * RestrictionSiteListener or to the editor. A plain single left press is consumed and kept in
 * consumedEvent, and is reposted to the scroll pane's parent listener only if a drag follows. Most
 * actions also require the editor to name this listener as highlight source.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.event.MouseInputAdapter;

abstract class AbstractRestrictionSiteMouseListener extends MouseInputAdapter {

    protected final Sequence sequence;
    private final GraphicsEditor editor;
    private final RestrictionSiteListener siteListener;
    private final boolean enableSelection;
    /**
     * A plain single left press that this listener consumed. It is kept so that mouseDragged can
     * repost it once, and it is reset on the next press or after reposting.
     */
    private MouseEvent consumedEvent = null;

    protected AbstractRestrictionSiteMouseListener(Sequence sequence, GraphicsEditor editor, RestrictionSiteListener siteListener, boolean enableSelection) {
        this.sequence = sequence;
        this.editor = editor;
        this.siteListener = siteListener;
        this.enableSelection = enableSelection;
    }

    protected abstract RestrictionSiteNodeTools.HitInfo getDirectHit(MouseEvent e);

    protected abstract RestrictionSiteNodeTools.ClosestHits getClosestHits(MouseEvent e);

    protected abstract boolean isWithinBounds(MouseEvent e);

    protected abstract boolean isOnSequence(MouseEvent e);

    @Override
    public void mouseMoved(MouseEvent e) {
        // Hovering over a hit reports siteEntered and consumes the event. Any move off a hit
        // reports siteExited, even if no site was entered before.
        if (!isWithinBounds(e)) {
            return;
        }
        RestrictionSiteNodeTools.HitInfo hit = getDirectHit(e);
        if (hit != null) {
            siteListener.siteEntered(this, createSite(hit), e);
            e.consume();
        } else {
            siteListener.siteExited(this);
        }
    }

    private RestrictionSite createSite(RestrictionSiteNodeTools.HitInfo hit) {
        return new RestrictionSite(hit.cutter, hit.hit, sequence);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        siteListener.siteExited(this);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Presses are handled only in bounds, while the editor reports this listener as highlight
        // source and is in the default mouse mode.
        if (!isWithinBounds(e) || !editor.isHighlightSource(siteListener) || editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE) {
            return;
        }
        if (e.isPopupTrigger()) {
            RestrictionSiteNodeTools.HitInfo hit = getDirectHit(e);
            if (hit != null) {
                siteListener.sitePopup(createSite(hit), e);
                e.consume();
                return;
            }
        }
        if (e == consumedEvent) { // Already handled. Avoid infinite recursion due to reposting of the event at mouseDragged() below
            return;
        }
        // Drops a press left over from an earlier gesture before deciding whether to hold back
        // this one.
        consumedEvent = null;
        // Only an unshifted single left press is held back. Shift presses and multi-clicks stay
        // unconsumed, so other listeners still receive them.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1 && !e.isShiftDown()) {
            consumedEvent = e;
            e.consume();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (isWithinBounds(e) && editor.isHighlightSource(siteListener)) {
            // A drag ends any hover, so the site highlight is cleared before the drag goes on.
            siteListener.siteExited(this);
            if (consumedEvent != null) {
                // Force creation of a region drag between the mouse-pressed point and the current point.
                editor.getScrollPane().getParentListener().mousePressed(consumedEvent);
                // Cleared so that the held press is reposted only once per drag.
                consumedEvent = null;
            }
            super.mouseDragged(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!isWithinBounds(e) || !editor.isHighlightSource(siteListener) || editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE) {
            return;
        }
        // Swing platforms differ on whether the popup trigger comes with the press or the release,
        // so both handlers check for it.
        if (e.isPopupTrigger()) {
            RestrictionSiteNodeTools.HitInfo hit = getDirectHit(e);
            if (hit != null) {
                hitPopup(hit, e);
                e.consume();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!isWithinBounds(e) || (e.getButton() != MouseEvent.BUTTON1)) {
            return;
        }
        // Clicks count only in select mode or the default mode. Other modes leave the event for
        // other listeners.
        if (editor.getMouseMode() != MouseMode.SELECT_MODE && editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE) {
            return;
        }
        if (editor.isHighlightSource(siteListener)) {
            RestrictionSiteNodeTools.HitInfo hit = getDirectHit(e);
            if (hit != null) {
                hitClicked(hit, e);
                e.consume();
            }
        } else if (e.getClickCount() == 2 && isOnSequence(e)) { // Double-click selects the region between the closest hits
            RestrictionSiteNodeTools.ClosestHits left = getClosestHits(e);
            // A null region from this lookup leaves the selection unchanged, because selectRegion
            // returns early.
            Region region = RestrictionSiteNodeTools.getRegionBetweenClosestHits(sequence, false, left);
            selectRegion(region, e);
            e.consume();
        }
    }


    /**
     * A plain click replaces the selection. A Ctrl/Cmd click toggles it: if every interval of
     * region lies inside the old selection, region is subtracted, otherwise it is added. For
     * example, with a selection of 10..50, a region of 20..30 is removed, while a region of 40..60
     * is added.
     */
    private void selectRegion(Region region, MouseEvent e) {
        if (region == null) {
            return;
        }
        if (!Platform.isControlOrCommandDown(e)) { // Normal click - set new selection
            sequence.getSelection().setRegion(region);
            return;
        }
        // CMD/CTRL click - add to selection
        Region oldRegion = sequence.getSelection().getRegion();
        if (oldRegion == null) {
            sequence.getSelection().setRegion(region);
            return;
        }
        // A region with no intervals leaves all true, so it takes the removal branch.
        boolean all = true;
        for (Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
            Interval interval = it.next();
            if (!oldRegion.contains(interval)) {
                all = false;
                break;
            }
        }
        if (all) { // All region contained - remove it from selection
            sequence.getSelection().setRegion(oldRegion.getDifference(region));
        } else { // Add to selection
            sequence.getSelection().addRegion(region);
        }
    }

    /**
     * Rechecks the highlight source and the mouse mode because the method is public and can be
     * called from outside mouseClicked. A single click hands the site to the editor's selection
     * only when enableSelection is set; otherwise it does nothing. A double click selects the
     * hit's region through selectRegion, so Ctrl/Cmd toggling applies.
     */
    public void hitClicked(RestrictionSiteNodeTools.HitInfo hit, MouseEvent e) {
        if (editor.isHighlightSource(siteListener) && editor.getMouseMode() == MouseMode.PLATFORM_DEFAULT_MODE) {
            if (enableSelection && e.getClickCount() == 1) {
                editor.updateSelection(createSite(hit), e); // Select this hit as restriction site, regardless of current selection.
            } else if (e.getClickCount() == 2) {
                selectRegion(RestrictionSiteNodeTools.getHitRegion(sequence, false, hit), e);
            }
        }
    }

    /**
     * Opens the site popup only under the same highlight-source and default-mode conditions as the
     * press and release handlers.
     */
    public void hitPopup(RestrictionSiteNodeTools.HitInfo hitInfo, MouseEvent e) {
        if (editor.isHighlightSource(siteListener) && editor.getMouseMode() == MouseMode.PLATFORM_DEFAULT_MODE) {
            siteListener.sitePopup(createSite(hitInfo), e);
        }
    }
}
