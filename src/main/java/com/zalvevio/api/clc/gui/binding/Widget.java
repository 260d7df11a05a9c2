package com.zalvevio.api.clc.gui.binding;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;

/**
 * A Swing component together with its identity (id, name, description) and properties that
 * control whether it is enabled and visible.
 */
public interface Widget {

    /**
     * A binding between a property and a component that reports through item events.
     */
    interface ItemBinding extends Binding, ItemListener {
    }

    /**
     * A binding between a property and a component that reports through action events.
     */
    interface ActionBinding extends Binding, ActionListener {
    }

    WidgetId getWidgetId();

    String getId();

    String getName();

    String getDescription();

    /**
     * True when the component shows the widget's name itself, so a form needs no label for it.
     */
    boolean componentIncludesName();

    /**
     * The widgets this widget is made of; a simple widget returns itself.
     */
    List<Widget> getAtoms();

    JComponent getComponent();

    Property<Boolean> getEnabledProperty();

    Property<Boolean> getVisibleProperty();
}
