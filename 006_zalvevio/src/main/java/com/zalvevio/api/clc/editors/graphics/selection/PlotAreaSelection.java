/*
 * Holds one area selection shape and the state of drawing it, and tells registered listeners when
 * it changes. A gesture runs beginSelection, then any number of addToSelection calls, then
 * endSelection, while clearSelection resets everything at any time. beginSelection creates a
 * rectangle, ellipse or open path at the start point, addToSelection grows it, and endSelection
 * closes a path and marks it finished. Listeners get onInProgressSelectionChanged after each added
 * point, and get onSelectionChanged, with a clear-or-append mode, when a selection is cleared or
 * finished.
 */
package com.zalvevio.api.clc.editors.graphics.selection;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collection;

public class PlotAreaSelection {
    /**
     * Used both as the reset start point and as the zero width and height of a fresh rectangle or
     * ellipse; hasSelection compares a frame's minimum corner against it.
     */
    private final static double UNSET = 0;

    private final Collection<PlotAreaSelectionListener> listeners = new ArrayList<>();

    private Point2D currentSelectionStart = new Point2D.Double(UNSET, UNSET);
    private Shape currentSelection = null;

    private boolean currentlyMakingSelection = false;

    public void beginSelection(PlotAreaSelectionMode selectionMode, double x, double y,
                               PlotAreaExistingSelectionMode existingSelectionMode) {
        // Read before the shape is replaced, so the CLEAR event below fires only when an earlier
        // selection existed; with APPEND no event fires here at all.
        boolean hadSelection = hasSelection();

        currentSelectionStart.setLocation(x, y);
        switch (selectionMode) {
            case RECTANGLE:
                currentSelection = new Rectangle2D.Double(x, y, UNSET, UNSET);
                break;
            case ELLIPSE:
                currentSelection = new Ellipse2D.Double(x, y, UNSET, UNSET);
                break;
            case LASSO:
                GeneralPath path = new GeneralPath();
                path.moveTo(x, y);
                currentSelection = path;
                break;
        }

        currentlyMakingSelection = true;

        if (hadSelection && PlotAreaExistingSelectionMode.CLEAR == existingSelectionMode) {
            selectionChanged(PlotAreaExistingSelectionMode.CLEAR);
        }
    }

    public void addToSelection(double x, double y) {
        if (null == currentSelection) {
            return;
        }

        if (currentSelection instanceof GeneralPath) {
            ((GeneralPath) currentSelection).lineTo(x, y);
        } else {
            // Rectangles and ellipses are rebuilt from the fixed start corner to the current point
            // each time, e.g. start (10, 20) and point (4, 30) give a frame at x 4, y 20, 6 wide
            // and 10 high.
            double startX = currentSelectionStart.getX();
            double startY = currentSelectionStart.getY();
            ((RectangularShape) currentSelection).setFrameFromDiagonal(startX, startY, x, y);
        }

        inProgressSelectionChanged();
    }

    public void endSelection(PlotAreaExistingSelectionMode existingSelectionMode) {
        if (currentSelection instanceof GeneralPath) {
            GeneralPath gp = (GeneralPath) currentSelection;
            gp.closePath();
        }

        currentlyMakingSelection = false;

        // Fires even when the shape holds no area, with the mode passed here, which can differ
        // from the one given to beginSelection.
        selectionChanged(existingSelectionMode);
    }

    public void clearSelection() {
        boolean hadSelection = hasSelection();

        currentSelectionStart.setLocation(UNSET, UNSET);
        currentSelection = null;

        currentlyMakingSelection = false;

        if (hadSelection) {
            selectionChanged(PlotAreaExistingSelectionMode.CLEAR);
        }
    }

    public boolean hasSelection() {
        if (null == currentSelection) {
            return false;
        } else if (currentSelection instanceof GeneralPath) {
            GeneralPath gp = (GeneralPath) currentSelection;

            // A lasso counts as a selection only once its path has a second segment: right after
            // beginSelection it holds just the moveTo and this returns false, and after one
            // addToSelection it returns true.
            PathIterator pathIterator = gp.getPathIterator(null);
            if (pathIterator.isDone()) {
                return false;
            }
            pathIterator.next();
            if (pathIterator.isDone()) {
                return false;
            }

            return true;
        } else {
            RectangularShape rs = (RectangularShape) currentSelection;
            return UNSET != rs.getMinX() || UNSET != rs.getMinY();
        }
    }

    public boolean hasCompletedSelection() {
        return hasSelection() && !currentlyMakingSelection;
    }

    public boolean isCurrentlyMakingSelection() {
        return currentlyMakingSelection;
    }

    public Shape getInProgressSelection() {
        // The stored path stays open so later lineTo calls extend it; a closed copy is returned
        // for drawing instead.
        if (currentSelection instanceof GeneralPath && currentlyMakingSelection) {
            GeneralPath gp = new GeneralPath(currentSelection);
            gp.closePath();

            return gp;
        } else {
            return currentSelection;
        }
    }

    public Shape getSelection() {
        return currentSelection;
    }

    public void addSelectionListener(PlotAreaSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(PlotAreaSelectionListener listener) {
        listeners.remove(listener);
    }

    private void inProgressSelectionChanged() {
        for (PlotAreaSelectionListener listener : listeners) {
            listener.onInProgressSelectionChanged();
        }
    }

    private void selectionChanged(PlotAreaExistingSelectionMode appendMode) {
        PlotAreaSelectionChangedEvent event = new PlotAreaSelectionChangedEvent(appendMode);
        selectionChanged(event);
    }

    private void selectionChanged(PlotAreaSelectionChangedEvent event) {
        for (PlotAreaSelectionListener listener : listeners) {
            listener.onSelectionChanged(event);
        }
    }
}
