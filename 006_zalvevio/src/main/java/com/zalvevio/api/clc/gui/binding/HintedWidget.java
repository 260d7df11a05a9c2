/*
 * Stacks another widget's component above a small gray hint label in a two-row GridBagLayout panel
 * and registers the panel as this widget's component. The wrapped component stretches across the
 * width, while the hint keeps its natural size at the left. getAtoms exposes only the wrapped
 * widget, so the hint is not an atom.
 */
package com.zalvevio.api.clc.gui.binding;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HintedWidget extends AbstractWidget
{
    public static HintedWidget create(
        WidgetId wid, Widget hintedWidget, String hint)
    {
        return new HintedWidget(wid, hintedWidget, hint);
    }
    
    private final JPanel panel;
    private final Widget widget;
    private final JLabel hintLabel;
    
    private HintedWidget(WidgetId wid, Widget hintedWidget, String hint)
    {
        super(wid);
        this.widget = hintedWidget;
        hintLabel = new JLabel(hint);
        // Keeps the same font family and style at 9 points.
        hintLabel.setFont(hintLabel.getFont().deriveFont(9.0f));
        hintLabel.setForeground(Color.GRAY);
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(hintedWidget.getComponent(),
            new GridBagConstraints(
                0, 0,
                1, 1,
                1, 0,
                GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0)
        );
        panel.add(hintLabel,
            new GridBagConstraints(
                0, 1,
                1, 1,
                0, 0,
                GridBagConstraints.WEST, 
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0)
        );
        registerComponent(panel);
        // One-way bindings link the wrapped widget's enabled and visible properties to this
        // widget's.
        Binder.bindOneWay(widget.getEnabledProperty(), getEnabledProperty());
        Binder.bindOneWay(widget.getVisibleProperty(), getVisibleProperty());
    }

    @Override
    public JComponent getComponent()
    {
        return panel;
    }

    @Override
    public List<Widget> getAtoms()
    {
        return Collections.singletonList(widget);
    }
    
}
