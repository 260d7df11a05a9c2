/*
 * Base drawing node for a band of heat map metadata, with one strip per metadata category, drawn
 * on the leading or trailing side of the map. internalDraw skips drawing when the presentation
 * model hides that side. Otherwise it hands the categories and names to the subclass's
 * drawMetadata, which stores the band's extent in totalWidth. Captions go through
 * createGlyphVectorTruncateIfNeeded, which shortens them to fit the subclass's maximum label size.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class AbstractMetadataNode extends ChildDrawingNode {

    /////////////////////////////////
    // Constants
    private static final double TOTAL_WIDTH_UNSET = 0;

    /////////////////////////////////
    // Variables
    protected final MetadataNodePresentationModel presentationModel;
    /**
     * Selects which side this node draws. It is passed to the presentation model's visibility
     * check and used by subclasses to pick the drawing direction.
     */
    protected final boolean leading;
    /**
     * Stays at TOTAL_WIDTH_UNSET until drawMetadata first stores a value; getSize reports it.
     */
    protected double totalWidth = TOTAL_WIDTH_UNSET;

    /////////////////////////////////
    // Constructor and init

    public AbstractMetadataNode(MetadataNodePresentationModel presentationModel, boolean leading) {
        this.presentationModel = presentationModel;
        this.leading = leading;
    }

    /////////////////////////////////
    // Activate / deactivate

    public void activate() {
    }

    public void deactivate() {
    }

    /////////////////////////////////
    // Drawing

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {

        if (!isVisible()) {
            return DrawingResult.NORMAL;
        }

        double oldTotalWidth = totalWidth;

        List<? extends HeatMapMetadataCategory> categories = presentationModel.getCategories();
        List<String> names = presentationModel.getNames();
        drawMetadata(g2d,  categories, names);

        // Invalidation is requested only on the first draw that sets a non-zero width; later width
        // changes return NORMAL. A computed width of zero counts as unchanged.
        if (oldTotalWidth != totalWidth && oldTotalWidth == TOTAL_WIDTH_UNSET) {
            return DrawingResult.INVALIDATED;
        }
        return DrawingResult.NORMAL;
    }

    protected abstract void drawMetadata(Graphics2D g2d, List<? extends HeatMapMetadataCategory> categories, List<String> names);

    /////////////////////////////////
    // Constants / Properties

    protected static final int SCALE = 17;
    protected static final float SPACE = 7;
    protected static final int DISTANCE_BETWEEN_CATEGORIES = 5;
    protected static final Color LABEL_COLOR = Color.BLACK;

    /////////////////////////////////
    // Rendering

    protected abstract double getSizeOfLabel(Rectangle2D bounds);

    protected Rectangle2D getBounds(GlyphVector gv) {
        return gv.getLogicalBounds();
    }

    protected abstract double getMaxLabelSize();

    protected GlyphVector createGlyphVectorTruncateIfNeeded(Graphics2D g2d, Font f, String category) {
        GlyphVector gv = createGlyphVector(g2d, f, category);

        // SPACE counts toward the limit, so a label fits only if its measured size plus SPACE is
        // at most getMaxLabelSize.
        double length = getSizeOfLabel(getBounds(gv));
        length += SPACE;

        double maxLabelSize = getMaxLabelSize();

        if (length <= maxLabelSize) {
            return gv;
        }

        // Keeps tryLengthOfCategory/2 characters from each end around "(...)" and shrinks one step
        // per pass. For "Treatment" (9 chars) the tries are "Trea(...)ment" for 9 and again for 8,
        // then "Tre(...)ent" for 7; at length 1 only "(...)" remains.
        for (int tryLengthOfCategory = category.length(); tryLengthOfCategory > 0; --tryLengthOfCategory) {

            String prefix = category.substring(0, tryLengthOfCategory/2);
            String suffix = category.substring(category.length() - tryLengthOfCategory/2);

            String tryCategory = prefix + "(...)" + suffix;
            GlyphVector tryGb = createGlyphVector(g2d, f, tryCategory);

            double tryLength = getSizeOfLabel(getBounds(tryGb));
            tryLength += SPACE;

            if (tryLength <= maxLabelSize) {
                return tryGb;
            }
        }

        // Reached when even "(...)" is too long, or when an empty caption does not fit; a single
        // blank glyph vector is returned.
        return createGlyphVector(g2d, f, " ");
    }

    public double getSize() {
        return totalWidth;
    }

    /////////////////////////////////
    // Private

    private boolean isVisible() {
        return presentationModel.isVisible(leading);
    }

    protected GlyphVector createGlyphVector(Graphics2D g2d, Font f, String category) {
        // Only the first character is upper-cased, so the text drawn and measured may differ from
        // the stored caption; an empty string is left unchanged.
        char[] categoryArray = category.toCharArray();
        if (categoryArray.length > 0) {
            categoryArray[0] = Character.toUpperCase(categoryArray[0]);
        }
        return f.createGlyphVector(g2d.getFontRenderContext(), categoryArray);
    }
}
