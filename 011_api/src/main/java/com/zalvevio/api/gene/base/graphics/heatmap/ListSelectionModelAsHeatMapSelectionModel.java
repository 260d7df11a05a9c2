/*
 * Adapts a Swing ListSelectionModel, supplied by the subclass through getSelectionModel, to the
 * heat map selection interface. Index ranges arrive with an exclusive end: a single index goes to
 * the click overload of ListSelectionTools together with selectionState, which carries state from
 * one click to the next, while a wider range goes to the range overload. Heat map listeners are
 * wrapped as list selection listeners, and the map keeps each wrapper so removeListener can
 * unregister it.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.model.ListSelectionTools;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ListSelectionModelAsHeatMapSelectionModel implements HeatMapSelectionModel {
    private final Map<HeatMapSelectionListener,
            HeatMapSelectionListenerAsListSelectionListener> adaptedListeners = new HashMap<>();
    /**
     * Value returned by ListSelectionTools after each single-index click and passed back on the
     * next.
     */
    private Object selectionState;

    protected abstract ListSelectionModel getSelectionModel();

    @Override
    public void select(MouseEvent e, int fromIndex, int toIndex) {
        ListSelectionModel selectionModel = getSelectionModel();

        // From 3 to 4 is a click on index 3; from 2 to 6 selects indices 2 to 5 inclusive.
        if (fromIndex == toIndex - 1) {
            if (-1 == fromIndex && Platform.isControlOrCommandDown(e)) {
                // Control/command click outside any index leaves the selection as it is
                return;
            }
            selectionState = ListSelectionTools.updateSelectionModel(e, fromIndex, selectionModel, selectionState);
        } else {
            ListSelectionTools.updateSelectionModel(e, fromIndex, toIndex - 1, selectionModel);
        }
    }

    @Override
    public void deselect(MouseEvent e) {
        select(e, -1);
    }

    @Override
    public boolean hasSelections() {
        ListSelectionModel selectionModel = getSelectionModel();
        return !selectionModel.isSelectionEmpty();
    }

    @Override
    public boolean isSelected(int index) {
        ListSelectionModel selectionModel = getSelectionModel();
        return selectionModel.isSelectedIndex(index);
    }

    @Override
    public void addListener(HeatMapSelectionListener listener) {
        ListSelectionModel selectionModel = getSelectionModel();
        HeatMapSelectionListenerAsListSelectionListener listSelectionListener =
                new HeatMapSelectionListenerAsListSelectionListener(listener);
        selectionModel.addListSelectionListener(listSelectionListener);
        adaptedListeners.put(listener, listSelectionListener);
    }

    @Override
    public void removeListener(HeatMapSelectionListener listener) {
        // A listener that was never added has no wrapper, and nothing happens.
        HeatMapSelectionListenerAsListSelectionListener listSelectionListener = adaptedListeners.remove(listener);
        ListSelectionModel selectionModel = getSelectionModel();
        if (listSelectionListener != null) {
            selectionModel.removeListSelectionListener(listSelectionListener);
        }
    }

    /**
     * Passes on every list selection event, including ones still adjusting, as a plain change
     * notification.
     */
    private static class HeatMapSelectionListenerAsListSelectionListener implements ListSelectionListener {
        private final HeatMapSelectionListener listener;

        public HeatMapSelectionListenerAsListSelectionListener(HeatMapSelectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            listener.onSelectionChanged();
        }
    }
}
