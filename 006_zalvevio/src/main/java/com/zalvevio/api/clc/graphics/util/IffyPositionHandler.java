package com.zalvevio.api.clc.graphics.util;

/**
 * An <code>IffyPositionHandler</code> decides whether a given bounding range is an actual position.
 */
public interface IffyPositionHandler {
    
    /**
     * Returns true if the range given by its minimum and maximum coordinates is an actual position.
     */
    public boolean isActualPosition(double minX, double maxX, double minY, double maxY);

}
