/*
 * Draws column metadata as bands stacked away from the heat map, one band per category. Each band
 * is split into one coloured block per column name, with the category caption beside it. Each
 * band's height plus the gap between categories is summed into totalWidth.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class ColumnMetadataNode extends AbstractMetadataNode {

    public ColumnMetadataNode(MetadataNodePresentationModel presentationModel, boolean leading) {
        super(presentationModel, leading);
    }

    /////////////////////////////////
    // Rendering

    @Override
    protected void drawMetadata(Graphics2D g2d, List<? extends HeatMapMetadataCategory> categories, List<String> names) {

        double newTotalWidth = 0;

        // Every name gets an equal share of the node's width, and blocks are laid out left to
        // right in list order.
        double blockSize = scaleX / names.size();
        double startY = 0;

        for (int c = 0; c < categories.size(); ++c) {
            HeatMapMetadataCategory category = categories.get(c);
            double startX = 0;
            // Integer division by SCALE: a category width of 85 gives a band 5 high, and any width
            // below 17 gives 0.
            int width = category.getWidth() / SCALE;
            for (int k = 0; k < names.size(); ++k) {
                String name = names.get(k);
                HeatMapMetadataValue categoryValue = category.getValue(name);
                // A name with no value in this category leaves a gap but still advances startX.
                if (categoryValue !=null){
                    Color g = categoryValue.getColor();
                    g2d.setColor(g);
                    Shape s;
                    // Leading bands grow into negative y from y = 0, and trailing bands grow into
                    // positive y.
                    if (leading) {
                        s = new Rectangle2D.Double(startX, -width-startY, blockSize, width);
                    } else {
                        s = new Rectangle2D.Double( startX, startY, blockSize, width);
                    }
                    g2d.draw(s);
                    g2d.fill(s);
                }
                startX += blockSize;
            }

            g2d.setPaint(Color.black);
            Font f = presentationModel.getLabelFont();

            String categoryCaption = category.getCaption();
            GlyphVector gv = createGlyphVectorTruncateIfNeeded(g2d, f, categoryCaption);

            Rectangle2D bounds = getBounds(gv);

            float gvHeight = (float)bounds.getHeight()/4;
            // The label is centred on the band (width/2 is integer division) and shifted down by a
            // quarter of the glyph height.
            float labelY = (float) (leading ? -startY - width/2 + gvHeight : startY + width/2 + gvHeight);

            if (presentationModel.isShowLabelLeading()) {
                float labelX = (float) (-bounds.getWidth() - SPACE);
                g2d.drawGlyphVector(gv, labelX, labelY);
            }

            if (presentationModel.isShowLabelTrailing()) {
                // After the inner loop, startX equals the width of all blocks, so trailing labels
                // sit SPACE past the band's right end.
                float labelX = (float)(startX + SPACE);
                g2d.drawGlyphVector(gv, labelX, labelY);
            }

            width += DISTANCE_BETWEEN_CATEGORIES;
            // Example: widths 85 and 170 give bands of 5 and 10. The second band starts at 10, and
            // totalWidth ends as 25.
            startY += width;

            newTotalWidth += width;
        }

        totalWidth = newTotalWidth;
    }

    @Override
    protected double getSizeOfLabel(Rectangle2D bounds) {
        return bounds.getWidth();
    }

    /////////////////////////////////
    // Configuration

    private double maxLabelSize = Double.POSITIVE_INFINITY;

    @Override
    protected double getMaxLabelSize() {
        return maxLabelSize;
    }

    /**
     * The default is unlimited, so captions are not truncated until this is set.
     */
    public void setMaxLabelSize(double maxLabelSize) {
        this.maxLabelSize = maxLabelSize;
    }

}
