package com.zalvevio.api.structure.viewer.editors;

/**
 * Holds one of the possible ways to draw molecules and surfaces.
 */
public final class DrawingStyle {
    /**
     * The different styles for drawing.
     */
    public enum Style {/**
     * Do not draw
     */
    NONE, /**
     * Wireframe
     */
    WIREFRAME,
        /**
         * Space fill
         */
        CPK,
        /**
         * Simple wireframe
         */
        SIMPLE_WIREFRAME,
        /**
         * Sticks
         */
        STICK,
        /**
         * Dotted surface
         */
        DOT,/**
     * Solid surface
     */
    SOLID,
        /**
         * Ball and sticks
         */
        BALL_AND_STICK;
    }

    /**
     * Equality and hash depend on the style alone, so two instances holding the same Style behave
     * as the same map key.
     */
    private final Style style;

    public DrawingStyle(Style s) {
        this.style = s;
    }

    /**
     * @return The style of this drawing
     */
    public Style getStyle() {
        return style;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((style == null) ? 0 : style.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DrawingStyle other = (DrawingStyle) obj;
        // Enum constants are singletons, so reference comparison is enough.
        if (style != other.style)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // A null style makes this throw NullPointerException, even though equals and hashCode
        // accept it.
        return style.toString();
    }

}
