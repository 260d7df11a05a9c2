package com.zalvevio.api.clc.graphics.framework;

/**
 * Drawing layers.
 *
 * Drawer elements can be added to a {@link com.zalvevio.api.clc.graphics.framework.image.AbstractLayeredDrawer} on
 * a given layer. The layers will then be drawn in order from back (BASE) to front (MOUSE_HOVER).
 */
public enum DrawingLayer {

    /**
     * The FLATTENED layer is very special. This layer can only be used for the root drawer and together with
     * flattening drawers. It is used when the drawers in the tree structure below are not drawn using the layered method,
     * but are instead flattened. No further layers are allowed above or below a flattened element.
     *
     * Using this layer on other drawers than flattening drawers may cause incorrect drawing ordering or crashes!!!
     */
    FLATTENED,

    /**
     * The BASE layer. All drawing that does not happen often, happens on the base layer. This includes all the drawing
     * except auto refresh and mouse hovers.
     */
    BASE,
    /**
     * Above the base layer.
     * For dynamic drawer that update during animation, the drawing is updated using this layer.
     * The drawing on this layer must be clipped to the drawers alocated space! If part goes outside
     * of the space, it can cause rendering problems
     */
    AUTO_REFRESH,
    /**
     * The MOUSE_HOVER layer. Drawing on this layer should be updated excessively.
     * Very small and with transparancy
     */
    MOUSE_HOVER ;
    
    /**
     * Checks if the supplied layer is the lowest used (with respect to invalidation and repainting)
     */
    public static boolean isBottomMost(DrawingLayer layer)
    {
        // Null and FLATTENED count as both bottom-most and top-most, because a flattened element
        // has no other layers above or below it.
        return layer == null || layer == FLATTENED || layer == BASE;
    }
    /**
     * Checks if the supplied layer is the topmost used (with respect to invalidation and repainting)
     */
    public static boolean isTopMost(DrawingLayer layer)
    {
        // MOUSE_HOVER is the last constant, so it is the front-most drawn layer.
        return layer == null || layer == FLATTENED || layer == MOUSE_HOVER;
    }
    
}
