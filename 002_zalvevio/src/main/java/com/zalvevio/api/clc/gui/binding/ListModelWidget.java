package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.gui.events.RowListener;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Widgets of this type provide a ListModel that is being displayed.
 * <b>CAVEAT:</b> Due to limitations in Java's type system the type of the component must be <tt>JList</tt> -- if it is not
 * of this type, and that may well be the case if casting from a more generic type, a class cast exception will be thrown at runtime.
 */
public interface ListModelWidget<T> extends Widget {

    /**
     * Get the list model in the component as a property, so the user of the widget can modify the list model -- changing
     * the list model will modify the view.
     */
    public Property<ListModel<T>> getListModelProperty();

    /**
     * @see Widget#getComponent()
     * <p/>
     * <b>CAVEAT:</b> Due to limitations in Java's type system the type of the result must be <tt>JList</tt> -- if it is not
     * of this type, and that may well be the case if casting from a more generic type, a class cast exception will be thrown at runtime.
     */
    @Override
    public JList<T> getComponent();

    /**
     * When a row of the list is double-clicked, or user presses enter (hopefully) on a selection, the specified listener will be notified.
     * <p/>
     * When the listener is called, the current value of the property provided by this widget, getComponent().getModel(), should not be
     * modified.
     */
    public void addRowListener(RowListener<T> listener);
}
