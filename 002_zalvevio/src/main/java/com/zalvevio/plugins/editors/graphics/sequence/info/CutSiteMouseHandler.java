/*
 * Turns mouse events over a sequence view into cut-site highlighting, context menus and
 * selections. Subclasses supply the hit tests: whether an event applies, which cut lies under it,
 * and which cuts surround it. This class acts on the result through the CutSiteHighlighter host
 * and the GraphicsEditor. A plain left press is held back in pendingPress and consumed; if a drag
 * follows, it is replayed to the scroll pane's parent listener so rubber-band selection still
 * starts. Clicks on a highlighted cut select the site or its pattern span, and a double click
 * between cuts selects the stretch between the nearest cuts.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteUtil.CutCandidate;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteUtil.NearestCuts;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.event.MouseInputAdapter;

abstract class CutSiteMouseHandler extends MouseInputAdapter
{
    private final Sequence sequence;
    private final GraphicsEditor editor;
    private final CutSiteHighlighter host;
    private final boolean singleClickSelects;
    /**
     * Plain single left-button press swallowed by mousePressed and waiting to be replayed if a
     * drag follows; null when none is pending.
     */
    private MouseEvent pendingPress = null;

    protected CutSiteMouseHandler(
        final Sequence sequence, final GraphicsEditor editor,
        final CutSiteHighlighter host,
        final boolean singleClickSelects)
    {
        this.sequence = sequence;
        this.editor = editor;
        this.host = host;
        this.singleClickSelects = singleClickSelects;
    }

    protected abstract boolean isEnabledFor(final MouseEvent event);

    protected abstract boolean isRegionEvent(final MouseEvent event);

    protected abstract CutCandidate findCutAt(final MouseEvent event);

    protected abstract NearestCuts findRegionAt(final MouseEvent event);

    @Override
    public void mouseMoved(final MouseEvent event)
    {
        if (!isEnabledFor(event)) {
            return;
        }

        // Moving over a cut highlights it and consumes the event; moving anywhere else clears the
        // highlight owned by this handler.
        CutCandidate cut = findCutAt(event);
        if (cut != null) {
            host.highlightSite(this, toRestrictionSite(cut), event);
            event.consume();
        } else {
            host.clearHighlight(this);
        }
    }

    private RestrictionSite toRestrictionSite(final CutCandidate cut)
    {
        return new RestrictionSite(cut.cutter, cut.hit, sequence);
    }

    @Override
    public void mouseExited(final MouseEvent event)
    {
        host.clearHighlight(this);
    }

    @Override
    public void mousePressed(final MouseEvent event)
    {
        // Presses are only handled while the host is the editor's highlight source and the editor
        // is in the platform default mouse mode; otherwise the press passes on untouched.
        if (!isEnabledFor(event) ||
            !(editor.isHighlightSource(host)) ||
            editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE)
        {
            return;
        }

        // AWT reports the popup trigger on press on some platforms and on release on others, so
        // the menu is offered here and again in mouseReleased.
        if (event.isPopupTrigger()) {
            CutCandidate cut = findCutAt(event);
            if (cut != null) {
                host.showSiteMenu(toRestrictionSite(cut), event);
                event.consume();
                return;
            }
        }

        // An event object already held as pendingPress is ignored, so a press handed back in is
        // not captured a second time.
        if (event == pendingPress) {
            return;
        }

        pendingPress = null;
        // Any older held press is dropped first. Only a single left click without Shift is held;
        // Shift presses and other buttons reach later listeners unconsumed.
        if (event.getButton() == MouseEvent.BUTTON1 &&
            event.getClickCount() == 1 && !event.isShiftDown())
        {
            pendingPress = event;
            event.consume();
        }
    }

    @Override
    public void mouseDragged(final MouseEvent event)
    {
        if (!isEnabledFor(event)) {
            return;
        }

        if (!(editor.isHighlightSource(host))) {
            return;
        }

        // A drag ends hovering, and the held press goes to the scroll pane's parent listener so
        // the drag acts as if the press had never been swallowed.
        host.clearHighlight(this);
        if (pendingPress != null) {
            editor.getScrollPane().getParentListener().mousePressed(pendingPress);
            pendingPress = null;
            // FALL THROUGH: allow drag to activate selection rubberband
        }

        super.mouseDragged(event);
    }

    @Override
    public void mouseReleased(final MouseEvent event)
    {
        if (!isEnabledFor(event)) {
            return;
        }

        if (!(editor.isHighlightSource(host)) ||
            editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE)
        {
            return;
        }

        if (event.isPopupTrigger()) {
            CutCandidate cut = findCutAt(event);
            if (cut != null) {
                handlePopup(cut, event);
                event.consume();
                return;
            }
        }
    }

    @Override
    public void mouseClicked(final MouseEvent event)
    {
        if (!isEnabledFor(event)) {
            return;
        }

        if (event.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        if (editor.getMouseMode() != MouseMode.SELECT_MODE &&
            editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE)
        {
            return;
        }

        // When the host is the highlight source, a click on a cut goes to handleClick. Otherwise
        // only a double click that the subclass accepts as a region event selects the stretch
        // between the nearest cuts. Passing false for the circular view leaves the sequence's own
        // linear flag to decide.
        if (editor.isHighlightSource(host)) {
            CutCandidate cut = findCutAt(event);
            if (cut != null) {
                handleClick(cut, event);
                event.consume();
                return;
            }
        } else if (event.getClickCount() == 2 && isRegionEvent(event)) {
            NearestCuts nearest = findRegionAt(event);
            Region region = CutSiteUtil.getRegion(sequence, false, nearest);
            selectRegion(region, event);
            event.consume();
            return;
        }
    }

    private void selectRegion(Region region, MouseEvent event)
    {
        if (region == null) {
            return;
        }
        // Without Ctrl or Command the new region replaces the selection.
        if (!Platform.isControlOrCommandDown(event)) {
            sequence.getSelection().setRegion(region);
            return;
        }
        Region oldRegion = sequence.getSelection().getRegion();
        if (oldRegion == null) {
            sequence.getSelection().setRegion(region);
            return;
        }
        // toggle
        boolean contains = true;
        // Ctrl or Command toggles: if every interval of the new region already lies inside the
        // selection, it is subtracted; otherwise it is added.
        Iterator<Interval> it = region.getIntervalIterator();
        while (it.hasNext()) {
            Interval iv = it.next();
            if (!oldRegion.contains(iv)) {
                contains = false;
                break;
            }
        }
        if (contains) {
            sequence.getSelection().setRegion(oldRegion.getDifference(region));
        } else {
            sequence.getSelection().addRegion(region);
        }
    }

    void handleClick(final CutCandidate cut, final MouseEvent event)
    {
        if (!(editor.isHighlightSource(host)) ||
            editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE)
        {
            return;
        }

        // With singleClickSelects, a single click selects the site itself through the editor. A
        // double click selects the span the cutter's pattern covers at the hit.
        if (singleClickSelects && event.getClickCount() == 1) {
            editor.updateSelection(toRestrictionSite(cut), event);
        } else if (event.getClickCount() == 2) {
            Region region = CutSiteUtil.getHitRegion(sequence, false, cut);
            selectRegion(region, event);
        }
    }

    void handlePopup(final CutCandidate cut, final MouseEvent event)
    {
        // Repeats the highlight-source and mode check, so a direct call outside those states shows
        // no menu.
        if (!(editor.isHighlightSource(host)) ||
            editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE)
        {
            return;
        }

        host.showSiteMenu(toRestrictionSite(cut), event);
    }
}
