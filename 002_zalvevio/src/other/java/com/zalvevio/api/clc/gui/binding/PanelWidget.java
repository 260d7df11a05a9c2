/*
 * Lays out child widgets in a StandardLayout panel, built lazily on the first getComponent call.
 * The nested builder collects the children and binds each child's enabled and visible properties
 * one way with the panel widget's own. Because the panel is built only once, every child must be
 * added through the builder before getComponent is first called.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.free.gui.StandardLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Widget for wrapping a StandardLayout panel
 */
public class PanelWidget extends AbstractWidget {

    private final List<Widget> children = new ArrayList<>();

    private StandardLayout panel;

    public static PanelWidgetBuilder build(final WidgetId widgetId) {
        return new PanelWidgetBuilder(widgetId);
    }

    private PanelWidget(final WidgetId widgetId) {
        super(widgetId);
    }

    @Override
    public JComponent getComponent() {
        // Built on the first call and reused afterwards; children added later never reach the
        // panel.
        if (panel == null) {
            panel = new StandardLayout();
            panel.setName(getName());
            panel.setToolTipText(getDescription());
            for (final Widget child : children) {

                // A child whose component carries its own name goes in alone; any other child gets
                // a label from LabelWidget.createFor placed beside it.
                if (child.componentIncludesName()) {
                    panel.addComp(child.getComponent());
                    continue;
                }

                // An atom, add a label.
                final LabelWidget label = LabelWidget.createFor(child);
                panel.addComps(label.getComponent(), child.getComponent());
            }
        }
        return panel;
    }

    @Override
    public List<Widget> getAtoms() {
        // The direct children in the order they were added, as a read-only view.
        return Collections.unmodifiableList(children);
    }

    public static final class PanelWidgetBuilder {

        private final PanelWidget widget;

        PanelWidgetBuilder(final WidgetId id) {
            this.widget = new PanelWidget(id);
        }

        public PanelWidgetBuilder add(final Widget child) {
            widget.children.add(child);
            Binder.bindOneWay(child.getEnabledProperty(), widget.getEnabledProperty());
            Binder.bindOneWay(child.getVisibleProperty(), widget.getVisibleProperty());
            return this;
        }

        /**
         * Adds each atom of the given widget in place of the widget itself, so each atom gets its
         * own label and the same bindings.
         */
        public PanelWidgetBuilder addAtoms(final Widget child) {
            for (final Widget atom : child.getAtoms()) {
                add(atom);
            }
            return this;
        }

        public PanelWidget done() {
            return widget;
        }
    }
}
