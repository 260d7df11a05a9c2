package com.zalvevio.api.clc.graphics.framework;

/**
 * A non-interactive canvas showing sequence positions, which can map a position to an image coordinate.
 * 
 */
public interface SequentialNonInteractiveCanvas {
 
    /**
     * Returns the image coordinates for a given sequence position (the coordinates of the center of the sequence position).
     * Note that the scale of the used image is needed to create correct coordinates.
     * @param position The sequence position to find coordinates for.
     * positions 0 <= pos < sequence length are valid. For other values the default value will be returned.
     * 
     * @param scaleInPixels the scale used for the created image
     * @param defaultValue the value to return for invalid position values.
     * @return  the x- (or y- coordinate) for the given position.
     */
    double getCoordinate(int position, double scaleInPixels, double defaultValue);
    
}
