/*
 * A JPanel that can freeze its preferred size: until fixPreferredSize() is called it reports the
 * live layout size, and afterwards it keeps returning that snapshot even if its children or layout
 * change.
 */
package com.zalvevio.api.clc.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FixedPreferredSizePanel extends JPanel {

    private static final long serialVersionUID = -2862706855408081570L;
    private Dimension fixedPreferredSize = null;

    public FixedPreferredSizePanel(LayoutManager lm) {
        super(lm);
    }

    public void fixPreferredSize() {
        // Measures through super rather than this override, so a second call re-measures and
        // replaces the frozen size.
        fixedPreferredSize = super.getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        if (fixedPreferredSize == null) {
            return super.getPreferredSize();
        } else {
            return fixedPreferredSize;
        }
    }

}
