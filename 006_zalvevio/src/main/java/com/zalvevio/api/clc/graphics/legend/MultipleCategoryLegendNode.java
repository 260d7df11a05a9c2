/*
 * Lays out, positions and paints one boxed legend per visible category on top of a drawing, and
 * lets the user move legends or change their column count with the mouse. An Environment supplies
 * the font, container size, categories, items, colours and the LegendDisplayModel, which holds
 * each legend's corner and column count. getLegendBackgrounds measures every visible legend, keeps
 * it inside the container, places newly shown legends clear of the others and records which edges
 * each legend touches. Drawing and hit-testing both call it first. The nested LegendMover relies
 * on focusLegend, which mouseMoved sets, and it updates the display model while a drag is in
 * progress.
 */
package com.zalvevio.api.clc.graphics.legend;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.Rectangle2D.Float;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides the environment, the node keeps only two per-category-key caches: the last extra text
 * shown and the packed edge stickiness.
 */
public class MultipleCategoryLegendNode extends ChildDrawingNode {
    /**
     * Environment which allows generic drawing.
     */
    public static interface Environment {
        Font getFont();

        double getContainerHeight();

        double getContainerWidth();

        LegendDisplayModel getLegendDisplayModel();

        Collection<? extends LegendCategory> getCategories();

        List<? extends LegendItem> getItems(LegendCategory category);

        /**
         * Read by internalDraw and getHitLegend and passed into layout as the x offset; the
         * default origin is zero.
         */
        default double getMinX() {
            return 0;
        }

        default double getMinY() {
            return 0;
        }

        /**
         * Caps legend width when a column is added by dragging; the infinite default sets no cap.
         */
        default double getVisibleWidth() {
            return Double.POSITIVE_INFINITY;
        }

        /**
         * A category is laid out and drawn only if this returns true and the display model marks
         * its corner visible.
         */
        default boolean isShowCategory(LegendCategory category) {
            return true;
        }

        /**
         * drawLegends divides the current scale by this, so legends keep a fixed on-screen size;
         * it must not be zero.
         */
        default double getZoomFactor() {
            return 1;
        }

        default boolean isCategoryDefinesColor(LegendCategory category) {
            return false;
        }

        /**
         * drawCategoryItem calls this only when categoryDefinesColors returned true for the
         * category.
         */
        public default Color getColor(LegendCategory category, LegendItem item) throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Category " + category + " does not define color");
        }

        /**
         * The descriptions are joined with commas and shown in parentheses under the caption; an
         * empty list adds no line.
         */
        default List<String> getAdditionalDescriptions(LegendCategory category) {
            return Collections.emptyList();
        }

        /**
         * mouseMoved clears this and then sets grab or resize mode over a legend, and the mover
         * reads it on press and drag; with the default no-op setter the chosen mode is discarded.
         */
        default MouseMode getMouseMode() {
            return null;
        }

