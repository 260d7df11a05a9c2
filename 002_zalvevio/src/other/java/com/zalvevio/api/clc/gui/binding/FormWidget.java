/*
 * Lays out child widgets in a two-column GridBagLayout form, with labels on the left and inputs on
 * the right. Section headers span both columns. A builder records each entry as a kind in items,
 * with the widget to show at the same index in widgets. The children that make up the form's atoms
 * are kept separately, and those atoms exclude headers. The panel is built from these lists on the
 * first getComponent call and is not rebuilt afterwards.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FormWidget extends AbstractWidget {

    public static FormWidgetBuilder build(WidgetId id) {
        return new FormWidgetBuilder(id);
    }

    private enum FormItem {
        CHILD,
        SECTION_HEADER
    }

    /**
     * items and widgets are parallel: index i of each describes row i of the form.
     */
    private final List<FormItem> items = new ArrayList<>();
    private final List<Widget> widgets = new ArrayList<>();
    /**
     * Holds only the widgets added as children; section headers are left out.
     */
    private final List<Widget> children = new ArrayList<>();

    private JPanel panel;

    private FormWidget(WidgetId id) {
        super(id);
    }

    @Override
    public JComponent getComponent() {
        // The panel is built once, so widgets added through the builder after the first call do
        // not appear in it.
        if (panel == null) {
            panel = new JPanel(new GridBagLayout());
            panel.setName(getName());
            panel.setToolTipText(getDescription());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = 0;

            // The 40-pixel left inset indents field labels relative to section headers, which
            // start at column 0 with no left inset.
            Insets inputLabelInsets = new Insets(0, 40, 2, 0);
            Insets inputComponentInsets = new Insets(0, 5, 2, 0);
            Insets checkBoxInsets = new Insets(0, 1, 2, 0);
            Insets comboBoxInsets = new Insets(0, 5, 2, 0);
            Insets sectionHeaderInsets = new Insets(10, 0, 0, 0);

            int count = items.size();
            for (int i = 0; i < count; ++i) {
                FormItem item = items.get(i);
                Widget widget = widgets.get(i);
                JComponent widgetComp = widget.getComponent();

                switch (item) {
                    case CHILD:
                        gbc.gridwidth = 1;

                        boolean componentIncludesName = widget.componentIncludesName();
                        // A widget whose component does not show its own name gets a LabelWidget
                        // in column 0, linked to it through LabelWidget.createFor; otherwise
                        // column 0 stays empty on that row.
                        if (!componentIncludesName) {
                            gbc.gridx = 0;
                            gbc.weightx = 0;
                            gbc.anchor = GridBagConstraints.EAST;
                            gbc.fill = GridBagConstraints.NONE;
                            gbc.insets = inputLabelInsets;
                            LabelWidget label = LabelWidget.createFor(widget);
                            panel.add(label.getComponent(), gbc);
                        }

                        gbc.gridx = 1;
                        gbc.weightx = 1;
                        gbc.anchor = GridBagConstraints.WEST;
                        gbc.fill = GridBagConstraints.HORIZONTAL;

                        // Check boxes get a 1-pixel left inset and other inputs 5 pixels.
                        if (widgetComp instanceof JCheckBox) {
                            gbc.insets = checkBoxInsets;
                        } else if (widgetComp instanceof JComboBox) {
                            gbc.insets = comboBoxInsets;
                        } else {
                            gbc.insets = inputComponentInsets;
                        }

                        panel.add(widgetComp, gbc);
                        break;
                    case SECTION_HEADER:
                        gbc.gridwidth = 2;
                        gbc.gridx = 0;
                        gbc.weightx = 1;
                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.anchor = GridBagConstraints.WEST;
                        // A header on row 0 gets no top gap, while a later one gets 10 pixels
                        // above it to separate it from the fields before.
                        if (0 < gbc.gridy) {
                            gbc.insets = sectionHeaderInsets;
                        }
                        panel.add(widgetComp, gbc);
                        break;
                    default:
                        break;
                }

                // Each item takes exactly one grid row, so row index equals item index.
                gbc.gridy++;
            }
        }

        return panel;
    }

    @Override
    public List<Widget> getAtoms() {
        // Read-only view of the children; the builder can still add to it.
        return Collections.unmodifiableList(children);
    }

    /**
     * Fills one FormWidget in place; done returns that same instance, so calls to add after done
     * still change the form's lists.
     */
    public static final class FormWidgetBuilder {

        private final FormWidget widget;

        FormWidgetBuilder(WidgetId id) {
            widget = new FormWidget(id);
        }

        public FormWidgetBuilder add(Widget component) {
            widget.items.add(FormItem.CHILD);
            widget.widgets.add(component);
            widget.children.add(component);

            // Ties the child's enabled and visible properties to the form's through one-way
            // bindings.
            Binder.bindOneWay(component.getEnabledProperty(), widget.getEnabledProperty());
            Binder.bindOneWay(component.getVisibleProperty(), widget.getVisibleProperty());

            return this;
        }

        public FormWidgetBuilder addAtoms(Widget component) {
            widget.items.add(FormItem.SECTION_HEADER);
            // The header shows the grouped widget's name in blue; the grouped widget itself is not
            // added, only its atoms.
            LabelWidget sectionHeader = LabelWidget.create(component.getName(), 1, Color.BLUE);
            // Headers use two-way Binder.bind, unlike children, which use bindOneWay.
            Binder.bind(sectionHeader.getEnabledProperty(), widget.getEnabledProperty());
            Binder.bind(sectionHeader.getVisibleProperty(), widget.getVisibleProperty());

            widget.widgets.add(sectionHeader);

            // Each atom becomes an ordinary child row under the header, so a group with no atoms
            // leaves a header alone.
            for (Widget current : component.getAtoms()) {
                add(current);
            }

            return this;
        }

        public FormWidget done() {
            return widget;
        }
    }
}
