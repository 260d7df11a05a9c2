package com.zalvevio.api.clc.gui.events;

import java.util.EventListener;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * This interface allows a class to react to events relating to list selection.
 * The interface and corresponding fire method(s) are reminiscent of the
 * <code>ListSelectionListener</code>; the notable difference is probably
 * that the <code>ListSelectionListener</code> only get the event, RowListeners
 * get the ListModel and ListSelectionModel that generated the events.
 * <P>
 *
 * @see javax.swing.event.ListSelectionListener
 * @see javax.swing.ListSelectionModel
 * @see javax.swing.ListModel
 */
public interface RowListener<T> extends EventListener {
    /**
     * A row has been activated.
     * @param source is the source of the selection changed event.
     * @param row the activated row.
     */
    void rowActivated(ListModel<T> source, int row);
    /**
     * A selection has been activated.
     * @param source is the source of the selection changed event.
     * @param selectionModel is the underlying selection model.
     */
    void selectionActivated(ListModel<T> source, ListSelectionModel selectionModel);
}
