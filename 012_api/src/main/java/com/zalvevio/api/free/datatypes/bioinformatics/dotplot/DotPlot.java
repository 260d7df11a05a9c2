package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * The DotPlot object. Used to display dot plots of sequences. Objects
 * implementing this interface may be displayed in a DotPlotViewer, through
 * DotPlotSource. Example of implementing classes is
 * {@link com.zalvevio.api.free.datatypes.bioinformatics.dotplot.SimpleDotPlot}.
 *
 */
public interface DotPlot extends ClcObject, DotPlotAccessibleObject {

    /**
     * Should return the minimum limit of score values. The actual score values
     * may be lower, but that is determined by the Dot Plot generator. A "proper"
     * implementation should scale the score values to this range when ask for
     * scores. For example, if the actual dot plot has values from (-20,100), all
     * values lower than 0 should be set to 0, and the values of 0-100 should be
     * scaled to 0-255
     *
     * @return The minimum limit of the score values.
     */
    byte getMinimumLimit();

    /**
     * Should return the maximum limit of score values. The actual score values
     * may be lower, but that is determined by the Dot Plot generator. A "proper"
     * implementation should scale the score values to this range when they are
     * asked for. For example, if the actual dot plot has values from (-20,100),
     * all values lower than 0 should be set to 0, and the values of 0-100
     * should be scaled to 0-255
     *
     * @return The maximum limit of the score values.
     */
    byte getMaximumLimit();

    /**
     * Should return the width of the dot plot.
     *
     * @return The width of the dot plot.
     */
    int getWidth();

    /**
     * Should return the height of the dot plot.
     *
     * @return The height of the dot plot.
     */
    int getHeight();

    /**
     * Must return the horizontal source object of the dot plot. For example, if the
     * dot plot is for two sequences S and S' then the S' should be return by
     * this method. If implementing the SequenceSegmentSource, the segments of
     * the horizontal object will be displayed in the horizontal direction of the
     * dot plot, since they all have the same y-value.
     *
     * @return The horizontal source of the dot plot.
     */
    Object getHorizontalObject();

    /**
     * Must return the vertical source object of the dot plot. For example, if the
     * dot plot is for two sequences S and S' then the S' should be return by
     * this method. If implementing the SequenceSegmentSource, the segments of
     * the horizontal object will be displayed in the vertical direction of the
     * dot plot, since they all have the same x-value.
     *
     * @return The vertical source of the dot plot.
     */
    Object getVerticalObject();

    /**
     * Should return the name of the horizontal object. For example, if the
     * horizontal source is a sequence, this method should return the name of the
     * sequence.
     *
     * @return The title of the horizontal direction.
     */
    String getHorizontalName();

    /**
     * Should set the name of the horizontal object on the dot plot. If the dot
     * plot has a single title, this should change the second part. For example,
     * on the title "Dot plot of Sequence 1 vs Sequence 2", this call with the
     * parameter "foo" should change the title to "Dot plot of Sequence 1 vs
     * foo".
     *
     * @param name The name to set.
     */
    void setHorizontalName(String name);

    /**
     * Should return the name of the vertical object. For example, if the
     * vertical source is a sequence, this method should return the name of the
     * sequence.
     *
     * @return The title of the vertical direction.
     */
    String getVerticalName();

    /**
     * Should set the name of the vertical object on the dot plot. If the dot
     * plot has a single title, this should change the second part. For example,
     * on the title "Dot plot of Sequence 1 vs Sequence 2", this call with the
     * parameter "foo" should change the title to "Dot plot of Sequence 2 vs
     * foo".
     *
     * @param name The name to set.
     */
    void setVerticalName(String name);

    /**
     * Should return the score of the pixel at position x,y in the dot plot. Note
     * that the score has to scaled between getMinimumLimit() and
     * getMaximumLimit().
     *
     * @param x The x-coordinate of the pixel
     * @param y The y-coodrinate of the pixel
     * @return The score at the pixel
     */
    byte getScore(int x, int y);