        default void setMouseMode(MouseMode mouseMode) {

        }
    }
    /**
     * Fill and frame colours for each legend box in drawLegendNode.
     */
    public static final Color LEGEND_BACKGROUND_COLOR = Color.WHITE;
    public static final Color LEGEND_FRAME_COLOR = Color.BLACK;
    /**
     * Caption used for items without a caption.
     */
    public static final String UNKNOWN = "Unknown";

    /**
     * Source of all data and of the shared LegendDisplayModel, which stores corners and column
     * counts.
     */
    private final Environment environment;
    /**
     * MouseListener.
     */
    private final MultipleCategoryLegendNode.LegendMover legendMover = new LegendMover();
    /**
     * Last hit-test result from mouseMoved; mousePressed reads its cat to tell whether a legend is
     * under the pointer. It stays null until the first mouse move.
     */
    private MultipleCategoryLegendNode.HitLegendStats focusLegend = null;

    /**
     * Map from category to last known categories displayed as text value. Used to check whether this value has changed.
     */
    private final Map<String, String> categoryKeyToDisplayAsText = new HashMap<>();
    /**
     * Map from category key to stickiness of the legend. The vertical stickiness is stored as value % 4, the
     * horizontal stickiness as value / 4.
     */
    private final Map<String, Integer> categoryKeyToSticky = new HashMap<>();
    /**
     * The vertical and horizontal codes share the values 1 and 2 because they occupy separate
     * parts of the packed integer; vertical codes must stay below 4 to fit the low part.
     */
    private static final int DONT_STICK = 0;
    private static final int STICK_TOP = 1;
    private static final int STICK_BOTTOM = 2;
    private static final int STICK_RIGHT = 1;
    private static final int STICK_LEFT = 2;

    /**
     * Constructor.
     */
    public MultipleCategoryLegendNode(Environment environment) {
        this.environment = environment;
    }

    /**
     * Gets the mouse input listener.
     *
     * @return Mouse listener.
     */
    public MouseInputListener getMouseInputListener() {
        return legendMover;
    }

    /**
     * Layout uses the container size from the environment, not the drawing bounds that
     * internalDraw receives.
     */
    protected double getHeight() {
        return environment.getContainerHeight();
    }

    protected double getWidth() {
        return environment.getContainerWidth();
    }

    /**
     * Gets maximum x offset.
     *
     * @return Maximum offset.
     */
    public double getMaxXOffset() {
        // The container width minus the same 20-unit right margin that layout keeps; a width of
        // 500 gives 480.
        return getWidth() - 20.0;
    }

    /**
     * Gets maximum y offset.
     *
     * @return Maximum offset.
     */
    public double getMaxYOffset() {
        return getHeight() - 20.0;
    }

    /**
     * Gets a string to be displayed after the category text
     *
     * @param category Category for which the string should be retrieved.
     * @return A string or null.
     */
    protected String getLegendDisplayAsText(LegendCategory category) {
        // StringUtils.join returns an empty string for an empty list, and the callers treat blank
        // or empty as no extra line.
        List<String> additionalDescriptions = environment.getAdditionalDescriptions(category);
        return StringUtils.join(additionalDescriptions, ", ");
    }

    /**
     * Unknown keys count as not stuck; a stored 6 gives 6 % 4 = 2, STICK_BOTTOM.
     */
    protected int getStickVertical(LegendCategory category) {
        String categoryKey = category.getKey();
        if (!categoryKeyToSticky.containsKey(categoryKey)) {
            return DONT_STICK;
        }
        int val = categoryKeyToSticky.get(categoryKey);
        return val % 4;
    }

    /**
     * A new key stores only the vertical code, which leaves horizontal at zero. Otherwise only the
     * low part is replaced: a stored 5 (right, top) with stick 2 becomes 5 / 4 * 4 + 2 = 6.
     */
    protected void setStickVertical(LegendCategory category, int stick) {
        String categoryKey = category.getKey();
        if (!categoryKeyToSticky.containsKey(categoryKey)) {
            categoryKeyToSticky.put(categoryKey, stick);
            return;
        }
        int val = categoryKeyToSticky.get(categoryKey);
        val /= 4;
        val *= 4;
        val += stick;
        categoryKeyToSticky.put(categoryKey, val);
    }

    /**
     * Reads the high part: a stored 6 gives 6 / 4 = 1, STICK_RIGHT.
     */
    protected int getStickHorizontal(LegendCategory category) {
        String categoryKey = category.getKey();
        if (!categoryKeyToSticky.containsKey(categoryKey)) {
            return DONT_STICK;
        }
        int val = categoryKeyToSticky.get(categoryKey);
        return val / 4;
    }

    /**
     * Keeps the low part: a stored 6 with stick 2 becomes 6 % 4 + 2 * 4 = 10. A new key stores
     * stick * 4.
     */
    protected void setStickHorizontal(LegendCategory category, int stick) {
        String categoryKey = category.getKey();
        if (!categoryKeyToSticky.containsKey(categoryKey)) {
            categoryKeyToSticky.put(categoryKey, stick * 4);
            return;
        }
        int val = categoryKeyToSticky.get(categoryKey);
        val %= 4;
        val += stick * 4;
        categoryKeyToSticky.put(categoryKey, val);
    }

    /**
     * Derives stickiness from where a laid-out rectangle sits: within one unit of the far margin
     * (container size minus 20) or of the near margin at 5, checked on each axis. Right is tested
     * before left and bottom before top. Example: width 500, r.x 430, r.width 50 gives 500 - 20 -
     * 50 - 430 = 0, so STICK_RIGHT.
     */
    protected void updateStickToEdges(LegendCategory category, Float r, double width, double height) {
        if (Math.abs(width - 20 - r.width - r.x) < 1) {
            setStickHorizontal(category, STICK_RIGHT);
        } else if (Math.abs(r.x - 5.0) < 1) {
            setStickHorizontal(category, STICK_LEFT);
        } else {
            setStickHorizontal(category, DONT_STICK);
        }

        if (Math.abs(height - 20 - r.height - r.y) < 1) {
            setStickVertical(category, STICK_BOTTOM);
        } else if (Math.abs(r.y - 5.0) < 1) {
            setStickVertical(category, STICK_TOP);
        } else {
            setStickVertical(category, DONT_STICK);
        }
    }

    /**
     * Moves a stuck legend back against its edges, for example after the container is resized,
     * using the same 5 and 20 margins as updateStickToEdges. The corner must already be set,
     * because the vertical step reads it.
     */
    protected void stickToEdges(LegendCategory category, Float r, double width, double height) {
        LegendDisplayModel legendDisplayModel = environment.getLegendDisplayModel();
        int stickHor = getStickHorizontal(category);
        if (stickHor == STICK_LEFT) {
            legendDisplayModel.setLegendCorner(category, new Point2D.Float(5, r.y));
        } else if (stickHor == STICK_RIGHT) {
            legendDisplayModel.setLegendCorner(category, new Point2D.Float((float) (width - 20 - r.width), r.y));
        }
        // The corner is read again after the horizontal step, so the vertical step keeps the new
        // x.
        Point2D.Float corner = legendDisplayModel.getLegendCorner(category);
        int stickVer = getStickVertical(category);
        if (stickVer == STICK_TOP) {
            legendDisplayModel.setLegendCorner(category, new Point2D.Float(corner.x, 5));
        } else if (stickVer == STICK_BOTTOM) {
            legendDisplayModel.setLegendCorner(category, new Point2D.Float(corner.x,(float) (height - 20 - r.height)));
        }
    }

    /**
     * Gets a list of drawing rectangles of the legends. This methods has the side effect of setting drawing coordinates
     * of the legends.
     *
     * @param g2d  Graphics. If null an approximative font rendering context is used.
     * @param minX x offset of drawing.
     * @param minY y offset of drawing.
     * @return List of rectangles.
     */
    protected List<Float> getLegendBackgrounds(Graphics2D g2d, double minX, double minY) {
        // Every position below is bounded by the container size, not by the clip or the transform.
        double screenWidth = getWidth();
        double screenHeight = getHeight();
        // res and matchingCats stay index-aligned: legends already seen come first, in visible
        // order, and newly shown ones are appended after the overlap pass.
        List<Float> res = new ArrayList<>();
        List<LegendCategory> matchingCats = new ArrayList<>(); // Tracks the category for each rectangle in res
        // Newly shown legends are held back so they can be placed around the ones already
        // positioned.
        List<Float> newlyShownLegendRectangles = new ArrayList<>();
        List<LegendCategory> newlyShownLegendCategories = new ArrayList<>();
        FontRenderContext frc = null;
        // Without graphics, as in hit testing, text is measured with an approximate context from
        // GraphicNodeCommons.
        if (g2d == null) {
            frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        } else {
            frc = g2d.getFontRenderContext();
            // Constrain so that we don't 'paint' out of the the area.
            // This is needed, because if new categories are shown / hidden we can 'paint' into the area left of
            // the area, and the area right of the area. Setting the clip here ensure that no matter what,
            // nothing 'leaks' outside the area.
            g2d.setClip(0, 0, (int) getWidth(), (int) getHeight());
        }

        // We need to ensure that the category keys in the map is the same as that of the visible
        // categories, otherwise we might prevent the legend from appearing, if a new category is added.
        List<? extends LegendCategory> visibleCategories = getVisibleCategories();
        List<String> visibleCategoryKeys = LegendCategory.getKeys(visibleCategories);
        // Dropping stale keys makes a category that is shown again justAdded, which resets its
        // column count and sends it through overlap placement again.
        categoryKeyToDisplayAsText.keySet().retainAll(visibleCategoryKeys);

        LegendDisplayModel legendDisplayModel = environment.getLegendDisplayModel();
        for (LegendCategory category : visibleCategories) {
            if (!legendDisplayModel.isLegendCornerVisible(category)) {
                continue;
            }
            Font font = environment.getFont();
            GlyphVector gv = font.createGlyphVector(frc, "X");
            // The line height h is the logical height of one "X" glyph in the legend font.
            float h = (float) gv.getLogicalBounds().getHeight();
            float width = 0;
            float height = 0;
            List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, category.getCaption());
            // Each text line is 10 units of padding plus the summed max x of its glyph runs, and
            // each line adds 5 + h to the height.
            float thisWidth = 10;
            height += 5 + h;
            for (GlyphVector gv2 : glyphList) {
                thisWidth += gv2.getLogicalBounds().getMaxX();
            }
            width = Math.max(width, thisWidth);
            String displayAsText = getLegendDisplayAsText(category);
            if (StringUtils.isNotBlank(displayAsText)) {
                displayAsText = "(" + displayAsText + ")";
                glyphList = GraphicsTools.htmlToGlyph(font, frc, displayAsText);
                thisWidth = 10;
                for (GlyphVector gv2 : glyphList) {
                    thisWidth += gv2.getLogicalBounds().getMaxX();
                }
                width = Math.max(width, thisWidth);
                height += 5 + h;
            }
            Collection<? extends LegendItem> posVals = getItems(category);
            // The width of one item column: swatch, gaps and the widest item caption.
            float itemsMaxWidth = getItemsColumnWidth(posVals, frc);
            String categoryKey = category.getKey();
            boolean justAdded = !categoryKeyToDisplayAsText.containsKey(categoryKey); // 1st time we've seen this text
            // The column count is reset only when the legend first appears or its extra text
            // changes, so columns chosen by dragging survive later layouts. Example: header width
            // 150 and column width 50 give ceil(0.9 * 150 / 50) = ceil(2.7) = 3. The result is at
            // least 1, because width is at least 10 and the column width is positive.
            if (justAdded || !categoryKeyToDisplayAsText.get(categoryKey).equals(displayAsText)) {
                // This might mean that we need to do more wrapping...
                // Make sure that we don't use more than 90% of the width, so that it looks reasonably pretty.
                int goodColumnAmount = (int) Math.ceil(0.9 * width / itemsMaxWidth);
                legendDisplayModel.setLegendColumns(category, goodColumnAmount);
                categoryKeyToDisplayAsText.put(categoryKey, displayAsText);
            }

            int columns = legendDisplayModel.getLegendColumns(category);
            float itemsColumnedWidth = columns * itemsMaxWidth;
            width = Math.max(width, itemsColumnedWidth);
            // The row count is items divided by columns, rounded up: 7 items in 3 columns give 3
            // rows of 5 + h each, then 5 units of bottom padding.
            height += (5 + h) * Math.ceil((double) posVals.size() / (double) columns);
            height += 5;

            Point2D.Float corner = legendDisplayModel.getLegendCorner(category);
            // A legend with no stored corner starts at the bottom right, 20 units in from both
            // container edges.
            if (corner == null) {
                corner =
                        new Point2D.Float((float) (screenWidth - width - 20), (float) screenHeight - height - 20);
                legendDisplayModel.setLegendCorner(category, corner);
            }

            // make sure the record is showed within the screen bounds
            if ((screenWidth <= 10) || (screenHeight <= 10)) {
                // Do nothing...
            } else {
                // A legend wider than the room is pinned at x = 5. One crossing the right margin
                // is pulled back to width - 20 - legendWidth, but not past 5, and one left of x =
                // 4 moves to 5. Otherwise any stored stickiness is applied again. Example:
                // container 500 and a 100-wide legend at x 450 give 550 > 481, so x becomes 380.
                if (width > screenWidth - 20) {
                    if (Math.abs(corner.x - 5) > 0.001f) {
                        legendDisplayModel.setLegendCorner(category, new Point2D.Float(5, corner.y));
                        corner = legendDisplayModel.getLegendCorner(category);
                    }
                } else if (corner.x + width > screenWidth - 19 && corner.x > 6) {
                    legendDisplayModel.setLegendCorner(category, new Point2D.Float(Math.max(5, (float) (screenWidth - width - 20)), corner.y));
                    corner = legendDisplayModel.getLegendCorner(category);
                } else if (corner.x < 4 && width < screenWidth - 20) {
                    legendDisplayModel.setLegendCorner(category, new Point2D.Float(5, corner.y));
                    corner = legendDisplayModel.getLegendCorner(category);
                }  else {
                    stickToEdges(category, new Float(corner.x, corner.y, width, height), screenWidth, screenHeight);
                    corner = legendDisplayModel.getLegendCorner(category);
                }
                // The same rules are applied to height and y, starting from the corner the
                // horizontal pass produced.
                if (height > screenHeight - 20) {
                    if (Math.abs(corner.y - 5) > 0.001f) {
                        legendDisplayModel.setLegendCorner(category, new Point2D.Float(corner.x, 5));
                        corner = legendDisplayModel.getLegendCorner(category);
                    }
                } else if (corner.y + height > screenHeight - 19 && corner.y > 6) {
                    legendDisplayModel.setLegendCorner(category, new Point2D.Float(corner.x, Math.max(5, (float) (screenHeight - height - 20))));
                    corner = legendDisplayModel.getLegendCorner(category);
                } else if (corner.y < 4 && height < screenHeight - 20) {
                    legendDisplayModel.setLegendCorner(category, new Point2D.Float(corner.x, 5));
                    corner = legendDisplayModel.getLegendCorner(category);
                } else {
                    stickToEdges(category, new Float(corner.x, corner.y, width, height), screenWidth, screenHeight);
                    corner = legendDisplayModel.getLegendCorner(category);
                }
            }
            // A legend shown for the first time is placed only after every existing legend's
            // rectangle is known.
            if (justAdded) {
                newlyShownLegendRectangles.add(new Float(corner.x, corner.y, width, height));
                newlyShownLegendCategories.add(category);
            } else {
                res.add(new Float(corner.x, corner.y, width,
                        height));
                matchingCats.add(category);
            }
        }

        // Clean up new legends. Do this as a separate step, so that we don't skew things if the legends
        // are returned in different order.
        for (int i = 0; i < newlyShownLegendCategories.size(); i++) {
            LegendCategory category = newlyShownLegendCategories.get(i);
            Float rectangle = newlyShownLegendRectangles.get(i);

            Float r = rectangle;
            Point2D.Float newCorner = new Point2D.Float(r.x, r.y);
            Float intersect;
            // A new legend that overlaps a placed one moves left to end 5 units before that one,
            // and this repeats until it is clear or x is at most 5. Example: a 100-wide legend at
            // x 380 overlapping one at x 300 moves to 300 - 100 - 5 = 195.
            while ((intersect = getIntersecting(r, res)) != null && newCorner.x > 5) {
                newCorner.x = intersect.x - r.width - 5;
                r = new Float(newCorner.x, newCorner.y, r.width, r.height);
            }
            // If it runs out of room on the left, the stored corner goes to the bottom right, 5
            // units from both edges.
            if (newCorner.x <= 5) {
                // To the right...
                newCorner =
                        new Point2D.Float((float) (screenWidth - r.width - 5), (float) screenHeight - r.height - 5);
            }

            // Placed legends join res, so later new legends steer around them too.
            legendDisplayModel.setLegendCorner(category, newCorner);
            res.add(r);
            matchingCats.add(category);
        }

        // Stickiness is recomputed from the final rectangles, so a legend left touching an edge
        // follows that edge on the next resize.
        for (int i = 0; i < res.size(); i++) {
            updateStickToEdges(matchingCats.get(i), res.get(i), screenWidth, screenHeight);
        }

        return res;
    }

    /**
     * Returns the first target in list order that shares interior area with the legend, or null.
     * Rectangle2D.intersects uses strict comparisons, so rectangles that only touch at an edge do
     * not count.
     */
    protected Float getIntersecting(Float legend, List<Float> intersectionTargets) {
        for (Float intersectionTarget : intersectionTargets) {
            if (legend.intersects(intersectionTarget)) {
                return intersectionTarget;
            }
        }
        return null;
    }

    /**
     * Keeps the environment's order; drawing and hit testing both walk this same list.
     */
    protected List<? extends LegendCategory> getVisibleCategories() {
        List<LegendCategory> result = new ArrayList<>();
        Collection<? extends LegendCategory> categories = getCategories();
        LegendDisplayModel legendDisplayModel = environment.getLegendDisplayModel();

        for (LegendCategory category : categories) {
            if (legendDisplayModel.isLegendCornerVisible(category) && environment.isShowCategory(category)) {
                result.add(category);
            }
        }

        return result;
    }

    /**
     * Draws the legend if requested.
     *
     * @param g2d  Graphics.
     * @param minX Minium x coordinate for drawing.
     * @param minY Minimum y coordinate for drawing.
     */
    protected void drawLegends(Graphics2D g2d, double minX, double minY) {
        // Nothing is painted without graphics, while getHitLegend can still run the layout on its
        // own.
        if (g2d == null) {
            return;
        }

        //Ensure that the legend is drawn at the right size regardless of zooming, white space borders, etc.
        AffineTransform orgTrans = (AffineTransform) g2d.getTransform().clone();

        // Scale so that the legend is not affected by the zoom factor
        AffineTransform t = new AffineTransform();
        // The new transform keeps only the scale, divided by the zoom, and drops any translation,
        // so legends sit in container coordinates. Example: scale 2 at zoom 2 gives scale 1.
        t.setToScale(orgTrans.getScaleX() / environment.getZoomFactor(), orgTrans.getScaleY() / environment.getZoomFactor());
        g2d.setTransform(t);
        // The layout runs with the live graphics, so text is measured as it will be painted, and
        // it also clips to the container.
        List<Float> backgrounds =
                getLegendBackgrounds(g2d, minX, minY);

        List<? extends LegendCategory> categories = getVisibleCategories();
        // Each legend is painted with the rectangle at the same index in the layout result.
        for (int i = 0; i < categories.size(); i++) {
            LegendCategory category = categories.get(i);

            Rectangle2D r = backgrounds.get(i);
            drawLegendNode(g2d, r, category);
        }
        // Set to original scaling.
        g2d.setTransform(orgTrans);
    }

    /**
     * Draws the node inside the frame at the given offset.
     *
     * @param g2d      Graphics.
     * @param r        Rectangle to draw inside.
     * @param category Category.
     */
    private void drawLegendNode(Graphics2D g2d, Rectangle2D r, LegendCategory category) {
        // The fill comes first and the frame second, so the frame stays visible on top of it.
        g2d.setColor(LEGEND_BACKGROUND_COLOR);
        g2d.fill(r);
        g2d.setColor(LEGEND_FRAME_COLOR);
        g2d.draw(r);

        // The transform is cloned so the caller's transform can be restored after the translations
        // below.
        AffineTransform orgTransform = (AffineTransform) g2d.getTransform().clone();

        LegendDisplayModel legendDisplayModel = environment.getLegendDisplayModel();

        Point2D.Float corner = legendDisplayModel.getLegendCorner(category);
        g2d.translate(corner.x, corner.y);

        // cornerT is the legend origin that each text line and each item starts from again.
        AffineTransform cornerT = g2d.getTransform();

        FontRenderContext frc = g2d.getFontRenderContext();
        Font font = environment.getFont();
        GlyphVector gv = font.createGlyphVector(frc, "X");
        float h = (float) gv.getLogicalBounds().getHeight();
        List<GlyphVector> glyphList = null;

        double yOffset = 0;
        //Draw the caption
        yOffset += h + 2;
        glyphList = GraphicsTools.htmlToGlyph(font, frc, category.getCaption());
        g2d.translate(5, yOffset);
        for (GlyphVector gv2 : glyphList) {
            g2d.drawGlyphVector(gv2, 0, 0);
        }
        g2d.setTransform(cornerT);

        //Draw displayAsText
        String displayAsText = getLegendDisplayAsText(category);
        // The extra line is drawn only for a non-empty description, with its glyph runs laid one
        // after another by their max x.
        if (!displayAsText.equals("")) {
            yOffset += h + 2;
            g2d.translate(5, yOffset);
            displayAsText = "(" + displayAsText + ")";
            glyphList = GraphicsTools.htmlToGlyph(font, frc, displayAsText);
            for (GlyphVector gv2 : glyphList) {
                g2d.drawGlyphVector(gv2, 0, 0);
                g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
            }
            g2d.setTransform(cornerT);
            yOffset += 5;
        }

        Collection<? extends LegendItem> items = getItems(category);
        // Column col sits at x 10 + col * columnWidth, and after columns items the row wraps down
        // by h + 5. Example: 3 columns of width 60 put items at 10, 70 and 130, and the fourth at
        // 10 on the next row. The count must be at least 1, because col % columns is taken.
        int columns = legendDisplayModel.getLegendColumns(category);
        float columnWidth = getItemsColumnWidth(items, frc);

        boolean categoryDefinesColor = categoryDefinesColors(category);
        int col = 0;
        yOffset += h + 5;

        for (LegendItem item : items) {
            g2d.setTransform(cornerT);
            g2d.translate(10 + col * columnWidth, yOffset);
            drawCategoryItem(g2d, category, item, categoryDefinesColor);
            col++;
            if (col % columns == 0) {
                col = 0;
                yOffset += h + 5;
            }
        }

        g2d.setTransform(orgTransform);
    }

    protected Collection<? extends LegendCategory> getCategories() {
        return environment.getCategories();
    }

    protected List<? extends LegendItem> getItems(LegendCategory category) {
        return environment.getItems(category);
    }

    protected boolean categoryDefinesColors(LegendCategory category) {
        return environment.isCategoryDefinesColor(category);
    }

    /**
     * Draws a legend item on the graphics
     * @param g2d Graphics.
     * @param category Category.
     * @param item Categorical item.
     * @param categoryDefinesColor Whether the category should return colours for the items.
     */
    private void drawCategoryItem(Graphics2D g2d, LegendCategory category, LegendItem item,
                                  boolean categoryDefinesColor) {
        // Cloned so the translations for the swatch and caption are undone when the item is done.
        AffineTransform orgTransform = (AffineTransform) g2d.getTransform().clone();
        FontRenderContext frc = g2d.getFontRenderContext();
        Font font = environment.getFont();
        GlyphVector gv = font.createGlyphVector(frc, "X");
        // height is one line height; the Box shape is drawn with radius height / 2 after moving
        // half a line right and up, and that move is undone afterwards.
        float height = (float) gv.getLogicalBounds().getHeight();
        if (categoryDefinesColor) {
            g2d.setColor(environment.getColor(category, item));
        } else {
            g2d.setColor(Color.BLACK);
        }
        ShapesTools.ShapeEntry shapeEntry = ShapesTools.getShapeEntry("Box");
        float radius = height / 2;
        g2d.translate(height / 2, -height / 2);
        shapeEntry.draw(g2d, radius);
        g2d.translate(-height / 2, height / 2);
        // Caption text is always black, whatever colour the swatch used.
        g2d.setColor(Color.BLACK);
        // The caption starts height + 5 to the right of the item origin, beside the swatch.
        g2d.translate(height + 5, -height / 2 + gv.getLogicalBounds().getCenterX());
        String caption = item.getCaption();
        List<GlyphVector> glyphList;
        // Items without a caption are shown as unknown in italics.
        if (StringUtils.isBlank(caption)) {
            glyphList = GraphicsTools.htmlToGlyph(font.deriveFont(Font.ITALIC), frc, UNKNOWN);
        } else {
            glyphList = GraphicsTools.htmlToGlyph(font, frc, item.getCaption());
        }
        for (GlyphVector gv2 : glyphList) {
            g2d.drawGlyphVector(gv2, 0, 0);
            g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
        }
        g2d.setTransform(orgTransform);
    }

    /**
     * Gets the record underneath the position x,y. A null record means no legend underneath.
     *
     * @param x x-coord.
     * @param y y-coord.
     * @return Record and offset at which the mouse is clicked relative to the offset recorded in the drawing of the
     * legend.
     */
    protected MultipleCategoryLegendNode.HitLegendStats getHitLegend(double x, double y) {
        // If nothing is hit, cat stays null, which the mouse handlers treat as no legend.
        MultipleCategoryLegendNode.HitLegendStats res = new MultipleCategoryLegendNode.HitLegendStats();

        double minX = environment.getMinX();
        double minY = environment.getMinY();

        // use default font rendering.
        List<Float> legends = getLegendBackgrounds(null, minX, minY);
        List<? extends LegendCategory> categories = getVisibleCategories();
        Iterator<Float> it = legends.iterator();
        // Rectangles are used in the order of the visible category list; when several contain the
        // point, the last one wins.
        for (LegendCategory category : categories) {
            Float r = it.next();
            if (r.contains(x, y)) {
                res.cat = category;
                // Offsets are measured from the legend's top-left: dragging uses them to keep the
                // grab point under the pointer, and setMouseMode compares offsetX with width to
                // choose resize or move.
                res.offsetX = x - r.getMinX();
                res.offsetY = y - r.getMinY();
                res.width = r.getWidth();
            }
        }
        return res;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        // Draws the legends at the environment's minimum coordinates rather than the bounds passed
        // in, and reports DrawingResult.NORMAL.
        double minXUsed = environment.getMinX();
        double minYUsed = environment.getMinY();
        drawLegends(g2d, minXUsed, minYUsed);
        return DrawingResult.NORMAL;
    }

    /**
     * Mouse listener for moving legends and changing their number of columns.
     */
    public class LegendMover extends MouseInputAdapter {
        /**
         * Mouse modes in which the listener is activated.
         */
        private final Set<MouseMode> activeMouseModes =
                CreateSet.of(MouseMode.GRAB_MODE, MouseMode.DRAG_LEFT_RIGHT_MODE);
        /**
         * True only between a qualifying press and the release; mouseDragged does nothing
         * otherwise.
         */
        private boolean isActive = false;
        /**
         * A snapshot of the focused legend taken on press, so the same legend stays selected even
         * if the pointer leaves it.
         */
        private MultipleCategoryLegendNode.HitLegendStats currentSelectedLegend = null;

        @Override
        public void mousePressed(MouseEvent event) {
            MouseMode mouseMode = environment.getMouseMode();
            // A press activates the mover only for the left button, in grab or resize mode, while
            // mouseMoved has found a legend under the pointer.
            isActive = activeMouseModes.contains(mouseMode) && (event.getButton() == MouseEvent.BUTTON1)
                    && MultipleCategoryLegendNode.this.focusLegend.cat != null;
            if (!isActive) {
                return;
            }
            currentSelectedLegend = focusLegend;
            event.consume();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Disables clicking on the action when holding a legend.
            if (currentSelectedLegend == null || currentSelectedLegend.cat == null) {
                return;
            }
            e.consume();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Nothing to do unless a legend is being held.
            if (!isActive || currentSelectedLegend.cat == null) {
                return;
            }
            // realX and realY are where the legend's top-left must go to keep the grab offset; a
            // press 30 units inside with the pointer at 200 puts the corner at 170.
            double realX = e.getX() - currentSelectedLegend.offsetX;
            double realY = e.getY() - currentSelectedLegend.offsetY;
            MouseMode mouseMode = environment.getMouseMode();
            LegendDisplayModel legendDisplayModel = environment.getLegendDisplayModel();
            if (mouseMode == MouseMode.GRAB_MODE) {
                legendDisplayModel.setLegendCorner(currentSelectedLegend.cat, new Point2D.Float((float) realX, (float) realY));
                // Moving a legend by hand clears both parts of its stickiness, and the next layout
                // recomputes them from where it ends up.
                MultipleCategoryLegendNode.this.setStickHorizontal(currentSelectedLegend.cat, DONT_STICK);
                MultipleCategoryLegendNode.this.setStickVertical(currentSelectedLegend.cat, DONT_STICK);
            } else if (mouseMode == MouseMode.DRAG_LEFT_RIGHT_MODE) {
                // Resizing compares the pointer's distance from the legend's left edge with
                // midpoints between column widths. Example: column width 60 and 2 columns give 60,
                // 120 and 180, so beyond 150 adds a column and below 90 removes one.
                Collection<? extends LegendItem> items = getItems(currentSelectedLegend.cat);
                Point2D.Float curCorner = legendDisplayModel.getLegendCorner(currentSelectedLegend.cat);

                float columnWidth = getItemsColumnWidth(items, null);
                int curColumns = legendDisplayModel.getLegendColumns(currentSelectedLegend.cat);
                float curColumnsWidth = curColumns * columnWidth;
                // Null at one column, which stops the count from going below one.
                java.lang.Float lessColumnsWidth = curColumns == 1 ? null : (curColumns - 1) * columnWidth;
                float moreColumnsWidth = (curColumns + 1) * columnWidth;

                // Adding offsetX back gives the raw pointer x, so this is the pointer's distance
                // from the corner.
                double mousePositionWidth = (realX + currentSelectedLegend.offsetX - curCorner.x);

                // Never use more columns than there are items, and never grow wider than the visible width.
                if (mousePositionWidth > getMid(moreColumnsWidth, curColumnsWidth)
                        && curColumns + 1 <= items.size() && moreColumnsWidth < environment.getVisibleWidth()) {
                    legendDisplayModel.setLegendColumns(currentSelectedLegend.cat, curColumns + 1);
                } else  if (lessColumnsWidth != null
                        && mousePositionWidth < getMid(lessColumnsWidth, curColumnsWidth)) {
                    legendDisplayModel.setLegendColumns(currentSelectedLegend.cat, curColumns - 1);
                }
            }
            e.consume();
            // Repainting redraws the legends from the updated model.
            repaint();
        }

        private double getMid(double start, double end) {
            // The midpoint of two widths: getMid(180, 120) = 150.
            return start + (end - start) / 2;
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // Clearing the selection ends the drag, so later drags do nothing until the next
            // qualifying press.
            isActive = false;
            currentSelectedLegend = null;
            repaint();
        }

        private void updateFocusLegend(MultipleCategoryLegendNode.HitLegendStats legend) {
            MultipleCategoryLegendNode.this.focusLegend = legend;
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Each move runs a full layout to hit-test, then clears the mode and sets grab or
            // resize only when the pointer is over a legend.
            MultipleCategoryLegendNode.HitLegendStats legend = getHitLegend(e.getX(), e.getY());
            updateFocusLegend(legend);
            environment.setMouseMode(
                    null);
            if (legend.cat == null) {
                return;
            }
            setMouseMode(legend);
            e.consume();
        }

        private void setMouseMode(MultipleCategoryLegendNode.HitLegendStats legend) {
            //Margin where one can resize, instead of moving.
            double borderResizeMargin = 10.0;
            // Within 10 units of the legend's right edge the pointer resizes, and elsewhere it
            // moves. Example: width 120 and offsetX 112 > 110 give resize.
            if (legend.offsetX > legend.width - borderResizeMargin) {
                environment.setMouseMode(
                        MouseMode.DRAG_LEFT_RIGHT_MODE);
            } else {
                environment.setMouseMode(
                        MouseMode.GRAB_MODE);
            }
        }


    }

    /**
     * A null cat means no hit; offsets and width are in the same container units as the layout.
     */
    protected static class HitLegendStats {
        LegendCategory cat;
        double offsetX;
        double offsetY;
        double width;
    }

    /**
     * Column width is 20 units of padding, plus one line height for the swatch, plus the widest
     * item caption. Example: h 12 and a widest caption of 40 give 72; no items gives 20 + h. A
     * null context is replaced by an identity-transform context that is antialiased and uses
     * fractional metrics.
     */
    private float getItemsColumnWidth(Collection<? extends LegendItem> items, FontRenderContext frc) {
        if (frc == null) {
            frc = new FontRenderContext(null, true, true);
        }
        Font font = environment.getFont();
        GlyphVector gv = font.createGlyphVector(frc, "X");
        float height = (float) gv.getLogicalBounds().getHeight();
        List<String> strings = LegendItem.getCaptions(items);
        return 20 + height + getMaxStringWidth(strings, font, frc);
    }

    /**
     * A caption's width is the sum of the max x of its glyph runs; an empty collection gives 0.
     */
    private float getMaxStringWidth(Collection<String> strings, Font font, FontRenderContext frc) {
        float max = 0;
        for (String s : strings) {
            float thisWidth = 0;
            List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, trimToUnknown(s));
            for (GlyphVector gv2 : glyphList) {
                thisWidth += gv2.getLogicalBounds().getMaxX();
            }
            if (thisWidth > max) {
                max = thisWidth;
            }
        }
        return max;
    }

    /**
     * Blank captions are drawn as Unknown, so they are measured with the same text.
     */
    private static String trimToUnknown(String s) {
        if (StringUtils.isBlank(s)) {
            return UNKNOWN;
        }
        return s;
    }
}
