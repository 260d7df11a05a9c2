package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.event.MouseEvent;

public interface HeatMapSelectionModel {

    /**
     * When this is false, select, deselect and isSelected may throw UnsupportedOperationException.
     */
    boolean isSelectionSupported();

    /***
     * @param e the mouse event causing the selection.
     * @param startIndex the index of the first element.
     * @param endIndex 1 after the last index.
     */
    void select(MouseEvent e, int startIndex, int endIndex) throws UnsupportedOperationException;

    /**
     * Selects one index as the half-open range [index, index + 1).
     */
    default void select(MouseEvent e, int index) throws UnsupportedOperationException {
        select(e, index, index + 1);
    }

    void deselect(MouseEvent e) throws UnsupportedOperationException;

    boolean hasSelections();

    boolean isSelected(int index) throws UnsupportedOperationException;

    void addListener(HeatMapSelectionListener listener);

    void removeListener(HeatMapSelectionListener listener);
}
