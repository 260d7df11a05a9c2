/*
 * Draws a Swing slider with a grey-scale gradient track and a round knob, and maps the knob's x
 * position to a transparency fraction from 0 to 1. Dragging moves the knob and repaints; releasing
 * moves it and notifies listeners. paintComponent clamps the knob, recomputes the fraction and
 * fires change events when it changes, so listeners are also notified during drag repaints. A
 * knobPosition of Integer.MAX_VALUE tells the first paint to place the knob from the stored
 * transparency, since the width is only known then.
 */
package com.zalvevio.api.structure.viewer.editors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple transparency slider.
 */
class TransparencySlider extends JPanel implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 1L;
    private static final Color SHADOW_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.2f);

    /**
     * The knob centre in pixels, or Integer.MAX_VALUE until the first paint.
     */
    private int knobPosition;
    /**
     * 0 at the left end of the track (x = indent), 1 at the right end.
     */
    private float transparency = 1.0f;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * True from the first drag event until release, so listeners can tell intermediate changes
     * from the final one.
     */
    private boolean isDragging;

    TransparencySlider(float transparency) {
        this.transparency = transparency;
        knobPosition = Integer.MAX_VALUE;

        addMouseListener(this);
        addMouseMotionListener(this);

        setPreferredSize(new Dimension(100, 25));
    }

    public float getTransparency() {
        return transparency;
    }

    public boolean isDragging() {
        return isDragging;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }

        // Stores the raw x position, which may lie outside the track; clamping happens in
        // paintComponent.
        knobPosition = e.getX();

        isDragging = true;
        repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }

        knobPosition = e.getX();
        isDragging = false;
        repaint();
        // This reports the currently stored value. The value for the new knob position is computed
        // in the next paint, which fires again if it differs.
        sendEvents();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color bgColor = getParent().getBackground();

        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        int h = getHeight();
        int centerY = h / 2;
        int yOffset = 3;

        int indent = 30;
        // The track spans from x = 30 to x = width − 10. For a width of 100, slideWidth is 60 and
        // the track runs from 30 to 90.
        int slideWidth = getWidth() - indent - 10;

        if (knobPosition == Integer.MAX_VALUE) {
            // Just initialize.
            knobPosition = (int) (slideWidth * transparency + indent);
            transparency = (float) (knobPosition - indent) / slideWidth;
        } else {
            // Clamping example: a release at x = 95 on width 100 becomes 90, which gives a
            // transparency of 1.0.
            if (knobPosition < indent) {
                knobPosition = indent;
            }

            if (knobPosition > slideWidth + indent) {
                knobPosition = slideWidth + indent;
            }

            // Events fire only on an actual change, so a repaint with the same knob position stays
            // silent.
            float newTransparency = (float) (knobPosition - indent) / slideWidth;
            if (transparency != newTransparency) {
                transparency = newTransparency;
                sendEvents();
            }
        }


        g2d.setPaint(new GradientPaint(indent, 0, adjustColor(Color.WHITE), slideWidth, 0, adjustColor(Color.BLACK)));
        g.fillRoundRect(indent, centerY - yOffset / 2, slideWidth, yOffset, 4, 4);

        g2d.setPaint(adjustColor(Color.BLACK));
        g.drawRoundRect(indent, centerY - yOffset / 2, slideWidth, yOffset, 4, 4);

        // Draw knob.
        int knobRadius = h / 2 + 3;
        // knobRadius is used as the diameter: with a height of 25 it is 15, and the circle is
        // centred on knobPosition. The shadow is 1 px larger and offset by 1 px.
        g2d.setPaint(adjustColor(SHADOW_COLOR));
        g.fillOval(knobPosition - knobRadius / 2 + 1, centerY - knobRadius / 2 + 1, knobRadius + 1, knobRadius + 1);

        g2d.setPaint(adjustColor(Color.WHITE));
        g.fillOval(knobPosition - knobRadius / 2, centerY - knobRadius / 2, knobRadius, knobRadius);

        g2d.setPaint(adjustColor(Color.BLACK));
        g.drawOval(knobPosition - knobRadius / 2, centerY - knobRadius / 2, knobRadius, knobRadius);
    }

    /**
     * When disabled, every colour is blended 80% toward the parent's background, so the slider
     * looks faded.
     */
    private Color adjustColor(Color in) {
        if (isEnabled()) {
            return in;
        }

        return mix(in, getParent().getBackground(), 0.8);
    }

    private static Color mix(Color c1, Color c2, double strength) {
        int r = mixInt(c1.getRed(), c2.getRed(), strength);
        int g = mixInt(c1.getGreen(), c2.getGreen(), strength);
        int b = mixInt(c1.getBlue(), c2.getBlue(), strength);
        int a = mixInt(c1.getAlpha(), c2.getAlpha(), strength);

        return new Color(r, g, b, a);
    }

    private static int mixInt(int a, int b, double strength) {
        // Linear blend truncated to int. For example, a = 0, b = 200, strength 0.8 gives 0·0.2 +
        // 200·0.8 = 160.
        return (int) (a * (1.0 - strength) + b * strength);
    }

    /**
     * Each listener gets its own ChangeEvent, in the order listeners were added.
     */
    private void sendEvents() {
        for (ChangeListener al : listeners) {
            al.stateChanged(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
}