    /**
     * Return a score matrix of the specified size. Since the actual data matrix
     * would have the same size as the dot plot, but since it is often wanted to
     * show the plot using a lower resolution, this method has been added. For
     * example, if the actual dot plot of a size (500,500) is to be shown at a
     * resolution of 250,250 this method with size (250,250) will return a matrix
     * of the correct size (250,250). This matrix will contain the "best" scores
     * of the area in the real dot plot contributing to a pixel in the shown dot
     * plot.
     * <p>
     * The region must be given in the same coordinate system as the original dot
     * plot, e.g. (0,0)-(500,500). If startX = 0 and endX = width there should be
     * no space to the left and right of the computed dot plot matrix, and if
     * startY = 0 and endY = height there should be no space on the upper and
     * lower side of the computed dot plot matrix.
     *
     * @param width The width of the matrix to return
     * @param height The height of the matrix to return
     * @param startX The x-coordinate of the region start (NOTE: not an integer!)
     * @param endX The x-coordinate of the region end (NOTE: not an integer!)
     * @param startY The y-coordinate of the region start (NOTE: not an integer!)
     * @param endY The y-coordinate of the region end (NOTE: not an integer!)
     * @return The matrix of the neighbourhood scores.
     */
    byte[][] getScores(int width, int height, double startX, double endX, double startY, double endY);

    /**
     * Get the horizontal guide lines. Guide lines are represented as line
     * positions in the X component of the dot plot coordinate system. A guide
     * line on the position x will be painted as a vertical line with constant x
     * coordinate. These lines are drawn on top of the data. The inclusion of
     * guide lines is not necessary, since the implementation will simply return
     * an empty list. If not empty, the list must be sorted.
     *
     * @return The y coordinates of the horizontal guide lines.
     */
    default int[] getHorizontalGuideLines() {
        // By default there are no guide lines. Overrides must return a sorted array. Horizontal
        // guide lines are x positions and are drawn as vertical lines on top of the data. A new
        // array is returned on each call, so a caller may modify it.
        return new int[0];
    }

    /**
     * Get the vertical guide lines. Guide lines are represented as line
     * positions in the Y component of the dot plot coordinate system. A guide
     * line on the position y will be painted as a horizontal line with constant y
     * coordinate. These lines are drawn on top of the data. The inclusion of
     * guide lines is not necessary, since the implementation will simply return
     * an empty list. If not empty, the list must be sorted.
     *
     * @return The x coordinates of the vertical guide lines.
     */
    default int[] getVerticalGuideLines() {
        // By default there are no guide lines. Overrides must return a sorted array. Vertical
        // guide lines are y positions and are drawn as horizontal lines on top of the data. A new
        // array is returned on each call.
        return new int[0];
    }

    /**
     * Get the horizontal sub axes. For example, if we are making a dot plot
     * between genomes, and the object lies in the X coordinate of the dot-plot,
     * we would get a list of the chromosomes of the genome. If sub axes were
     * infinite, this list would be empty
     *
     * @return The horizontal sub axes.
     */
    default List<Pair<String, Integer>> getHorizontalSubAxes() {
        // An empty list means the horizontal axis is not split into sub axes. List.of() is
        // immutable, so callers must not add to the returned list. Overrides return one pair per
        // sub axis, such as one per chromosome of a genome.
        return List.of();
    }

    /**
     * Get the vertical sub axes. For example, if we are making a dot plot
     * between genomes, and the object lies in the Y coordinate of the dot-plot,
     * we would get a list of the chromosomes of the genome. If sub axes were
     * infinite, this list would be empty
     *
     * @return The vertical sub axes.
     */
    default List<Pair<String, Integer>> getVerticalSubAxes() {
        // An empty list means the vertical axis is not split into sub axes. List.of() is
        // immutable, so callers must not add to the returned list. Overrides return one pair per
        // sub axis.
        return List.of();
    }

    /**
     * Must add a DotPlotListener to the dot plot, to listen for changes such as
     * title changing.
     *
     * @param listener The listener to add.
     */
    void addDotPlotListener(DotPlotListener listener);

    /**
     * Must remove a previously added DotPlotListener.
     *
     * @param listener The listener to remove.
     */
    void removeDotPlotListener(DotPlotListener listener);

    /**
     * Must return the title of the dot plot. When the dot plot is created this
     * title must be set to the title of the DotPlot object.
     *
     * @return The title of the dot plot.
     */
    String getTitle();

    /**
     * Must set the title of the dot plot.
     *
     * @param title The title to set.
     */
    void setTitle(final String title);

    /**
     * Redeclared only to tie the DotPlot contract to its accessor. AbstractDotPlot returns an
     * accessor that also implements MutableDotPlotAccessor and DynamicDotPlotAccessor.
     */
    @Override
    DotPlotAccessor getDotPlotAccessor();
}
