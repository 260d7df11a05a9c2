/*
 * Draws feature labels around the circle at the positions a LabelLayout returns for the scaled
 * radius. Each label is joined by a line to its anchor point from LabelInfo. The layout is
 * computed again on every draw, hit test and bounds request. The mouse adapter hit-tests those
 * placements and passes hover, click and popup events to each registered LabelMouseListener
 * through the items list, which addItem fills.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.plugins.editors.graphics.circular.LabelLayout.LabelPlacement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

final class FeatureRendererNode extends ChildDrawingNode {

    private final SequenceTypeEditor editor;
    private final LabelLayout layout;
    private final double radius;
    private final List<LabelMouseListener> items;

    FeatureRendererNode(final SequenceTypeEditor editor, LabelLayout layout, double radius) {
        this.items = new ArrayList<LabelMouseListener>();
        this.editor = editor;
        this.layout = layout;
        this.radius = radius;
        addMouseInputListener(new MouseInputAdapter() {

            // Label under the pointer at the last mouse move, or null; click and popup handling
            // read it.
            private LabelInfo hoveredItem;

            public void mouseMoved(MouseEvent e) {
                LabelInfo selItem = hoveredItem;
                hoveredItem = findItemAt(e);
                if (selItem != hoveredItem) {
                    // True when exactly one of the old and new hover targets is null. Moving
                    // between two labels of the same owner sends no events.
                    boolean hasFeature = (hoveredItem == null) != (selItem == null);
                    if (hasFeature || !(hoveredItem.getOwner().equals(selItem.getOwner()))) {
                        // Each item gets onLabelPress with the label just left and onLabelClick
                        // with the label just entered.
                        for (int i = 0; i < items.size(); i++) {
                            if (selItem != null) {
                                items.get(i).onLabelPress(selItem, e);
                            }
                            if (hoveredItem != null) {
                                items.get(i).onLabelClick(hoveredItem, e);
                            }
                        }
                    }
                }
            }

            public void mouseClicked(MouseEvent e) {
                if (hoveredItem != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).onLabelDrag(hoveredItem, e);
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            // The event is consumed only when a label is hovered, so a popup over empty space goes
            // on to other handlers.
            private void showPopup(MouseEvent e) {
                if (hoveredItem != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).onLabelRelease(hoveredItem, e);
                    }
                    e.consume();
                }
            }
        });
    }

    public void addItem(LabelMouseListener item) {
        items.add(item);
    }

    /**
     * Returns the first placement in layout order that is hit, either by its connector or by its
     * text, or null when none is hit.
     */
    private LabelInfo findItemAt(MouseEvent e) {
        FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        double mx = ((ClcMouseEvent) e).getDoubleX();
        double my = ((ClcMouseEvent) e).getDoubleY();
        List<LabelLayout.LabelPlacement> placement = layout.layout(scaleX * radius);
        for (int i = 0; i < placement.size(); i++) {
            LabelPlacement lp = placement.get(i);
            LabelInfo labelInfo = lp.getLabel();
            double x = labelInfo.xAt(scaleX * radius);
            double y = labelInfo.yAt(scaleY * radius);
            double r = lp.getRadius();
            double s = lp.getStart();
            // Hit when the pointer lies within 1 unit of the segment from the label's anchor point
            // to its placed position (getRadius as x, getStart as y).
            if (new Line2D.Double(x, y, r, s).ptSegDist(new Point2D.Double(mx, my)) < 1) {
                return labelInfo;
            }

            GlyphVector glyphVector = createLabelGlyphs(labelInfo.getText(), labelInfo.getFont(), frc);

            Rectangle2D labelBounds = getLabelBounds(glyphVector, true);
            double offset;
            // A left-side label ends at the placement point and a right-side label begins there,
            // the same as in drawLabel; offset moves the pointer into glyph coordinates for a 2 by
            // 2 box test.
            if (lp.isLeftSide()) {
                offset = r - labelBounds.getMaxX();
            } else {
                offset = r - labelBounds.getMinX();
            }

            if (labelBounds.intersects(mx - offset - 1, my - s - 1, 2, 2)) {
                return labelInfo;
            }
        }
        return null;
    }

    Rectangle2D computeBounds() {
        FontRenderContext frc = new FontRenderContext(null, false, false);

        // Starts as an empty rectangle at the origin, and Rectangle2D.add only grows it, so the
        // result always contains the origin.
        Rectangle2D totalBounds = new Rectangle2D.Double();
        List<LabelPlacement> placement = layout.layout(scaleX * radius);
        for (int i = 0; i < placement.size(); i++) {
            LabelPlacement lp = placement.get(i);
            LabelInfo labelInfo = lp.getLabel();
            float x = (float) lp.getRadius();
            float y = (float) lp.getStart();

            GlyphVector glyphVector = createLabelGlyphs(labelInfo.getText(), labelInfo.getFont(), frc);

            Rectangle2D labelBounds = getLabelBounds(glyphVector, true);
            // Adds only the far end of each label's text, at its placement y; a left-side label
            // extends leftward by its padded width.
            if (lp.isLeftSide()) {
                totalBounds.add(x - labelBounds.getWidth(), y);
            } else {
                totalBounds.add(x + labelBounds.getWidth(), y);
            }
        }
        return totalBounds;
    }

    protected DrawingResult internalDraw(Graphics2D g, boolean inhalt, DrawingLayer ld, double d, double d1, double d2,
                                         double d3)
    {
        List<Object> selected = editor.getSelectedObjects(Object.class);
        Color selectionFrameColor = SelectionTools.getSelectionFrameColor(editor);
        Object h = editor.getHighlightedObject();
        List<LabelPlacement> placement = layout.layout(scaleX * radius);
        LabelPlacement hlItem = null;
        for (int i = 0, placementSize = placement.size(); i < placementSize; i++) {
            LabelPlacement lp = placement.get(i);
            Object data = lp.getLabel().getData();
            // All connectors are drawn before any label so every label's background covers the
            // lines under it.
            drawConnector(g, lp, false, selected.contains(data), selectionFrameColor);
            // The highlighted placement is found by equals on its data. If more than one matches,
            // the last one wins.
            if (h != null && data.equals(h)) {
                hlItem = lp;
            }
        }
        for (int i = 0; i < placement.size(); i++) {
            LabelPlacement lp = placement.get(i);
            drawLabel(g, lp, false, selected.contains(lp.getLabel().getData()), selectionFrameColor);
        }
        // The highlighted item is drawn a second time, last, so its line and label lie above all
        // others.
        if (hlItem != null) {
            boolean selected2 = selected.contains(hlItem.getLabel().getData());
            drawConnector(g, hlItem, true, selected2, selectionFrameColor);
            drawLabel(g, hlItem, true, selected2, selectionFrameColor);
        }
        return DrawingResult.NORMAL;
    }

    private void drawConnector(Graphics2D g, LabelPlacement lp, boolean highlighted, boolean selected,
                               Color selectionFrameColor)
    {
        LabelInfo i = lp.getLabel();

        float x = (float) i.xAt(scaleX * radius);
        float y = (float) i.yAt(scaleX * radius);
        float sy = (float) lp.getStart();
        float sx = (float) lp.getRadius();
        GeneralPath path = new GeneralPath();
        path.moveTo(x, y);
        path.lineTo(sx, sy);
        if (highlighted) {
            HighlightTools.highlight(g, path);
        }
        g.setColor(selected ? selectionFrameColor : Color.BLACK);
        g.draw(path);
    }

    private void drawLabel(Graphics2D g, LabelPlacement lp, boolean highlighted, boolean selected,
                           Color selectionFrameColor)
    {
        LabelInfo info = lp.getLabel();
        float x = (float) lp.getRadius();
        float y = (float) lp.getStart();

        AffineTransform at = g.getTransform();
        g.translate(x, y);

        GlyphVector glyphVector = createLabelGlyphs(info.getText(), info.getFont(), g.getFontRenderContext());

        // Padding is added only when a fill or outline colour will draw the box.
        boolean needsBoundingBox = info.getFillColor() != null || info.getOutlineColor() != null;
        Rectangle2D labelBounds = getLabelBounds(glyphVector, needsBoundingBox);

        // A left-side label is shifted so its right edge meets the placement point, and a
        // right-side label so its left edge does. Both are centred vertically on it.
        if (lp.isLeftSide()) {
            g.translate(-labelBounds.getMaxX(), -labelBounds.getCenterY());
        } else {
            g.translate(-labelBounds.getMinX(), -labelBounds.getCenterY());
        }

        if (highlighted) {
            HighlightTools.highlight(g, labelBounds);
        }

        fillLabelBackground(g, labelBounds, info, highlighted);

        // A selection replaces the label's own outline colour, and selected labels always get a
        // frame.
        Color outlineColor = selected ? selectionFrameColor : info.getOutlineColor();
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.draw(labelBounds);
        }

        g.setColor(Color.BLACK);
        g.drawGlyphVector(glyphVector, 0, 0);
        // Restores the transform so each label starts again from the caller's coordinates.
        g.setTransform(at);
    }

    // Visual width (padded when addSpace is set) combined with the logical height.
    private Rectangle2D getLabelBounds(GlyphVector glyphVector, boolean addSpace) {
        Rectangle2D logicalBounds = glyphVector.getLogicalBounds();
        Rectangle2D visualBounds = glyphVector.getVisualBounds();
        return new Rectangle2D.Double(visualBounds.getX() - (addSpace ? 2.0 : 0.0), logicalBounds.getY(),
                visualBounds.getWidth() + (addSpace ? 4.0 : 0.0), logicalBounds.getHeight());
    }


    /**
     * Fill order is the label's fill colour, then white when highlighted, otherwise a clearRect
     * over the integer bounds. This blanks any connector behind the text with the graphics
     * background colour.
     */
    private void fillLabelBackground(Graphics2D g, Rectangle2D labelBounds, LabelInfo lp, boolean highlighted) {
        final Color color;
        {
            Color fillColor = lp.getFillColor();
            if (fillColor == null) {
                color = highlighted ? Color.WHITE : null;
            } else {
                color = fillColor;
            }
        }
        if (color != null) {
            g.setColor(color);
            g.fill(labelBounds);
        } else {
            Rectangle r = labelBounds.getBounds();
            g.clearRect(r.x, r.y, r.width, r.height);
        }
    }

    private GlyphVector createLabelGlyphs(String text, Font font, FontRenderContext context) {
        return font.createGlyphVector(context, text);
    }
}
