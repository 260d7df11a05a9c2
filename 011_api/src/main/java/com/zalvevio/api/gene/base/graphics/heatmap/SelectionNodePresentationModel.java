/*
 * Links a selection node to the heat map selection model. Item count, drawing context and
 * selection model are fetched from the Environment on every call. activate hooks a listener into
 * the selection model so that its changes are relayed to this model's ChangeListeners, and
 * deactivate unhooks it. Mouse events become select or deselect calls, but only when selection is
 * supported and the drawing context is in select mode.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Presentation model for a selection node
 */
public class SelectionNodePresentationModel {

    /**
     * Index passed to {@link #handleMouseEvent(MouseEvent, int)} if the event was outside.
     */
    public static final int NO_SELECT_INDEX = -1;

    private final Environment environment;
    /**
     * Listeners must not be added or removed from inside stateChanged, because fireChangeEvent
     * iterates this ArrayList directly.
     */
    private final List<ChangeListener> listeners;
    /**
     * One event, whose source is this model, is reused for every notification.
     */
    private final ChangeEvent changeEvent;

    /**
     * Listener for selection change events
     */
    private final HeatMapSelectionListener selectionListener = this::fireChangeEvent;

    public SelectionNodePresentationModel(Environment environment) {
        this.environment = environment;
        listeners = new ArrayList<>();
        changeEvent = new ChangeEvent(this);
    }

    DrawingContext getDrawingContext() {
        return environment.getDrawingContext();
    }

    HeatMapSelectionModel getSelectionModel() {
        return environment.getSelectionModel();
    }

    int getItemCount() {
        return environment.getItemCount();
    }

    void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Until this runs, selection changes reach no ChangeListener. deactivate removes the same
     * listener instance, so calls should be paired.
     */
    public void activate() {
        HeatMapSelectionModel selectionModel = getSelectionModel();
        selectionModel.addListener(selectionListener);
    }

    public void deactivate() {
        HeatMapSelectionModel selectionModel = getSelectionModel();
        selectionModel.removeListener(selectionListener);
    }

    public void fireChangeEvent() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }

    /**
     * Update the selection state.
     *
     * @param e the mouse event
     * @param index the index
     */
    void handleMouseEvent(MouseEvent e, int index) {
        // In select mode, index 3 leads to select(e, 3) and NO_SELECT_INDEX leads to deselect(e).
        // In any other mouse mode, or without selection support, the event is ignored.
        HeatMapSelectionModel selectionModel = getSelectionModel();
        if (selectionModel.isSelectionSupported()) {
            DrawingContext drawingContext = environment.getDrawingContext();
            if (drawingContext.getMouseMode() == MouseMode.SELECT_MODE) {
                if (NO_SELECT_INDEX != index) {
                    selectionModel.select(e, index);
                } else {
                    selectionModel.deselect(e);
                }
            }
        }
    }

    public interface Environment {

        DrawingContext getDrawingContext();

        int getItemCount();

        HeatMapSelectionModel getSelectionModel();

    }

}
