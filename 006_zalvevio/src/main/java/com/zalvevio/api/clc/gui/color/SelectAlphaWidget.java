/*
 * Maps an alpha between 0 and 1 onto a 0 to 100 slider placed between Transparent and Opaque
 * labels. Moving the slider passes the scaled value to the subclass through setAlpha, and update
 * loads getAlpha back into the slider.
 */
package com.zalvevio.api.clc.gui.color;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public abstract class SelectAlphaWidget {
    public static final int ALPHA_SLIDER_MAX = 100;

    private final JLabel minLabel = new JLabel("Transparent");
    private final JLabel maxLabel = new JLabel("Opaque");
    private final JSlider slider = new JSlider(0, ALPHA_SLIDER_MAX);
    private final JComponent component;

    public SelectAlphaWidget() {
        slider.addChangeListener(e -> {
            int value = slider.getValue();
            // Example: slider value 35 gives alpha 0.35; the 1.0 factor forces floating-point
            // division.
            double alpha = 1.0 * value / ALPHA_SLIDER_MAX;
            setAlpha(alpha);
        });

        // layout
        component = new JPanel(new BorderLayout());
        component.add(minLabel, BorderLayout.WEST);
        component.add(slider, BorderLayout.CENTER);
        component.add(maxLabel, BorderLayout.EAST);
    }

    protected abstract double getAlpha();

    protected abstract void setAlpha(double alpha);

    public void update() {
        double alpha = getAlpha();
        // Rounds to the nearest step, so 0.356 becomes 36. A changed value fires the listener,
        // which then calls setAlpha with the rounded 0.36.
        int value = (int) Math.round(alpha * ALPHA_SLIDER_MAX);
        slider.setValue(value);
    }

    public JLabel getMinLabel() {
        return minLabel;
    }

    public JLabel getMaxLabel() {
        return maxLabel;
    }

    public JSlider getSlider() {
        return slider;
    }

    public JComponent getComponent() {
        return component;
    }

    public void setEnabled(boolean enabled) {
        minLabel.setEnabled(enabled);
        maxLabel.setEnabled(enabled);
        slider.setEnabled(enabled);
    }
}
