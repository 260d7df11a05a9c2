package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.dotplot.SimpleDotPlotValue;

import java.io.ObjectStreamException;

/**
 * The DotPlot data. Provides you with the generated and adjustible data source
 * that any DotPlotViewer will accept.
 *
 * The implementation contains a small (not very general for sure) case to
 * increase the data resolution at lower zooms.
 *
 */
public final class SimpleDotPlot extends AbstractDotPlot implements DotPlot, Replaceable {

    private static final long serialVersionUID = 4034565932085880226L;

    /**
     * Constructor. Creates a new DotPlot object with the following properties:
     *
     * @param horizontalObject The horizontal object to set.
     * @param verticalObject The vertical object to set.
     * @param minimumLimit The minimum limit to set.
     * @param maximumLimit The maximum limit to set.
     * @param scores The scores to set.
     * @param horizontalName The horizontal name to set.
     * @param verticalName The vertical name to set.
     * @param entry The History Entry for this event
     */
    private SimpleDotPlot(
            Object horizontalObject,
            Object verticalObject,
            byte minimumLimit,
            byte maximumLimit,
            byte[][] scores,
            String horizontalName,
            String verticalName,
            HistoryEntry entry) {

        this.horizontalObject = horizontalObject;
        this.verticalObject = verticalObject;
        this.minimumLimit = minimumLimit;
        this.maximumLimit = maximumLimit;
        this.scores = scores;
        this.horizontalName = horizontalName;
        this.verticalName = verticalName;

        // Name and title always read "vertical vs horizontal".
        setName(this.verticalName + " vs " + this.horizontalName);
        this.title = getName();

        // This constructor builds the half-size copy. It calls setSubPlot again, so halving
        // repeats until one side is 400 or less. For example, 2000x1000 gives 1000x500, then
        // 500x250, and stops there.
        setSubPlot(entry);
    }

    /**
     * Make a new DotPlot from a DotPlotCalculator. Using a threshold on the
     * score. All scores lower than the threshold will be placed in a neutral
     * category. There is no guarantee that this neutral category will actually
     * be colored white, but it will have the same value, and this value will be
     * concistent on the DotPlot data. Thus, if a threshold of 4 is used, there
     * will be one shading of color that stands for "environment is poor enough
     * to not show this as a match", and different shades of color for how good
     * a match is, related to the threshold.
     *
     * @param calculator The calculator to use.
     * @param threshold The threshold to use.
     * @param entry The History Entry for this event
     */
    public SimpleDotPlot(DotPlotCalculator calculator, int threshold, HistoryEntry entry) {
        this(calculator, threshold, entry, null);
    }

