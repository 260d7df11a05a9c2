/*
 * Mutable 2D vector for layout math. normalize, add, scale and rotate change this instance and
 * return it for chaining, so callers copy first when the original must stay intact.
 */
package com.zalvevio;

class Vector2 {
    double x, y;

    private double length;

    Vector2(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    private double computeLength() {
        this.length = Math.sqrt((this.x * this.x) + (this.y * this.y));
        return this.length;
    }

    /**
     * A zero vector gives an infinite factor, and both components become NaN.
     */
    Vector2 normalize() {
        final double invLength = 1.0 / computeLength();
        scale(invLength);
        return this;
    }

    Vector2 add(final Vector2 other) {
        this.x += other.x;
        this.y += other.y;
        return this;
    }

    Vector2 scale(final double fac) {
        this.x *= fac;
        this.y *= fac;
        return this;
    }

    Vector2 copy() {
        return new Vector2(this.x, this.y);
    }

    /**
     * Angle is in degrees and turns counter-clockwise in a y-up frame: (1,0) rotated by 90 gives
     * (0,1), up to rounding.
     */
    Vector2 rotate(final double angle) {
        final double rad = angle / 180.0 * Math.PI;
        final double cosa = Math.cos(rad);
        final double sina = Math.sin(rad);

        final double xres = cosa * this.x - this.y * sina;
        final double yres = sina * this.x + this.y * cosa;
        this.x = xres;
        this.y = yres;
        return this;
    }

    @Override
    public String toString() {
        return "(" + this.x + "," + this.y + ")";
    }

    /**
     * Builds a fresh vector, so the caller's values stay unchanged.
     */
    static Vector2 rotatedVector(final double x, final double y, final double angle) {
        return new Vector2(x, y).rotate(angle);
    }
}
