/*
 * Shows a wrapped widget with a small grey hint line underneath it in one panel. It reports the
 * wrapped widget as its only atom. The wrapped widget's enabled and visible properties are tied to
 * the hinted widget's own.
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

public class HintedWidget extends AbstractWidget {
    private final JPanel panel;
    private final Widget widget;
    private final JLabel hintLabel;

    public static HintedWidget create(WidgetId id, Widget widget, String text) {
        return new HintedWidget(id, widget, text);
    }

    private HintedWidget(WidgetId id, Widget widget, String hint) {
        super(id);

        this.widget = widget;

        hintLabel = new JLabel(hint);
        // The hint is drawn at 9 points, in grey.
        hintLabel.setFont(hintLabel.getFont().deriveFont(9f));
        hintLabel.setForeground(Color.GRAY);

        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // The widget sits in row 0 and fills the width; the hint sits in row 1 at its natural
        // size, aligned left.
        panel.add(widget.getComponent(), new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(hintLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        registerComponent(panel);

        // One-way bindings connect the wrapped widget's enabled and visible state to this
        // widget's.
        Binder.bindOneWay(this.widget.getEnabledProperty(), getEnabledProperty());
        Binder.bindOneWay(this.widget.getVisibleProperty(), getVisibleProperty());
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public List<Widget> getAtoms() {
        return Collections.singletonList(widget);
    }
}
