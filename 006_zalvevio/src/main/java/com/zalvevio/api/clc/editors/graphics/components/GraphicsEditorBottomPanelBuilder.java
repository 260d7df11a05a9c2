/*
 * Builds a horizontal Swing panel for the bottom of a graphics editor, with its components centred
 * between glue on both sides and 5-pixel gaps between them. Call begin(), then add() and
 * transferFocusTo() as needed, and finish() last, because finish appends the closing glue.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GraphicsEditorBottomPanelBuilder {

    private final JPanel panel;
    private boolean first = true;

    public GraphicsEditorBottomPanelBuilder() {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        panel.add(Box.createHorizontalGlue());
    }

    public GraphicsEditorBottomPanelBuilder transferFocusTo(final JComponent component) {
        // Each call adds one more mouse listener, and a press on the panel itself moves focus to
        // the given component.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                component.requestFocus();
            }
        });
        return this;
    }

    public GraphicsEditorBottomPanelBuilder add(JComponent component) {
        // The gap goes before every component except the first, so three components get two gaps.
        if (!first) {
            panel.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        panel.add(component);
        first = false;
        return this;
    }

    

    public static GraphicsEditorBottomPanelBuilder begin() {
        return new GraphicsEditorBottomPanelBuilder();
    }

    public JPanel finish() {
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

}
