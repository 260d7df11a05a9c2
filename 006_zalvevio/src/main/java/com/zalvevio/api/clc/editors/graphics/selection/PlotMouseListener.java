/*
 * Turns primary-button mouse gestures on a plot into calls on a PlotAreaSelection. A press starts
 * a lasso selection at the event's double coordinates, each drag adds a point, and a release ends
 * it; the status field tracks this, so drags and releases outside a started gesture are ignored.
 * Holding Control or Command at press or at release appends to the existing selection instead of
 * clearing it.
 */
package com.zalvevio.api.clc.editors.graphics.selection;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.event.MouseInputListener;

public class PlotMouseListener extends MouseAdapter implements MouseInputListener {
    private enum SelectionStatus {
        NO_SELECTION, HAS_SELECTION, DRAGGING;

    }
    private final PlotAreaSelection areaSelection;
    private final BooleanSupplier isSelectingSource;

    private SelectionStatus status = SelectionStatus.NO_SELECTION;


    public PlotMouseListener(PlotAreaSelection areaSelection, BooleanSupplier isSelectingSource) {
        this.areaSelection = areaSelection;
        this.isSelectingSource = isSelectingSource;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!isSelecting(e)) {
            return;
        }

        // A press during an ongoing drag is ignored, so a second press cannot restart the shape.
        if (SelectionStatus.NO_SELECTION == status || SelectionStatus.HAS_SELECTION == status) {
            PlotAreaSelectionMode selectionMode = getSelectionMode();
            double x = getX(e);
            double y = getY(e);
            PlotAreaExistingSelectionMode existingSelectionMode = getExistingSelectionMode(e);

            areaSelection.beginSelection(selectionMode, x, y, existingSelectionMode);

            status = SelectionStatus.DRAGGING;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Drags are not checked against the button or the selecting source, so a gesture keeps
        // growing once started.
        if (SelectionStatus.DRAGGING == status) {
            double x = getX(e);
            double y = getY(e);

            areaSelection.addToSelection(x, y);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!isSelecting(e)) {
            return;
        }

        // Status never returns to NO_SELECTION; HAS_SELECTION lets the next press start a new
        // gesture the same way.
        if (SelectionStatus.DRAGGING == status) {
            PlotAreaExistingSelectionMode existingSelectionMode = getExistingSelectionMode(e);

            areaSelection.endSelection(existingSelectionMode);

            status = SelectionStatus.HAS_SELECTION;
        }
    }

    private boolean isSelecting(MouseEvent e) {
        // Button 1 is the primary button; presses and releases of any other button are ignored.
        if (1 != e.getButton()) {
            return false;
        }

        if (!isSelectingSource.getAsBoolean()) {
            return false;
        }

        return true;
    }

    private PlotAreaSelectionMode getSelectionMode() {
        // Only lasso selection is currently offered.
        return PlotAreaSelectionMode.LASSO;
    }

    /**
     * Coordinates come as doubles from the plot's own event type rather than the integer
     * MouseEvent position.
     */
    private double getX(MouseEvent e) {
        ClcMouseEvent me = ClcMouseEvent.cast(e);
        return me.getDoubleX();
    }

    private double getY(MouseEvent e) {
        ClcMouseEvent me = ClcMouseEvent.cast(e);
        return me.getDoubleY();
    }

    public static PlotAreaExistingSelectionMode getExistingSelectionMode(MouseEvent e) {
        if (Platform.isControlOrCommandDown(e)) {
            return PlotAreaExistingSelectionMode.APPEND;
        } else {
            return PlotAreaExistingSelectionMode.CLEAR;
        }
    }
}
