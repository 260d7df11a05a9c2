/*
 * A JPanel whose minimum and preferred heights always equal the constructor's height, while both
 * widths still come from the superclass and its layout.
 */
package com.zalvevio.api.clc.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FixedHeightPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Not validated; a zero or negative value goes straight into both reported sizes.
     */
    private final int height;

    public FixedHeightPanel(int height) {
        this.height = height;
    }

    public FixedHeightPanel(LayoutManager lm, int height) {
        super(lm);
        this.height = height;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        return new Dimension(size.width, height);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(size.width, height);
    }
}
