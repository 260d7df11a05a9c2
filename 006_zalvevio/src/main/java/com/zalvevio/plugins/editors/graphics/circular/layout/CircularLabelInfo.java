/*
 * Holds one label anchored at an angle on a circle: its text, font, optional colours, and opaque
 * source and info objects. It also stores the unit direction of that angle, so the anchor can be
 * placed at any circle radius. Layouters split labels into sides with isLeftOfOrigo and sort them
 * with compareTo.
 */
package com.zalvevio.plugins.editors.graphics.circular.layout;

import java.awt.Color;
import java.awt.Font;

public final class CircularLabelInfo implements Comparable<CircularLabelInfo> {

    private final Object source;

    private final Object info;

    private final String label;

    private final Font font;

    private final Color frameColor;

    private final Color backgroundColor;

    private double radian;

    private double distance;

    private double baseX;

    private double baseY;

    public CircularLabelInfo(final String label, final Font font, final double radian, final double distance) {
        this(null, null, label, null, null, font, radian, distance);
    }

    public CircularLabelInfo(final Object source, final Object info, final String label, final Color backgroundColor, final Color frameColor, final Font font, final double radian, final double distance) {
        this.source = source;
        this.info = info;
        this.label = label;
        this.backgroundColor = backgroundColor;
        this.frameColor = frameColor;
        this.font = font;
        // Java's remainder keeps the sign of the dividend, so 7.0 becomes about 0.717 but -1.0
        // stays -1.0, which isLeftOfOrigo then reports as right of the centre.
        this.radian = radian % (2 * Math.PI);
        this.distance = distance;
        // Uses the unreduced angle, which has the same cosine and sine; y is negated so angles
        // below pi point upward where y grows downward, as in AWT drawing.
        this.baseX = Math.cos(radian);
        this.baseY = -Math.sin(radian);
    }

    @Override
    public int compareTo(final CircularLabelInfo o) {
        // Orders top to bottom: a label at pi/2 has baseY -1 and sorts before one at 3pi/2 with
        // baseY 1; labels with equal baseY compare as 0.
        return Double.compare(this.baseY, o.baseY);
    }

    public Object getSource() {
        return source;
    }

    public Object getInfo() {
        return info;
    }

    public String getLabel() {
        return label;
    }

    public Font getFont() {
        return this.font;
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public Color getFrameColor() {
        return this.frameColor;
    }

    public double getRadian() {
        return this.radian;
    }

    public boolean isLeftOfOrigo() {
        // Both bounds are strict, so angles of exactly pi/2 and 3pi/2 count as right of the
        // centre.
        return 0.5 * Math.PI < this.radian && this.radian < 1.5 * Math.PI;
    }

    public double getDistance() {
        return this.distance;
    }

    public double getSourceX(final double radius) {
        // Radius 100, distance 10, radian 0 gives x 110.
        return this.baseX * (radius + this.distance);
    }

    public double getSourceY(final double radius) {
        return this.baseY * (radius + this.distance);
    }

    @Override
    public String toString() {
        return "LabelInfo[" + label + ", " + radian + ", " + distance + "]";
    }
}
