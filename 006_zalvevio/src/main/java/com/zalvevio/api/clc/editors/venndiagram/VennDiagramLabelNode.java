/*
 * Draws each data set's name and element count around a Venn diagram, as one child node of the
 * diagram's node tree. internalDraw does nothing unless the editor model's label setting is on.
 * Otherwise it applies the node's scale and offset, picks a placement routine by the number of
 * data-set layouts in the current diagram, and restores the original transform afterwards. Each
 * routine places labels relative to the data sets' bounding rectangles, and all text goes through
 * drawLabel with the editor model's font. Measured label widths affect placement only for two,
 * three and four groups.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.graphics.util.TextTools;
import com.zalvevio.api.clc.graphics.util.VerticalAlignment;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Draw labels for a Venn diagram
 *
 */
final class VennDiagramLabelNode<T extends Named> extends VennDiagramChildNode<T> {
 
    // SPACE_BETWEEN_DIAGRAM_AND_LABEL is used between the diagram and the labels
    final private static int SPACE_BETWEEN_DIAGRAM_AND_LABEL = 10;
    
    // MINIMUM_SPACE_BETWEEN_LABELS is used between the labels to prevent overlapping if possible
    final private static int MINIMUM_SPACE_BETWEEN_LABELS = 10;
    
    /**
     * Supplies the current diagram, the font and the show-labels setting; all three are read on
     * every draw.
     */
    private final VennDiagramEditorModel<T> editorModel;
    
    VennDiagramLabelNode(VennDiagramEditorModel<T> editorModel) {
        this.editorModel = editorModel;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d,
                                         boolean drawOutline,
                                         DrawingLayer drawingLayer,
                                         double minX,
                                         double maxX,
                                         double minY,
                                         double maxY) {
        // Returns NORMAL whether or not labels are drawn.
        if (editorModel.showLabels()) {
            // Make sure everything else is returned to normal afterwards
            AffineTransform orgTransform = g2d.getTransform();
            try {        
                // Scaling first and dividing the offset by the scale makes the translation land at
                // the offset in device units; e.g. scale 2 and offset 100 translate by 50 scaled
                // units, which is 100 pixels.
                g2d.scale(scaleX, scaleY);
                g2d.translate(getXOffset() / scaleX, getYOffset() / scaleY);
                
                VennDiagram<T> vennDiagram = editorModel.getVennDiagram();
                List<VennDiagramDataSetLayout<T>> dataSetLayouts = vennDiagram.getDataSetLayouts();
                // Zero data sets draw nothing and more than five throw, using the same limit as
                // the editor model.
                switch (dataSetLayouts.size()) {
                case VennDiagramEditorModel.ZERO_GROUPS:
                    // Ignore labels for zero groups to avoid Exceptions
                    break;
                case VennDiagramEditorModel.ONE_GROUP:
                    drawLabelsOneGroup(g2d, dataSetLayouts.get(0));
                    break;
                case VennDiagramEditorModel.TWO_GROUPS:
                    drawLabelsTwoGroups(g2d, dataSetLayouts.get(0), dataSetLayouts.get(1));
                    break;
                case VennDiagramEditorModel.THREE_GROUPS:
                    drawLabelsThreeGroups(g2d, dataSetLayouts.get(0), dataSetLayouts.get(1), dataSetLayouts.get(2));
                    break;
                case VennDiagramEditorModel.FOUR_GROUPS:
                    drawLabelsFourGroups(g2d, dataSetLayouts.get(0), dataSetLayouts.get(1), dataSetLayouts.get(2), dataSetLayouts.get(3));
                    break;
                case VennDiagramEditorModel.FIVE_GROUPS:
                    drawLabelsFiveGroups(g2d, dataSetLayouts);
                    break;
                default:
                    throw new IllegalArgumentException("The Venn diagram can only show up to " + VennDiagramEditorModel.MAX_GROUPS + " data sets, not " + dataSetLayouts.size());
                }
            } finally {
                // Restored in finally so the caller's transform survives even when the count check
                // throws.
                g2d.setTransform(orgTransform);
            }
        }
        return DrawingResult.NORMAL;
    }
    