    /**
     * Make a new DotPlot from a DotPlotCalculator. Using a threshold on the
     * score. All scores lower than the threshold will be placed in a neutral
     * category. There is no guarantee that this neutral category will actually
     * be colored white, but it will have the same value, and this value will be
     * concistent on the DotPlot data. Thus, if a threshold of 4 is used, there
     * will be one shading of color that stands for "environment is poor enough
     * to not show this as a match", and different shades of color for how good
     * a match is, related to the threshold.
     *
     * @param calculator The DotPlotCalculator to use.
     * @param threshold The threshold to use.
     * @param entry The History Entry for this event
     * @param progressMeasurer Object for measuring progress. Can be null.
     */
    public SimpleDotPlot(DotPlotCalculator calculator, int threshold, HistoryEntry entry, Activity progressMeasurer) {

        // setup
        this.horizontalObject = calculator.getHorizontalObject();
        this.verticalObject = calculator.getVerticalObject();
        this.horizontalName = calculator.getHorizontalName();
        this.verticalName = calculator.getVerticalName();

        setName(verticalName + " vs " + horizontalName);
        this.title = getName();

        // Stored scores are rescaled to 0..100 whatever the calculator's own range is, so every
        // value fits in a byte.
        this.minimumLimit = 0;
        this.maximumLimit = 100;

        int width = calculator.getWidth();
        int height = calculator.getHeight();

        int dataWidth = calculator.getDataWidth();
        int dataHeight = calculator.getDataHeight();
        // Centres the window scores in the full-size matrix. The margin is windowLength-1 cells;
        // with a window of 11 that is 5 on each side. With an even window, one more empty cell
        // lies at the far end. Margin cells stay 0.
        int offsetX = (width - dataWidth) / 2;
        int offsetY = (height - dataHeight) / 2;

        // Indexed [x][y], so getWidth is scores.length and getHeight is scores[0].length.
        scores = new byte[width][height];
        // No diagonal has more than min(dataWidth, dataHeight) cells, so one buffer of that size
        // is reused for every diagonal.
        int len = dataHeight;
        if (dataWidth < len) {
            len = dataWidth;
        }
        int[] tmpScores = new int[len];
        // adjust display min/max with threshold !
        int min = calculator.getMinimumLimit();
        // Raising min to the threshold makes every threshold-level score map to 0, the neutral
        // shade.
        if (min < threshold) {
            min = threshold;
        }
        int max = calculator.getMaximumLimit();
        // Example: min 4 and max 20 give a factor of 100/16 = 6.25, so a score of 12 is stored as
        // (12-4)*6.25 = 50.
        double factor = 100.0 / (max - min);
        int p;
        // initiate progress with number of values we need to compute 
        // (duplicate score in matrix corners for some windows)
        int q = 0;
        // Each window (x,y) lies on exactly one diagonal. Both loops together therefore count q up
        // to tq, and progress ends at 1.0.
        int tq = dataWidth * dataHeight;
        // first find the scores along the diagonals starting in the first row
        for (int x = 0; x < dataWidth; ++x) {
            int y = 0;
            // Only the first cell of a diagonal is computed in full, which takes k lookups. The
            // rest of the diagonal is propagated from it.
            tmpScores[0] = calculator.getScore(x, y);
            q++;
            p = 1;
            while ((x + p < dataWidth) && (y + p < dataHeight)) {
                tmpScores[p] = calculator.propagateScore(tmpScores[p - 1], x + p, y + p);
                q++;
                if (tmpScores[p] < threshold) {
                    tmpScores[p] = threshold;
                }
                p++;
            }
            // store values from tmpScores in scores
            p = 0;
            while ((x + p < dataWidth) && (y + p < dataHeight)) {
                scores[offsetX + x + p][offsetY + y + p] = (byte) ((tmpScores[p] - min) * factor);
                p++;
            }
            
            // report progress when done with the diagonal
            if (progressMeasurer != null) {
                // Stopping returns from the constructor. Diagonals not yet filled stay 0, and no
                // sub plot is built.
                if (progressMeasurer.shouldStop()) {
                    return;
                }
                progressMeasurer.setProgress(((double) q) / tq);
            }
        }

        // then find the scores along the diagonals starting in the first column
        for (int y = 1; y < dataHeight; ++y) {
            int x = 0;
            tmpScores[0] = calculator.getScore(x, y);
            q++;
            p = 1;
            while ((x + p < dataWidth) && (y + p < dataHeight)) {
                tmpScores[p] = calculator.propagateScore(tmpScores[p - 1], x + p, y + p);
                q++;
                if (tmpScores[p] < threshold) {
                    tmpScores[p] = threshold;
                }
                p++;
            }
            // store values from tmpScores in scores
            p = 0;
            while ((x + p < dataWidth) && (y + p < dataHeight)) {
                scores[offsetX + x + p][offsetY + y + p] = (byte) ((tmpScores[p] - min) * factor);
                p++;
            }
            // report progress when done with the diagonal
            if (progressMeasurer != null) {
                if (progressMeasurer.shouldStop()) {
                    return;
                }
                progressMeasurer.setProgress(((double) q) / tq);
            }
        }
        
        // Store the matrix for other sizes than the original
        setSubPlot(entry);
    }

