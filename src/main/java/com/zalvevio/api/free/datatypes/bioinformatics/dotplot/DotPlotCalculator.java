package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

/**
 * Computes the scores of a dot plot of a horizontal against a vertical object, each score being
 * that of a window starting at data position (x, y).
 */
public interface DotPlotCalculator {

    /**
     * The lowest score shown.
     */
    public int getMinimumLimit();

    /**
     * The highest score shown.
     */
    public int getMaximumLimit();

    public Object getHorizontalObject();

    public Object getVerticalObject();

    public String getHorizontalName();

    public String getVerticalName();

    /**
     * The width of the plot, the length of the horizontal object.
     */
    public int getWidth();

    /**
     * The height of the plot, the length of the vertical object.
     */
    public int getHeight();

    /**
     * The number of scored positions across.
     */
    public int getDataWidth();

    /**
     * The number of scored positions down.
     */
    public int getDataHeight();

    /**
     * The score of the window at (x, y).
     */
    public int getScore(int x, int y);

    /**
     * The score of the window at (x, y), computed from lastScore, the score of the window at
     * (x - 1, y - 1).
     */
    public int propagateScore(int lastScore, int x, int y);
}
