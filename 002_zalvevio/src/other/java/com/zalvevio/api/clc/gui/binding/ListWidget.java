/*
 * Wraps a JList whose list model and selection model are each held in a property, and a change
 * listener on each property pushes a newly set value into the list. A double-click on a row tells
 * the row listeners which index was activated, and typing Enter passes them the current selection
 * model instead. When the list gains focus with rows but no selection, the last anchor and lead
 * indices are selected again. Handlers read the model from the list at event time, so they always
 * see whatever model the property last installed.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.gui.events.RowListener;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Widget wrapper around a <tt>JList</tt>. In contrast to <tt>JList</tt> this widget provides listener functionality
 * for row activations (for now double-click and pressing Enter). Backing the list is a <tt>DefaultListModel</tt>, which can
 * be reached via <tt>getListModelProperty</tt> and via the component and <tt>getModel</tt>. A list selection model is also available
 *
 * @see ListWidget#getListSelectionModelProperty()
 * @see ListWidget#getListModelProperty()
 */
public class ListWidget<T> extends AbstractWidget implements ListModelWidget<T>, ListSelectionModelWidget {

    /**
     * Iteration in the event handlers works on a snapshot, so a listener added while others are
     * being notified misses only that event and causes no ConcurrentModificationException.
     */
    private final List<RowListener<T>> rowListeners = new CopyOnWriteArrayList<>();

    private final JList<T> list;

    private final Property<ListSelectionModel> listSelectionModelProperty;

    private final Property<ListModel<T>> listModelProperty;

    /**
     * Each shorter factory fills in a fresh DefaultListModel and/or DefaultListSelectionModel, and
     * passes a null renderer so the JList keeps its default one.
     */
    public static final <T> ListWidget<T> create(final WidgetId widgetId) {
        return new ListWidget<>(widgetId, new DefaultListModel<T>(), new DefaultListSelectionModel(), null);
    }

    public static final <T> ListWidget<T> create(final WidgetId widgetId, final ListModel<T> model) {
        return new ListWidget<>(widgetId, model, new DefaultListSelectionModel(), null);
    }

    public static final <T> ListWidget<T> create(final WidgetId widgetId, final ListModel<T> model, final ListSelectionModel selectionModel) {
        return new ListWidget<>(widgetId, model, selectionModel, null);
    }

    public static final <T> ListWidget<T> create(final WidgetId widgetId, final ListModel<T> model, final ListSelectionModel selectionModel, final ListCellRenderer<? super T> renderer) {
        return new ListWidget<>(widgetId, model, selectionModel, renderer);
    }

    private ListWidget(final WidgetId widgetId, final ListModel<T> listModel, final ListSelectionModel selectionModel, final ListCellRenderer<? super T> renderer) {
        super(widgetId);
        // The list and listModelProperty start out holding the same model instance.
        list = new JList<>(listModel);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only a click count of exactly 2 counts, so the third click of a triple-click
                // (count 3) is ignored.
                if (e.getClickCount() != 2) {
                    return;
                }
                // locationToIndex gives -1 when the model is empty, and that case is dropped
                // below.
                final int index = list.locationToIndex(e.getPoint());
                if (index < 0) {
                    return;
                }

                for (final RowListener<T> rowListener : rowListeners) {
                    // The model is read from the list here, not captured at construction, so a
                    // model swapped in through listModelProperty is the one passed on.
                    rowListener.rowActivated(list.getModel(), index);
                }
            }
        });
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent e) {
                // Enter arrives in keyTyped as the character '\n'; listeners get the whole
                // selection model and are called even when nothing is selected.
                if (e.getKeyChar() == '\n') {
                    for (final RowListener<T> rowListener : rowListeners) {
                        rowListener.selectionActivated(list.getModel(), list.getSelectionModel());
                    }
                }
            }
        });
        list.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                final int size = list.getModel().getSize();
                // Runs only for a non-empty model with no selection; both indices are clamped to
                // the last row because the model may have shrunk since they were set. Example:
                // size 3, anchor 5, lead 4 gives anchor 2 and lead 2, so row 2 is selected.
                if (0 < size && list.isSelectionEmpty()) {
                    final int anchor = Math.min(size - 1, list.getAnchorSelectionIndex());
                    final int lead = Math.min(size - 1, list.getLeadSelectionIndex());
                    // An index of -1, meaning no anchor or lead has been set yet, leaves the list
                    // unselected.
                    if (0 <= anchor && 0 <= lead) {
                        list.getSelectionModel().setSelectionInterval(anchor, lead);
                    }
                }
            }
        });
        list.setName(widgetId.id);
        registerComponent(list);

        // Swaps out the selection model the JList created for itself, so the list and
        // listSelectionModelProperty share one instance.
        list.setSelectionModel(selectionModel);
        listModelProperty = new DefaultProperty<>("list model", ListModel.class, listModel);
        listSelectionModelProperty = new DefaultProperty<>("list selection", ListSelectionModel.class, selectionModel);
        // Setting the property is the way to swap models; the change listener copies the new value
        // into the JList.
        listModelProperty.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                list.setModel(listModelProperty.getValue());
            }
        });
        listSelectionModelProperty.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                list.setSelectionModel(listSelectionModelProperty.getValue());
            }
        });

        // With a null renderer the JList keeps its default cell renderer.
        if (renderer != null) {
            list.setCellRenderer(renderer);
        }
    }

    @Override
    public JList<T> getComponent() {
        return list;
    }


    @Override
    public Property<ListSelectionModel> getListSelectionModelProperty() {
        return listSelectionModelProperty;
    }

    @Override
    public Property<ListModel<T>> getListModelProperty() {
        return listModelProperty;
    }

    @Override
    public void addRowListener(final RowListener<T> listener) {
        // No duplicate check: a listener added twice is notified twice per event.
        rowListeners.add(listener);
    }
}