    /**
     * Generates a sub dot plot of the current dot plot at half the size.
     * This is mainly used to speed up draw speeds at sizes that are
     * significantly different from the current size.
     *
     * @param entry A History Entry for this data.
     */
    private void setSubPlot(HistoryEntry entry) {
        // Store the matrix for other sizes than the original
        if (getWidth() > 400 && getHeight() > 400) {
            // Only plots larger than 400 on both sides get a half-size copy. Each copy cell is the
            // maximum of about a 2x2 block of this plot.
            subDotPlot = new SimpleDotPlot(horizontalObject, verticalObject,
                    minimumLimit, maximumLimit, getScores(getWidth() / 2, getHeight() / 2, 0, getWidth(), 0, getHeight()),
                    horizontalName, verticalName, entry);
        }
    }

    //***** IMPLEMENTATION OF THE DOTPLOT INTERFACE ***********************************************************************
    private Object horizontalObject;
    private Object verticalObject;
    private String horizontalName;
    private String verticalName;
    private byte minimumLimit;
    private byte maximumLimit;
    private byte[][] scores;
    /**
     * Stays null when either side is 400 or less, so getScores always samples this plot directly.
     */
    private DotPlot subDotPlot = null;
    private String title;

    /**
     * Implementation of the getMinimumLimit method. The minimum limit of the
     * dot plot data.
     *
     * @return the minimum limit
     */
    @Override
    public byte getMinimumLimit() {
        return minimumLimit;
    }

    /**
     * Implementation of the getMaximumLimit method. The maximum limit of the
     * dot plot data.
     *
     * @return The maximum limit
     */
    @Override
    public byte getMaximumLimit() {
        return maximumLimit;
    }

    /**
     * Implementation of the getWidth method. The width of the dot plot data.
     *
     * @return The width
     */
    @Override
    public int getWidth() {
        return scores.length;
    }

    /**
     * Implementation of the getHeight method. The height of the dot plot data.
     *
     * @return The height
     */
    @Override
    public int getHeight() {
        // Reads scores[0], so an empty scores array makes this throw.
        return scores[0].length;
    }

    /**
     * Implementation of the getHorizontalObject method. The horizontal object
     * within the dot plot data.
     *
     * @return The horizontal object
     */
    @Override
    public Object getHorizontalObject() {
        return horizontalObject;
    }

    /**
     * Implementation of the getVerticalObject method. The vertical object within
     * the dot plot data.
     *
     * @return The vertical object
     */
    @Override
    public Object getVerticalObject() {
        return verticalObject;
    }

    /**
     * Implementation of the getHorizontalName method. The horizontal name of the
     * dot plot data.
     *
     * @return The horizontal name
     */
    @Override
    public String getHorizontalName() {
        return horizontalName;
    }

    /**
     * Implementation of the getVerticalName method. The vertical name of the
     * dot plot data.
     *
     * @return The vertical name
     */
    @Override
    public String getVerticalName() {
        return verticalName;
    }

    /**
     * Implementation of the getScore method. Returns the score at the desired
     * coordinates
     *
     * @param x The x-coordinate of the data
     * @param y The y-coordinate of the data
     * @return The score value at the specified coordinates
     */
    @Override
    public byte getScore(final int x, final int y) {
        return scores[x][y];
    }

    /**
     * Implementation of the getScores method. If a subplot of the correct or
     * bigger size exists in the object, then this one should be used.
     *
     * @see com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot#getScores(int,
     * int, double, double, double, double)
     * @param width width
     * @param height height
     * @param startX startX
     * @param endX endX
     * @param startY startY
     * @param endY endY
     * @return scores matrix
     */
    @Override
    public byte[][] getScores(int width, int height, double startX, double endX, double startY, double endY) {

        // compute if a specified subdotplot is big enough
        if (subDotPlot != null) {
            int subWidth = subDotPlot.getWidth();
            // Maps the requested region into sub plot cells. With a half-size sub plot, the region
            // 0..1000 becomes 0..500.
            double subStartX = (double) subWidth * startX / getWidth();
            double subEndX = subWidth * endX / getWidth();
            int subHeight = subDotPlot.getHeight();
            double subStartY = subHeight * startY / getHeight();
            double subEndY = subHeight * endY / getHeight();
            // Uses the sub plot only if every output pixel still covers at least one sub plot
            // cell. For example, a 1000-wide region drawn at 300 pixels becomes 500 sub cells,
            // which is at least 300, so the sub plot is used and may recurse into its own sub
            // plot.
            if (width <= subEndX - subStartX && height <= subEndY - subStartY) {
                return subDotPlot.getScores(width, height, subStartX, subEndX, subStartY, subEndY);
            }
        }
        // Too few sub plot cells for the requested size, so this plot is sampled at full
        // resolution.
        return getScores(width, height, startX, endX, startY, endY, (x, y) -> scores[x][y]);
    }

