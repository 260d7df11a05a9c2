/*
 * Draws a progress line lineHeight pixels tall along the top of the panel, filled from the left in
 * proportion to currentStep out of steps.
 */
package com.zalvevio.framework.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

class SplashProgressBar extends JPanel {

    private static final long serialVersionUID = -989534855626636879L;
    private final int steps;
    private int currentStep;
    
    protected Color foregroundColor;
    protected int lineHeight = 1;
    
    SplashProgressBar(int steps, Color foreground, Color background) {
    	foregroundColor = foreground;
        setBackground(background);
        this.steps = steps;
        // Starts at step 1, so one step is already shown before any update.
        currentStep = 1;
    }

    /**
     * Does not repaint; the new width appears on the next paint.
     */
    public void setCurrentStep(int step) {
        this.currentStep = step;
    }

    /**
     * For example, a width of 400 with 8 steps at step 3 gives 50 pixels per step and a 150 pixel
     * line; the cast drops any fraction.
     */
    private int calcWidth() {
        double bounds = getBounds().getWidth();
        double stepWidth = bounds / this.steps;
        double currentWidth = stepWidth * this.currentStep;
        return (int) currentWidth;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(foregroundColor);
        g.fillRect(0, 0, calcWidth(), lineHeight);
    }

    @Override
    public Dimension getPreferredSize() {
        // A preferred width of 0 leaves the width to the surrounding layout.
        return new Dimension(0, lineHeight);
    }
}
