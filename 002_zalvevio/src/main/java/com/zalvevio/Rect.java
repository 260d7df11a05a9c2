/*
 * Immutable integer rectangle used to accumulate drawing bounds, such as the label boxes that
 * HelixLoop.paint merges.
 */
package com.zalvevio;

public class Rect {
    private final int x, y, width, height;

    Rect(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the x
     */
    public int getX() {
        return this.x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return this.y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return this.height;
    }

    @Override
    public String toString() {
        return this.x + "," + this.y + "," + this.width + "," + this.height;
    }

    /**
     * Treats y as the top edge, with height reaching toward smaller y. It keeps the smallest left,
     * the largest top, the largest right and the smallest bottom (y - height). Example: (0,0,1,1)
     * merged with (10,20,15,15) gives bottom min(5, -1) = -1, so the result is (0,20,25,21).
     */
    Rect union(final Rect r) {
        final int newX = Math.min(r.getX(), this.x);
        final int newY = Math.max(r.getY(), this.y);

        final int newW = Math.max(r.getX() + r.getWidth(), this.x + this.width);
        final int newH = Math.min(r.getY() - r.getHeight(), this.y - this.height);

        return new Rect(newX, newY, newW - newX, newY - newH);
    }
}
