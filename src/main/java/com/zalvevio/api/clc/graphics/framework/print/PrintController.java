package com.zalvevio.api.clc.graphics.framework.print;

/**
 * How a drawing is cut into pages when it is printed: which view bounds are the main ones, and
 * where the page breaks fall along each axis.
 */
public interface PrintController {

    /**
     * @return the index of the horizontal view bounds that hold the main drawing
     */
    int getMainHorizontalViewBounds();

    /**
     * @return the index of the vertical view bounds that hold the main drawing
     */
    int getMainVerticalViewBounds();

    /**
     * Splits the horizontal range from start to end into pieces no wider than maxWidth.
     *
     * @return the pieces as pairs of start and end, one pair after the other
     */
    double[] getHorizontalPositionRanges(double start, double end, double maxWidth);

    /**
     * Splits the vertical range from start to end into pieces no higher than maxHeight.
     *
     * @return the pieces as pairs of start and end, one pair after the other
     */
    double[] getVerticalPositionRanges(double start, double end, double maxHeight);

    /**
     * @return true when the drawing may be wrapped into several lines on a printed page
     */
    boolean isLineWrappingAllowedInPrint();
}
