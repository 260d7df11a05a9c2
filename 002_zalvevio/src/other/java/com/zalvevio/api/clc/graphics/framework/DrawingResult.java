package com.zalvevio.api.clc.graphics.framework;

/**
 * Result code from Drawable.drawResult. See parameter there for details.
 */
public enum DrawingResult {
    /** 
     * Normal drawing, no special transmission of information
     */
    NORMAL,
    /**
     * Element not drawn, needs to be redrawn correctly later
     */
    INVALIDATED ,
    /**
     * Revalidated, it is not needed to draw this element now, the size has changed.
     */
    REVALIDATED;
    /**
     * If one of the results is "NORMAL", return the other result value
     */
    static DrawingResult combine(DrawingResult r1, DrawingResult r2)
    {
        // The first argument wins when both are non-NORMAL: combine(INVALIDATED, REVALIDATED)
        // gives INVALIDATED.
        if (r1 == NORMAL)
        {
            return r2;
        }
        else
        {
            return r1;
        }
    }
}
