package com.zalvevio.api.clc.graphics.util;

/**
 * A simple <code>NullIffyPositionHandler</code> returns true always on {@link #isActualPosition(double, double, double, double)}.
 * Use the default constant {@link #NULL_INSTANCE} rather than instantiating multiple objects when possible.
 * 
 */
public class NullIffyPositionHandler implements IffyPositionHandler {

    /**
     * A NullIffyPositionHandler always returns true.
     */
    public static final IffyPositionHandler NULL_INSTANCE = new NullIffyPositionHandler();
    
    /**
     * Every range counts as an actual position, so this handler turns off any filtering by range.
     */
    @Override
    public boolean isActualPosition(double minX, double maxX, double minY, double maxY) {
        return true;
    }
    
}
