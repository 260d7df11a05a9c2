/*
 * A selection model that does nothing, for views without selection: it reports no support and
 * nothing selected, ignores listeners, and throws UnsupportedOperationException from select and
 * deselect, so callers check isSelectionSupported before selecting.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.event.MouseEvent;

public class NullHeatMapSelectionModel implements HeatMapSelectionModel {
    /**
     * One shared instance suffices since the class holds no state.
     */
    public static final HeatMapSelectionModel NULL_INSTANCE = new NullHeatMapSelectionModel();

    @Override
    public boolean isSelectionSupported() {
        return false;
    }

    @Override
    public void select(MouseEvent e, int fromIndex, int toIndex) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Selection is not supported");
    }

    @Override
    public void deselect(MouseEvent e) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Selection is not supported");
    }

    @Override
    public boolean hasSelections() {
        return false;
    }

    @Override
    public boolean isSelected(int index) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public void addListener(HeatMapSelectionListener listener) {
    }

    @Override
    public void removeListener(HeatMapSelectionListener listener) {
    }
}