    /**
     * Centred 10 units below the bottom edge and top-aligned; e.g. bounds spanning x 0 to 200 with
     * maxY 200 give the anchor (100, 210).
     */
    private void drawLabelsOneGroup(Graphics2D g2d, VennDiagramDataSetLayout<T> dataSetLayout) { 
        double centerX = dataSetLayout.getBounds().getCenterX();
        double maxY = dataSetLayout.getBounds().getMaxY();
        
        String label = getLabelName(dataSetLayout);
        double y = maxY + SPACE_BETWEEN_DIAGRAM_AND_LABEL;
        
        drawLabel(g2d, label, centerX, y, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
    }
    
    private void drawLabelsTwoGroups(Graphics2D g2d, VennDiagramDataSetLayout<T> dataSetLayout1, VennDiagramDataSetLayout<T> dataSetLayout2) {    
        // Both labels share one row below the lower of the two shapes, truncated to int.
        int maxYShown = (int) Math.max(dataSetLayout1.getBounds().getMaxY(), dataSetLayout2.getBounds().getMaxY());
        
        double centerX1 = dataSetLayout1.getBounds().getCenterX();
        double centerX2 = dataSetLayout2.getBounds().getCenterX();
        
        // Labels keep 10 units clear on each side of the midpoint between centres; e.g. centres
        // 100 and 200 give midpoint 150, so label 1 must end by 140 and label 2 must start from
        // 160.
        double middleX1X2 = (centerX1 + centerX2) / 2;
        double maxX1 = middleX1X2 - MINIMUM_SPACE_BETWEEN_LABELS;
        double minX2 = middleX1X2 + MINIMUM_SPACE_BETWEEN_LABELS;
        
        // Draw label 1
        String label1 = getLabelName(dataSetLayout1);
        Rectangle2D labelBounds1 = getLabelBounds(g2d, label1);
        
        int y = (int) (maxYShown + SPACE_BETWEEN_DIAGRAM_AND_LABEL);
        // Centred if its right half fits; e.g. width 60 at centre 100 ends at 130, within 140, so
        // it is centred, while width 100 would end at 150 and is instead right-aligned to end at
        // 140.
        if (centerX1 + labelBounds1.getWidth() / 2 <= maxX1) {
            // Draw centered as label does not traverse MINIMUM_SPACE_BETWEEN_LABELS
            drawLabel(g2d, label1, centerX1, y, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
        } else {
            drawLabel(g2d, label1, maxX1, y, HorizontalAlignment.RIGHT, VerticalAlignment.TOP);
        }
        
        // Draw label 2
        String label2 = getLabelName(dataSetLayout2);
        Rectangle2D labelBounds2 = getLabelBounds(g2d, label2);
        // Mirror of label 1: centred if its left half clears minX2, otherwise left-aligned to
        // start exactly at minX2.
        if (centerX2 - labelBounds2.getWidth() / 2 >= minX2) {
            // Draw centered as label does not traverse MINIMUM_SPACE_BETWEEN_LABELS
            drawLabel(g2d, label2, centerX2, y, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
        } else {
            drawLabel(g2d, label2, minX2, y, HorizontalAlignment.LEFT, VerticalAlignment.TOP);
        }
    }
    
    private void drawLabelsThreeGroups(Graphics2D g2d,
                                       VennDiagramDataSetLayout<T> dataSetLayout1,
                                       VennDiagramDataSetLayout<T> dataSetLayout2,
                                       VennDiagramDataSetLayout<T> dataSetLayout3) {    
        // The first two labels go below as in the two-group case; the third is bottom-aligned 10
        // units above the topmost of all three shapes, centred on the third shape.
        drawLabelsTwoGroups(g2d, dataSetLayout1, dataSetLayout2);
        
        String label3 = getLabelName(dataSetLayout3);
        
        double minY1 = dataSetLayout1.getBounds().getMinY();
        double minY2 = dataSetLayout2.getBounds().getMinY();
        double minY3 = dataSetLayout3.getBounds().getMinY();
        int minYShown = (int) Math.min(Math.min(minY1, minY2), minY3);
        
        double x = dataSetLayout3.getBounds().getCenterX();
        int y = minYShown - SPACE_BETWEEN_DIAGRAM_AND_LABEL;
        
        drawLabel(g2d, label3, x, y, HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
    }
    
    
    private void drawLabelsFourGroups(Graphics2D g2d,
                                      VennDiagramDataSetLayout<T> dataSetLayout1,
                                      VennDiagramDataSetLayout<T> dataSetLayout2,
                                      VennDiagramDataSetLayout<T> dataSetLayout3,
                                      VennDiagramDataSetLayout<T> dataSetLayout4) {
        // Labels 1 and 2
        Rectangle bounds1 = dataSetLayout1.getBounds();
        // Labels 1 and 2 go above their shapes, bottom-aligned 10 units over each top edge.
        double y1 = bounds1.getMinY() - SPACE_BETWEEN_DIAGRAM_AND_LABEL;

        Rectangle bounds2 = dataSetLayout2.getBounds();
        double y2 = bounds2.getMinY() - SPACE_BETWEEN_DIAGRAM_AND_LABEL;
        
        double x1Min = bounds1.getMinX();
        double x2Max = bounds2.getMaxX();
        
        String label1 = getLabelName(dataSetLayout1);
        Rectangle2D label1Bounds = getLabelBounds(g2d, label1);
        
        String label2 = getLabelName(dataSetLayout2);
        Rectangle2D label2Bounds = getLabelBounds(g2d, label2);
        
        // Outer placement is used when label 1 left-aligned at shape 1's left edge, plus a 10 gap,
        // ends before label 2 right-aligned at shape 2's right edge begins; e.g. edges 0 and 400
        // with widths 100 and 120 give 110 < 280. Otherwise both labels are anchored at their
        // shapes' centres and extend away from each other.
        if (x1Min + label1Bounds.getWidth() + SPACE_BETWEEN_DIAGRAM_AND_LABEL <  x2Max - label2Bounds.getWidth()) {
            // Place according to left/right border
            drawLabel(g2d, label1, x1Min, y1, HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM);
            drawLabel(g2d, label2, x2Max, y2, HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM);
        } else {
            // Place according to center
            double x1Center = bounds1.getCenterX();
            double x2Center = bounds2.getCenterX();
            drawLabel(g2d, label1, x1Center, y1, HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM);
            drawLabel(g2d, label2, x2Center, y1, HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM);
        }
        
        
        // Label 3
        double distanceToCenter = VennDiagramLayoutCalculator.ELLIPSE_WIDTH / 2.0 + SPACE_BETWEEN_DIAGRAM_AND_LABEL;
        
        // Find relative position when the ellipse is not rotated
        Point2D unrotated3RelativeToCenter = new Point2D.Double(-distanceToCenter, 0);
        
        // Use rotation to find the best position
        AffineTransform leftRotator = AffineTransform.getRotateInstance(Math.toRadians(-55));
        Point2D rotated3RelativeToCenter = new Point2D.Double();
        // Rotating (-d, 0) by -55 degrees gives about (-0.574d, 0.819d): left of the centre and,
        // with y pointing down, below it, so the label is right-aligned to end there.
        leftRotator.transform(unrotated3RelativeToCenter, rotated3RelativeToCenter);
        
        Rectangle bounds3 = dataSetLayout3.getBounds();
        double x3 = bounds3.getCenterX() + rotated3RelativeToCenter.getX();
        double y3 = bounds3.getCenterY() + rotated3RelativeToCenter.getY();
        
        String label3 = getLabelName(dataSetLayout3);
        drawLabel(g2d, label3, x3, y3, HorizontalAlignment.RIGHT, VerticalAlignment.MIDDLE);
        
        // Label 4
        Point2D unrotated4RelativeToCenter = new Point2D.Double(distanceToCenter, 0);
        
        // Use rotation to find the best position
        AffineTransform rightRotator = AffineTransform.getRotateInstance(Math.toRadians(55));
        Point2D rotated4RelativeToCenter = new Point2D.Double();
        // Rotating (d, 0) by +55 degrees gives about (0.574d, 0.819d), the mirror position right
        // of and below shape 4's centre, so this label is left-aligned.
        rightRotator.transform(unrotated4RelativeToCenter, rotated4RelativeToCenter);
        
        Rectangle bounds4 = dataSetLayout4.getBounds();
        double x4 = bounds4.getCenterX() + rotated4RelativeToCenter.getX();
        double y4 = bounds4.getCenterY() + rotated4RelativeToCenter.getY();
        
        String label4 = getLabelName(dataSetLayout4);
        drawLabel(g2d, label4, x4, y4, HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);
    }
    
    
    private void drawLabelsFiveGroups(Graphics2D g2d,
                                      List<VennDiagramDataSetLayout<T>> dataSetLayouts) {
        
        // Starts straight above each ellipse's centre by half the ellipse height plus 10; index i
        // turns it by i * 72 degrees, which is clockwise on screen because y points down.
        Point2D unrotatedRelativeToCenter = new Point2D.Double(0, -(VennDiagramLayoutCalculator.ELLIPSE_HEIGHT / 2.0 + SPACE_BETWEEN_DIAGRAM_AND_LABEL) );
        
        for (int i = 0; i < dataSetLayouts.size(); i++) {
            VennDiagramDataSetLayout<T> dataSetLayout = dataSetLayouts.get(i);
            // Each ellipse is rotated by an equal share of the full circle
            AffineTransform rotator = AffineTransform.getRotateInstance(Math.toRadians(i * 360 / VennDiagramEditorModel.FIVE_GROUPS));
            Point2D relativeToCenter = new Point2D.Double();
            rotator.transform(unrotatedRelativeToCenter, relativeToCenter);
            
            Rectangle bounds = dataSetLayout.getBounds();
            double x = bounds.getCenterX() + relativeToCenter.getX();
            double y = bounds.getCenterY() + relativeToCenter.getY();
            
            String label = getLabelName(dataSetLayout);
            // Alignment makes the text extend away from the diagram: index 0 at the top is
            // bottom-aligned, 1 at the upper right is left-aligned, 2 and 3 below are top-aligned,
            // and 4 at the upper left is right-aligned.
            switch (i) {
            case 0:
                drawLabel(g2d, label, x, y, HorizontalAlignment.CENTER, VerticalAlignment.BOTTOM);
                break;
            case 1:
                drawLabel(g2d, label, x, y, HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);
                break;
            case 2:
            case 3:
                drawLabel(g2d, label, x, y, HorizontalAlignment.CENTER, VerticalAlignment.TOP);
                break;
            case 4:
                drawLabel(g2d, label, x, y, HorizontalAlignment.RIGHT, VerticalAlignment.MIDDLE);
                break;
            }
        }
    }
    
    
    
    /**
     * Measures logical bounds with the graphics' current render context, so widths are in the
     * scaled user space set by internalDraw, the same units as the layout bounds.
     */
    private Rectangle2D getLabelBounds(Graphics2D g2d, String label) {
        Font font = editorModel.getFont();
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), label);
        Rectangle2D labelBounds = gv.getLogicalBounds();
        
        return labelBounds;
    }
    
    private String getLabelName(VennDiagramDataSetLayout<T> dataSetLayout) {
        // Gives the data-set name followed by its element count in parentheses, e.g. a set with 42
        // elements gets " (42)" after its name.
        return dataSetLayout.getName() + " (" + dataSetLayout.getArea().numberOfElements() + ")";
    }
    
    private void drawLabel(Graphics2D g2d,
                           String label,
                           double x,
                           double y,
                           HorizontalAlignment ha,
                           VerticalAlignment va) {
        
        // The font is fetched on every call, so text-panel changes show at the next redraw.
        Font font = editorModel.getFont();
        
        TextTools .draw(g2d, font, label, x, y, ha, va, false);
    }
}
