/*
 * All nine Widget methods are forwarded here, so a subclass implements only what
 * PropertyProviderWidget adds beyond Widget, and inherits identity, component, atoms and the
 * enabled and visible properties unchanged.
 */
package com.zalvevio.api.clc.gui.binding;

import java.util.List;

import javax.swing.JComponent;

/**
 * Presents another widget as a property provider: every widget call goes to the wrapped widget,
 * and subclasses say which property it provides.
 */
public abstract class AbstractPropertyProviderWidget<T> implements PropertyProviderWidget<T> {

    /**
     * Because the component and the enabled and visible properties all come from this widget,
     * binding to the wrapper acts on the same Swing component as binding to the wrapped widget.
     */
    private final Widget widget;

    public AbstractPropertyProviderWidget(Widget widget) {
        this.widget = widget;
    }

    @Override
    public WidgetId getWidgetId() {
        return widget.getWidgetId();
    }

    @Override
    public String getId() {
        return widget.getId();
    }

    @Override
    public String getName() {
        return widget.getName();
    }

    @Override
    public String getDescription() {
        return widget.getDescription();
    }

    @Override
    public boolean componentIncludesName() {
        return widget.componentIncludesName();
    }

    @Override
    public List<Widget> getAtoms() {
        // Returns the wrapped widget's atoms, not this wrapper, so a form that walks atoms finds
        // the inner widget.
        return widget.getAtoms();
    }

    @Override
    public JComponent getComponent() {
        return widget.getComponent();
    }

    @Override
    public Property<Boolean> getEnabledProperty() {
        return widget.getEnabledProperty();
    }

    @Override
    public Property<Boolean> getVisibleProperty() {
        return widget.getVisibleProperty();
    }
}
