/*
 * Draws row metadata as coloured columns beside the heat map, one column per category, with one
 * block per row name. Each block is scaleY / names.size() tall. Each category caption is drawn
 * above the columns, below them, or both. In leading mode the columns are mirrored to negative x
 * and stack leftward from the origin. While drawing, it sums the column widths and gaps into
 * totalWidth. The label-size methods return height or width depending on the rotate flag from the
 * row presentation model.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Node that draws row metadata
 */
public class RowMetadataNode extends AbstractMetadataNode {

    private final RowMetadataNodePresentationModel rowPresentationModel;

    /**
     * Label size limits are pushed in through the setters; getMaxLabelSize returns the one that
     * matches the current rotation.
     */
    private double maxLabelWidth;
    private double maxLabelHeight;

    public RowMetadataNode(RowMetadataNodePresentationModel presentationModel, boolean leading) {
        super(presentationModel, leading);
        rowPresentationModel = presentationModel;
    }

    @Override
    protected void drawMetadata(Graphics2D g2d, List<? extends HeatMapMetadataCategory> categories, List<String> names) {
        double newTotalWidth = 0;
        double blockSize = scaleY / names.size();
        double startX = 0;
        for (int c = 0; c < categories.size(); c++) {
            HeatMapMetadataCategory category = categories.get(c);
            double startY = 0;
            // Integer division: a category width of 170 gives a 10-unit column, and any width
            // below 17 gives a zero-width column.
            int width = category.getWidth() / 17;
            for (int k = 0; k < names.size(); k++) {
                String name = names.get(k);
                HeatMapMetadataValue categoryValue = category.getValue(name);
                // Names with no value in this category leave a gap, but startY still advances so
                // later rows stay aligned.
                if (categoryValue != null) {
                    final Color color = categoryValue.getColor();
                    g2d.setColor(color);
                    Shape shape;
                    if (leading) {
                        // The right edge sits at -startX. With width 10 the first column spans
                        // -10..0, and the next starts after the 5-unit gap at -25..-15.
                        shape = new Rectangle2D.Double(-width - startX, startY, width, blockSize);
                    } else {
                        shape = new Rectangle2D.Double(startX, startY, width, blockSize);
                    }
                    // Outline and fill use the same colour, so the outline only fills any
                    // sub-pixel gap left by the fill.
                    g2d.draw(shape);
                    g2d.fill(shape);
                }
                startY += blockSize;
            }
            g2d.setPaint(LABEL_COLOR);
            Font font = getFont();
            String categoryCaption = category.getCaption();
            GlyphVector gv = createGlyphVectorTruncateIfNeeded(g2d, font, categoryCaption);
            Rectangle2D bounds = getBounds(gv);
            float gvWidth = (float) bounds.getWidth();
            float labelX, labelY;
            if (leading) {
                // Centres the caption on the column. For gvWidth 30, width 10 and startX 0
                // (trailing), labelX is -10, so the text spans -10..20 around the column centre at
                // 5.
                labelX = (float) (-width - startX - (gvWidth - width) / 2f);
            } else {
                labelX = (float) (startX - (gvWidth - width) / 2f);
            }
            if (presentationModel.isShowLabelLeading()) {
                if (isRotateLabel()) {
                    // Leading captions sit above y = 0, about a full text height plus 7 up when
                    // rotated and half a height up otherwise.
                    labelY = (float) -(bounds.getHeight() + 7);
                } else {
                    labelY = (float) (-bounds.getHeight() / 2);
                }
                g2d.drawGlyphVector(gv, labelX, labelY);
            }
            if (presentationModel.isShowLabelTrailing()) {
                if (isRotateLabel()) {
                    // After the row loop startY equals the full column height, so trailing
                    // captions are placed 7 below the last block.
                    labelY = (float) (startY + 7);
                } else {
                    labelY = (float) (startY + bounds.getHeight() / 2 + 7);
                }
                g2d.drawGlyphVector(gv, labelX, labelY);
            }
            // Adds a 5-unit gap after each column, and the gap counts toward totalWidth. Two
            // 10-wide columns give totalWidth 30.
            width += 5;
            startX += width;
            newTotalWidth += width;
        }
        // Assigned only after the loop, so totalWidth reflects the layout of the last complete
        // draw.
        totalWidth = newTotalWidth;
    }

    private boolean isRotateLabel() {
        return rowPresentationModel.isRotateLabel();
    }

    private Font getFont() {
        Font font = presentationModel.getLabelFont();
        // Rotated labels use a font derived with LabelNode.ROTATE_INSTANCE, so glyph vectors built
        // from it come out transformed.
        if (isRotateLabel()) {
            return font.deriveFont(LabelNode.ROTATE_INSTANCE);
        } else {
            return font;
        }
    }

    @Override
    protected GlyphVector createGlyphVector(Graphics2D g2d, Font f, String category) {
        return super.createGlyphVector(g2d, f, category);
    }

    @Override
    protected double getSizeOfLabel(Rectangle2D bounds) {
        // Uses the same axis as getMaxLabelSize: height when labels rotate, width otherwise.
        if (isRotateLabel()) {
            return bounds.getHeight();
        } else {
            return bounds.getWidth();
        }
    }

    @Override
    protected double getMaxLabelSize() {
        if (isRotateLabel()) {
            return maxLabelHeight;
        } else {
            return maxLabelWidth;
        }
    }

    @Override
    protected Rectangle2D getBounds(GlyphVector gv) {
        // Visual bounds are the tight box around the drawn glyph outlines, not the logical advance
        // box.
        return gv.getVisualBounds();
    }

    public void setMaxLabelWidth(double maxLabelWidth) {
        this.maxLabelWidth = maxLabelWidth;
    }

    public void setMaxLabelHeight(double maxLabelHeight) {
        this.maxLabelHeight = maxLabelHeight;
    }

}
