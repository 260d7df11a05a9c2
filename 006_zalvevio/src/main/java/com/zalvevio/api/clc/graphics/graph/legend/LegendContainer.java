/*
 * Lays out a stacked list of legend text nodes, with a figure for each one drawn by the
 * environment and an optional background frame. Captions are added through addLegend or
 * addLegendText, which grow the width and height. layout then stacks the captions downward from
 * the container origin, records the vertical centre of each figure, builds the eleven anchor
 * positions from the measured size, and either applies the default anchor or hands the anchors to
 * an interactive handler. In interactive environments the constructor wires mouse enter/exit
 * callbacks, a caption change listener and an optional drag handler, and cleanup unregisters the
 * change listener. Two inner child nodes do the drawing: one fills and outlines the frame, and one
 * draws each figure at its recorded offset.
 */
package com.zalvevio.api.clc.graphics.graph.legend;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithIsInteractive;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.graphics.legend.MultipleCategoryLegendNode;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Legend container of a drawing.
 * <p/>
 * This legend container is used in cooperation with drawing nodes. It holds no legend texts
 * till {@link #addLegend(String, int, TextNode.TextNodeEnvironment)} is called for
 * initialization. Use the {@link #setDefaultPosition(int)} to specify the location, or use
 * {@link com.zalvevio.api.clc.graphics.graph.legend.NoLegendDrawingNode} if no legend should be displayed.
 * <p/>
 * The environment takes care of drawing the legend figures; this component draws the optional frame
 * and does the layout.
 */
public class LegendContainer extends ChildDrawingNode {

    /**
     * Width of the legend text nodes.
     */
    public static final int LEGEND_TEXT_WIDTH = 100;

    /**
     * Alignment of the legend text nodes.
     */
    public static final int LEGEND_TEXT_ALIGN = 0;
    /**
     * Tolerance around the legend box, used by isInside for hit testing.
     */
    private static final double MARGIN = 2.5;
    /**
     * Constants used to offset the text away from the drawing.
     */
    private static final double SPACE_BEFORE_TEXT = 40.0;
    /**
     * Text lines are drawn with this spacing.
     */
    private static final double VERTICAL_SPACING = 5.0;

    /**
     * populatePositions uses the negative of this as the bottom y of every anchor.
     */
    private static final int BOTTOM_Y_OFFSET = 5;
    /**
     * Inside east-side anchors shift left by the width plus this gap, and the frame shifts right
     * by this amount when the legend sits outside the plot.
     */
    private static final int RIGHT_X_OFFSET = 5;


    // Various standard positions.

    public static final int NORTH_WEST = 0;
    /**
     * Each position constant is also the index of its anchor in the positions array.
     */
    public static final int NORTH = 1;
    public static final int NORTH_EAST = 2;
    public static final int EAST = 3;
    public static final int SOUTH_EAST = 4;
    public static final int SOUTH = 5;
    public static final int SOUTH_WEST = 6;
    public static final int WEST = 7;

    /**
     * Outside positions share the scalable x of the east positions, but keep a fixed x of zero
     * instead of shifting left by the width.
     */
    public static final int NORTH_EAST_OUTSIDE = 8;
    public static final int EAST_OUTSIDE = 9;
    public static final int SOUTH_EAST_OUTSIDE = 10;


    private final LegendContainerEnvironment environment;
    /**
     * One slot per legend, filled by index through addLegendText; layout and the change listener
     * read these slots.
     */
    private TextNode[] legendTexts;
    /**
     * Vertical centre of each figure relative to the container; layout computes it and
     * DrawLegendNode reads it.
     */
    private double[] legendFigureOffsets;
    /**
     * Widest text plus SPACE_BEFORE_TEXT; it only ever grows, and layout does not reset it.
     */
    private double width;
    private double height = 0.0;
    /**
     * Eleven slots, one per position constant from 0 to 10; they stay empty until
     * populatePositions runs.
     */
    private final ScalablePosition[] positions = new ScalablePosition[11];
    private int defaultPositionIndex = SOUTH_EAST_OUTSIDE;
    /**
     * Null when the environment is not interactive or declines dragging; the position logic then
     * falls back to defaultPositionIndex.
     */
    private InteractiveLegendHandler interactiveLegendHandler;
    private LegendChangeListener legendChangeListener;


    /**
     * Figures are translated to this x, and DrawLegendNode skips them when maxX is below it.
     */
    public static final double LEGEND_CENTER_X = 20.0;
    public static final double LEGEND_BASE_SIZE = 4.0;


    public interface LegendContainerEnvironment extends DrawingNodeEnvironmentWithIsInteractive {

        /**
         * The constructor calls this only when isInteractive() is true, so non-interactive
         * environments can keep the default.
         */
        default InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
            throw new UnsupportedOperationException("This method should be overridden if isInteractive() returns true");
        }


        default void addLegendChangeListener(LegendChangeListener listener) {
        }

        default void removeLegendChangeListener(LegendChangeListener listener) {
        }

        default void onDrawingLegendNode(final ChildDrawingNode childDrawingNode, final int seriesIndex) {
        }

        /**
         * Called once per legend index with the graphics already translated to the figure centre;
         * the caller restores the transform afterwards.
         */
        default void drawLegendFigure(Graphics2D g2d, final int index) {
        }

        /**
         * By default no frame is drawn.
         */
        default boolean isDrawLegendFrame() {
            return false;
        }

    }

    public interface LegendChangeListener {
        void onLegendChanged(int index, java.lang.String legend);
    }


    public LegendContainer(LegendContainerEnvironment environment, int legendCount) {
        this.environment = environment;

        final int numberOfLegends = legendCount;
        legendTexts = new TextNode[numberOfLegends];

        // Non-interactive containers get no mouse listeners, no change listener and no drag
        // handler.
        if (environment.isInteractive()) {
            final InteractiveLegendEnvironment interactiveEnvironment = environment.getInteractiveLegendEnvironment();
            final MouseInputListener mouseListener = new MouseInputAdapter() {
                @Override
                public void mouseEntered(final MouseEvent event) {
                    interactiveEnvironment.onMouseEnteredLegend(LegendContainer.this);
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    interactiveEnvironment.onMouseExitedLegend(LegendContainer.this);

                }
            };
            addMouseInputListener(mouseListener);

            legendChangeListener = new LegendChangeListener() {
                @Override
                public void onLegendChanged(final int index, final java.lang.String legend) {
                    // Replaces the caption of an existing text node, so that slot must already
                    // hold a node from addLegendText.
                    legendTexts[index].setText(legend);
                }
            };
            environment.addLegendChangeListener(legendChangeListener);

            // A null handler leaves the legend at the anchor chosen by defaultPositionIndex; a
            // non-null one is registered as a second mouse listener.
            interactiveLegendHandler = interactiveEnvironment.createInteractiveLegendHandler(this);
            if (interactiveLegendHandler != null) {
                addMouseInputListener(interactiveLegendHandler);
            }
        }

        // The frame and figure nodes are added before any text node, because addLegendText appends
        // the text nodes later.
        addChild(new DrawFrameNode());
        addChild(new DrawLegendNode());
    }

    @Override
    public void cleanup() {
        // The listener is only set in interactive mode, so this removal mirrors the registration
        // in the constructor.
        if (legendChangeListener != null) {
            environment.removeLegendChangeListener(this.legendChangeListener);
        }
        super.cleanup();
    }

    protected boolean isDrawFrame() {
        return this.environment.isDrawLegendFrame();
    }


    /**
     * Update the handler of the mouse dragger with new positions.
     */
    private void updatePositionMouseDragger() {
        // With a handler, the anchors are handed over, and the default only seeds a handler that
        // has no choice yet (-1); without a handler, the default anchor is applied directly.
        if (interactiveLegendHandler != null) {
            interactiveLegendHandler.setPositions(positions);
            if (interactiveLegendHandler.getPosition() == -1) {
                interactiveLegendHandler.setPosition(this.defaultPositionIndex);
            }
        } else {
            setOffsetsByPosition(this.defaultPositionIndex);
        }
    }

    /**
     * Updates all standard positions with correct offsets.
     */
    private void populatePositions() {
        // Calculate geometry of legend container

        final double leftX = 0;
        // Example: width 140 and height 34 give rightX -145, midX -72.5, bottomY -5, topY 29 and
        // midY 12. The first two ScalablePosition arguments are the fixed offset; the last two are
        // the scalable part passed to setScalableOffset.
        final double rightX = -getWidth() - RIGHT_X_OFFSET;
        final double midX = (leftX + rightX) / 2;
        final double bottomY = -BOTTOM_Y_OFFSET;
        final double topY = bottomY + getHeight();
        final double midY = (topY + bottomY) / 2;

        // Set positions

        this.positions[NORTH_WEST] = new ScalablePosition(leftX, topY, 0, 0);
        this.positions[NORTH] = new ScalablePosition(midX, topY, 0.5, 0);
        this.positions[NORTH_EAST] = new ScalablePosition(rightX, topY, 1, 0);
        this.positions[EAST] = new ScalablePosition(rightX, midY, 1, 0.5);
        this.positions[SOUTH_EAST] = new ScalablePosition(rightX, bottomY, 1, 1);
        this.positions[SOUTH] = new ScalablePosition(midX, bottomY, 0.5, 1);
        this.positions[SOUTH_WEST] = new ScalablePosition(leftX, bottomY, 0, 1);
        this.positions[WEST] = new ScalablePosition(leftX, midY, 0, 0.5);

        // Outside anchors use leftX with scalable x 1, so the legend starts at the scalable edge
        // instead of being pulled back by its width.
        this.positions[NORTH_EAST_OUTSIDE] = new ScalablePosition(leftX, topY, 1, 0);
        this.positions[EAST_OUTSIDE] = new ScalablePosition(leftX, midY, 1, 0.5);
        this.positions[SOUTH_EAST_OUTSIDE] = new ScalablePosition(leftX, bottomY, 1, 1);
    }

    public void addLegend(String caption, int index, TextNode.TextNodeEnvironment textNodeEnvironment) {
        // 100.0F equals LEGEND_TEXT_WIDTH.
        final TextNode textNode = new TextNode(caption, 100.0F, textNodeEnvironment, LEGEND_TEXT_ALIGN);
        addLegendText(textNode, index);
    }

    public void addLegendText(TextNode text, int index) {
        this.legendTexts[index] = text;
        addChild(text);

        final double w = SPACE_BEFORE_TEXT + text.getWidth();
        if (w > this.width) {
            this.width = w;
        }
        this.height += text.getHeight() + VERTICAL_SPACING;
    }

    public void layout() {
        double yOffset = 0;
        // Height is rebuilt from zero so that repeated layout calls do not accumulate.
        height = 0;
        legendFigureOffsets = new double[legendTexts.length];
        for (int i = 0; i < legendTexts.length; i++) {
            final double textOffsetY = -yOffset - legendTexts[i].getHeight();
            legendTexts[i].setOffset(SPACE_BEFORE_TEXT, textOffsetY);

            final double drawingOffsetY = -yOffset - legendTexts[i].getHeight() / 2;
            legendFigureOffsets[i] = drawingOffsetY;

            yOffset += legendTexts[i].getHeight() + VERTICAL_SPACING;
            this.height += legendTexts[i].getHeight() + VERTICAL_SPACING;
        }
        // The anchors depend on the height just computed, so they are rebuilt before being applied
        // or handed to the handler.
        populatePositions();
        updatePositionMouseDragger();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // Example with width 140 and height 34: a point is inside when -36.5 < y < 2.5 and 2.5 < x
        // < 142.5.
        return -MARGIN - this.height < y && y < MARGIN && MARGIN < x && x < MARGIN + this.width;
    }

    public void setPosition(int position) {
        // Does nothing without a handler or for -1, the handler's value for no position;
        // setDefaultPosition covers the non-interactive case.
        if (position != -1 && interactiveLegendHandler != null) {
            interactiveLegendHandler.setPosition(position);
        }
    }

    public int getPosition() {
        if (interactiveLegendHandler != null) {
            // The handler's choice wins unless it is -1.
            int position = interactiveLegendHandler.getPosition();
            if (-1 != position) {
                return position;
            }
        }
        return defaultPositionIndex;
    }


    /**
     * Positions of the legend container is specified by predefined standard positions.
     *
     * @param position position to use
     */
    public void setDefaultPosition(int position) {
        this.defaultPositionIndex = position;
        // Before the first layout, the anchors are built from the current width and height so the
        // lookup below finds an entry; a later layout rebuilds them.
        if (positions[position] == null) {
            populatePositions();
        }

        setOffsetsByPosition(position);
    }

    /**
     * Applies both parts of the anchor: the fixed offset and the scalable part.
     */
    private void setOffsetsByPosition(int position) {
        final ScalablePosition preferredPosition = this.positions[position];
        setOffset(preferredPosition.getFixedX(), preferredPosition.getFixedY());
        setScalableOffset(preferredPosition.getScalableX(), preferredPosition.getScalableY());
    }


    public static boolean isPositionInsidePlot(int position) {
        return !isPositionOutsidePlot(position);
    }

    public static boolean isPositionOutsidePlot(final int position) {
        // Only the three _OUTSIDE constants count as outside; any other value, including an
        // out-of-range one, counts as inside.
        return NORTH_EAST_OUTSIDE == position || EAST_OUTSIDE == position || SOUTH_EAST_OUTSIDE == position;
    }

    public boolean isInsidePlot() {
        return isPositionInsidePlot(getPosition());
    }

    public boolean isOutsidePlot() {
        return isPositionOutsidePlot(getPosition());
    }

    /**
     * A mouse listener that also owns the current position index, where -1 means no position has
     * been chosen.
     */
    public interface InteractiveLegendHandler extends MouseInputListener {

        void setPosition(int position);

        int getPosition();

        void setPositions(final ScalablePosition[] positions);
    }

    private class DrawFrameNode extends ChildDrawingNode {

        @Override
        protected DrawingResult internalDraw(final Graphics2D g2d,
                                             final boolean b,
                                             final DrawingLayer drawingLayer,
                                             final double minX,
                                             final double maxX,
                                             final double minY,
                                             final double maxY) {
            if (!LegendContainer.this.isDrawFrame()) {
                return DrawingResult.NORMAL;
            }

            final AffineTransform tx = (AffineTransform) g2d.getTransform();

            final int x;
            // Outside the plot, the frame starts RIGHT_X_OFFSET to the right of the container
            // origin.
            if (LegendContainer.this.isOutsidePlot()) {
                x = RIGHT_X_OFFSET;
            } else {
                x = 0;
            }
            // With height 34 the rectangle runs from y -29 to 5.
            final int y = (int) (-LegendContainer.this.height + VERTICAL_SPACING);
            final int width;
            final int pos = LegendContainer.this.getPosition();


            // Inside east-side positions widen the frame by VERTICAL_SPACING, so a width of 140
            // becomes 145.
            if (pos == NORTH_EAST || pos == EAST || pos == SOUTH_EAST) {
                width = (int) (LegendContainer.this.width + VERTICAL_SPACING);
            } else {
                width = (int) LegendContainer.this.width;
            }

            final int height =
                    (int) (LegendContainer.this.height);
            final Rectangle2D frame = new Rectangle(x, y, width, height);
            // The background is filled first and the outline is drawn over it.
            g2d.setColor(MultipleCategoryLegendNode.LEGEND_BACKGROUND_COLOR);
            g2d.fill(frame);
            g2d.setColor(MultipleCategoryLegendNode.LEGEND_FRAME_COLOR);
            g2d.draw(frame);

            g2d.setTransform(tx);
            return DrawingResult.NORMAL;
        }

    }

    private class DrawLegendNode extends ChildDrawingNode {


        @Override
        protected DrawingResult internalDraw(final Graphics2D g2d,
                                             final boolean b,
                                             final DrawingLayer drawingLayer,
                                             final double minX,
                                             final double maxX,
                                             final double minY,
                                             final double maxY) {


            // When maxX is below the figure x, no figures are drawn.
            if (maxX < LEGEND_CENTER_X) {
                return DrawingResult.NORMAL;
            }
            final AffineTransform tx = (AffineTransform) g2d.getTransform();

            for (int i = 0; i < LegendContainer.this.legendTexts.length; i++) {

                final double offsetY = LegendContainer.this.legendFigureOffsets[i];
                // The transform is restored after each figure, so each offset stays relative to
                // the container instead of adding to the previous one.
                g2d.translate(LEGEND_CENTER_X, offsetY);
                LegendContainer.this.environment.drawLegendFigure(g2d, i);
                g2d.setTransform(tx);

            }

            return DrawingResult.NORMAL;
        }

    }
}