    /** 
     * Utility method that recalculates scores to correspond with the specified
     * coordinates.
     * 
     * @param width      width
     * @param height     height
     * @param startX     start x
     * @param endX       end x
     * @param startY     start y 
     * @param endY       end y
     * @param scoreGetter object the responds with scores for given score coordinates 
     * @return new scores matrix
     */
    public static byte[][] getScores(int width, int height, double startX, double endX, double startY, double endY, ScoreGetter scoreGetter) {
        // Cells start at 0 and only rise. Each cell therefore ends with the largest non-negative
        // score mapped into it, negative scores never appear, and cells that nothing maps to stay
        // 0.
        byte[][] result = new byte[width][height];
        // Bounds are rounded to whole cells, and the cells read are start..end-1. The caller must
        // keep these inside the plot.
        int startIntX = (int) Math.round(startX);
        int endIntX = (int) Math.round(endX);
        int startIntY = (int) Math.round(startY);
        int endIntY = (int) Math.round(endY);
        int p[] = new int[endIntY - startIntY];
        for (int y = startIntY; y < endIntY; ++y) {
            // Row targets are the same for every column, so they are computed once. A cell centre
            // (y+0.5) is placed proportionally. For example, with a region of 0..500 and a height
            // of 250, y=3 gives 3.5/500*250 = 1.75, which is row 1.
            p[y - startIntY] = (int) Math.floor(((y + 0.5 - startY) / (endY - startY)) * height);
        }
        for (int x = startIntX; x < endIntX; ++x) {
            int resultX = (int) Math.floor(((x + 0.5 - startX) / (endX - startX)) * width);
            // A cell whose centre falls exactly on the region end maps to index width. That cell
            // is dropped rather than stored out of bounds.
            if (resultX == width) {
                // column not there
                continue;
            }
            for (int y = startIntY; y < endIntY; ++y) {
                int resultY = p[y - startIntY];
                if (resultY == height) {
                    // row not there
                    continue;
                }
                byte score = scoreGetter.getScore(x, y);
                if (result[resultX][resultY] < score) {
                    result[resultX][resultY] = score;
                }
            }
        }
        return result;
    }

    /**
     * Supplies the score of a source cell in full-plot coordinates. It is usually given as a
     * lambda.
     */
    public interface ScoreGetter {

        byte getScore(int x, int y);
    }

    // ********** DOTPLOTACCESSIBLEOJECT **************
    /**
     * Returns the title of this Dot Plot.
     *
     * @return The title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Sets the name of this Dot Plot. Fires the "titleChanged" event to all
     * DotPlotListeners registered.
     *
     * @param title The new title.
     */
    @Override
    public void setTitle(String title) {
        // The old value is read before the assignment so the edit can restore it. The edit is
        // posted before listeners are told.
        postEdit(new SetTitleUndo(title, getTitle(), SetTitleUndo.MAIN_TITLE));
        this.title = title;
        fireTitleChanged();
    }

    /**
     * Sets the name of the x-axis of this Dot Plot.Fires the
     * "horizontalNameChanged" event to all DotPlotListeners registered.
     *
     * @param title The new title.
     */
    @Override
    public void setHorizontalName(String title) {
        postEdit(new SetTitleUndo(title, getHorizontalName(), SetTitleUndo.XAXIS_TITLE));
        this.horizontalName = title;
        fireHorizontalNameChanged();
    }

