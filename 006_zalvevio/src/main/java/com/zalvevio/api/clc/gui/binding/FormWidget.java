/*
 * Lays out a set of widgets as a two-column form built through FormWidgetBuilder: names on the
 * left, controls on the right, with optional full-width section headers. The builder appends to
 * the parallel items and widgets lists, one entry per row, and adds to children only for real
 * controls. getComponent builds the GridBagLayout panel on its first call and returns the same
 * panel afterwards, so widgets added after that call do not appear.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.Color;
import java.awt.Font;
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

public class FormWidget extends AbstractWidget
{
    public static FormWidgetBuilder build(WidgetId wid)
    {
        return new FormWidgetBuilder(wid);
    }
    
    private enum FormItem
    {
        CHILD, SECTION_HEADER
    }
    
    public static final class FormWidgetBuilder
    {
        private final FormWidget widget;

        FormWidgetBuilder(WidgetId wid)
        {
            widget = new FormWidget(wid);
        }

        public FormWidgetBuilder add(Widget widget)
        {
            this.widget.items.add(FormItem.CHILD);
            this.widget.widgets.add(widget);
            this.widget.children.add(widget);
            // Links the child's enabled and visible properties to the form's with one-way
            // bindings.
            Binder.bindOneWay(widget.getEnabledProperty(), this.widget.getEnabledProperty());
            Binder.bindOneWay(widget.getVisibleProperty(), this.widget.getVisibleProperty());
            return this;
        }
        
        public FormWidgetBuilder addAtoms(Widget widget)
        {
            // Only the header label takes a row for the group itself; the group's own component is
            // never added, only its atoms as children.
            this.widget.items.add(FormItem.SECTION_HEADER);
            LabelWidget labelWidget = LabelWidget.create(widget.getName(), 
                Font.BOLD, Color.BLUE);
            // Unlike the children, the header label uses a two-way bind with the form's enabled
            // and visible properties.
            Binder.bind(labelWidget.getEnabledProperty(), this.widget.getEnabledProperty());
            Binder.bind(labelWidget.getVisibleProperty(), this.widget.getVisibleProperty());
            this.widget.widgets.add(labelWidget);
            for (Widget w : widget.getAtoms())
            {
                add(w);
            }
            return this;
        }

        public FormWidget done()
        {
            return widget;
        }

    }

    private final List<FormItem> items;
    private final List<Widget> widgets; // Parallel collection to items. Labels are wrapped into LabelWidgets
    private final List<Widget> children;
        
    private JPanel panel;
    
    private FormWidget(WidgetId wid)
    {
        super(wid);
        items = new ArrayList<FormItem>();
        widgets = new ArrayList<Widget>();
        children = new ArrayList<Widget>();
    }
    
    @Override
    public JComponent getComponent()
    {
        if (panel == null)
        {
            panel = new JPanel(new GridBagLayout());
            panel.setName(getName());
            panel.setToolTipText(getDescription());


            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = 0;
            // Left insets are 40 before a name label, 5 before most controls and combo boxes, and
            // 1 before check boxes; section adds 10 above a header that is not on the first row.
            Insets name = new Insets(0, 40, 2, 0);
            Insets child = new Insets(0, 5, 2, 0);
            Insets child_check_box = new Insets(0, 1, 2, 0);
            Insets child_combo_box = new Insets(0, 5, 2, 0);
            Insets section = new Insets(10, 0, 0, 0);

            int n = items.size();
            for (int i = 0; i < n; ++i)
            {
                FormItem item = items.get(i);
                Widget w = widgets.get(i);
                JComponent c = w.getComponent();
                switch (item)
                {
                    case CHILD:
                        gbc.gridwidth = 1;

                        // A control that shows its own name, such as a labelled check box, leaves
                        // column 0 of its row empty.
                        if (!w.componentIncludesName())
                        {
                            gbc.gridx = 0;
                            gbc.weightx = 0;
                            gbc.anchor = GridBagConstraints.EAST;
                            gbc.fill = GridBagConstraints.NONE;
                            gbc.insets = name;
                            // The name label is created here, during the one-time panel build.
                            LabelWidget labelWidget = LabelWidget.createFor(w);
                            panel.add(labelWidget.getComponent(), gbc);
                        }
                        
                        gbc.gridx = 1;
                        gbc.weightx = 1;
                        gbc.anchor = GridBagConstraints.WEST;
                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        if (c instanceof JCheckBox)
                        {
                            gbc.insets = child_check_box;
                        }
                        else if (c instanceof JComboBox)
                        {
                            gbc.insets = child_combo_box;
                        }
                        else
                        {
                            gbc.insets = child;
                        }
                        panel.add(c, gbc);
                        break;

                    case SECTION_HEADER:
                        gbc.gridwidth = 2;
                        gbc.gridx = 0;
                        gbc.weightx = 1;
                        gbc.fill = GridBagConstraints.HORIZONTAL;
                        gbc.anchor = GridBagConstraints.WEST;
                        // A header on the first row keeps the insets gbc already holds, which are
                        // the zero insets of a new GridBagConstraints.
                        if (0 < gbc.gridy)
                        {
                            gbc.insets = section;
                        }
                        panel.add(c, gbc);
                        break;
                }
                // Each entry takes one row. For the items header, unnamed control and labelled
                // check box, row 0 holds the header across both columns, row 1 holds a name label
                // plus the control, and row 2 holds the check box alone in column 1.
                ++gbc.gridy;
            }
        }
        return panel;
    }

    @Override
    public List<Widget> getAtoms()
    {
        // Returns a read-only view of the controls only; header labels are excluded.
        return Collections.unmodifiableList(children); 
    }
    
}