    /**
     * Sets the name of the y-axis of this Dot Plot.Fires the
     * "verticalNameChanged" event to all DotPlotListeners registered.
     *
     * @param title The new title.
     */
    @Override
    public void setVerticalName(String title) {
        postEdit(new SetTitleUndo(title, getVerticalName(), SetTitleUndo.YAXIS_TITLE));
        this.verticalName = title;
        fireVerticalNameChanged();
    }

    /**
     * An inner class, so it holds its plot. titlePosition is both the label text and the selector
     * for which setter undo and redo call.
     */
    public class SetTitleUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -4147245797830144007L;
        private static final String MAIN_TITLE = "title";
        private static final String XAXIS_TITLE = "X-axis title";
        private static final String YAXIS_TITLE = "Y-axis title";
        private final String newTitle;
        private final String oldTitle;
        private final String titlePosition;

        public SetTitleUndo(String newTitle, String oldTitle, String titlePosition) {
            super(SimpleDotPlot.this);
            this.newTitle = newTitle;
            this.oldTitle = oldTitle;
            this.titlePosition = titlePosition;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo change " + titlePosition;
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo change " + titlePosition;
        }

        @Override
        protected void performUndo() {

            // Any position other than the main or X-axis title is treated as the Y-axis title.
            if (titlePosition.equals(MAIN_TITLE)) {
                SimpleDotPlot.this.setTitle(oldTitle);
            } else if (titlePosition.equals(XAXIS_TITLE)) {
                SimpleDotPlot.this.setHorizontalName(oldTitle);
            } else {
                SimpleDotPlot.this.setVerticalName(oldTitle);
            }
        }

        @Override
        protected void performRedo() {

            if (titlePosition.equals(MAIN_TITLE)) {
                SimpleDotPlot.this.setTitle(newTitle);
            } else if (titlePosition.equals(XAXIS_TITLE)) {
                SimpleDotPlot.this.setHorizontalName(newTitle);
            } else {
                SimpleDotPlot.this.setVerticalName(newTitle);
            }
        }
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.dotplot.SimpleDotPlot";
    }

    //************************************************
    //********** INHERITED FROM THE ClcObject ********
    //************************************************
    public SimpleDotPlot() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Serialized as a SimpleDotPlotValue. The scores array and the sub plot are assigned
        // without copying, so the sub plot is written as well.
        SimpleDotPlotValue sdpv = new SimpleDotPlotValue();
        super.writeReplaceClcObject(sdpv);
        sdpv.horizontalObject = horizontalObject;
        sdpv.verticalObject = verticalObject;
        sdpv.title = title;
        sdpv.horizontalName = horizontalName;
        sdpv.verticalName = verticalName;
        sdpv.minimumLimit = minimumLimit;
        sdpv.maximumLimit = maximumLimit;
        sdpv.scores = scores;
        sdpv.subDotPlot = subDotPlot;
        return sdpv;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        SimpleDotPlotValue sdpv = (SimpleDotPlotValue) value;
        super.restoreStateClcObject(sdpv);
        horizontalObject = sdpv.horizontalObject;
        verticalObject = sdpv.verticalObject;

        // A null title falls back to the object's name. Null axis names fall back to fixed
        // defaults.
        if (sdpv.title == null) {
            title = getName();
        } else {
            title = sdpv.title;
        }

        if (sdpv.horizontalName == null) {
            horizontalName = "Sequence 1";
        } else {
            horizontalName = sdpv.horizontalName;
        }

        if (sdpv.verticalName == null) {
            verticalName = "Sequence 2";
        } else {
            verticalName = sdpv.verticalName;
        }

        minimumLimit = sdpv.minimumLimit;
        maximumLimit = sdpv.maximumLimit;
        scores = sdpv.scores;
        // The stored sub plot must be a DotPlot or null, otherwise the cast throws.
        subDotPlot = (DotPlot) sdpv.subDotPlot;
    }

    @Override
    public String getTypeName() {
        return "Simple Dot Plot";
    }
}
