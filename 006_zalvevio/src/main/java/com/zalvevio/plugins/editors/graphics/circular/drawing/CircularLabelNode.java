/*
 * Draws the circular view's labels, each a leader line from a point on the circle to a text box,
 * and turns mouse moves, clicks and popup triggers over them into callbacks on every registered
 * CircularLabelInfoSource. Positions come from the shared CircularLabelLayouter, asked with the
 * circle radius times the node's current scale on every draw, hit test and bounds call. The mouse
 * adapter remembers the label last found under the pointer, and clicks and popups act on that
 * label rather than on a new hit test.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelInfo;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLabelLayouter.LabelDrawingInfo;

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

final class CircularLabelNode extends ChildDrawingNode {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final CircularLabelLayouter labelLayouter;
    private final double scalableCircleRadius;
    /**
     * Notified in insertion order; a source added twice is notified twice.
     */
    private final List<CircularLabelInfoSource> labelSources = new ArrayList<CircularLabelInfoSource>();

    CircularLabelNode(final SequenceTypeCanvasRendererContext canvasRendererContext, final CircularLabelLayouter labelLayouter,
                      final double scalableCircleRadius){
        this.canvasRendererContext = canvasRendererContext;
        this.labelLayouter = labelLayouter;
        this.scalableCircleRadius = scalableCircleRadius;
        addMouseInputListener(new MouseInputAdapter() {
            // Label under the pointer as of the last mouseMoved, or null.
            private CircularLabelInfo labelInfo;
            @Override
            public void mouseMoved(final MouseEvent event) {
                final CircularLabelInfo oldLabelInfo = labelInfo;
                labelInfo = getLabelInfo(event);
                if(oldLabelInfo != labelInfo) {
                    // Fires only when exactly one of old and new is null, or both are set with
                    // unequal getInfo values; both null cannot reach here, so both are non-null
                    // when getInfo is compared. For each source, exit on the old label comes
                    // before enter on the new one.
                    if(!(labelInfo==null ? true : false)==(oldLabelInfo==null ? true : false) || !labelInfo.getInfo().equals(oldLabelInfo.getInfo())) {
                        for(int i=0; i<labelSources.size(); i++) {
                            if(oldLabelInfo != null) {
                                labelSources.get(i).mouseExitedLabel(oldLabelInfo, event);
                            }
                            if(labelInfo != null) {
                                labelSources.get(i).mouseEnteredLabel(labelInfo, event);
                            }
                        }
                    }
                }
            }
            // Relies on the label from mouseMoved, so a click without a prior move over a label
            // does nothing.
            public void mouseClicked(final MouseEvent event) {
                if(labelInfo != null) {
                    for(int i=0; i<labelSources.size(); i++) {
                        labelSources.get(i).mouseClickedOnLabel(labelInfo, event);
                    }
                }
            }
            @Override
            public void mousePressed(final MouseEvent event) {
                if(event.isPopupTrigger()) {
                    popup(event);
                }
            }
            @Override
            public void mouseReleased(final MouseEvent event) {
                if(event.isPopupTrigger()) {
                    popup(event);
                }
            }
            private void popup(final MouseEvent event) {
                if(labelInfo != null) {
                    for(int i=0; i<labelSources.size(); i++) {
                        labelSources.get(i).popupInvokedOnLabel(labelInfo, event);
                    }
                    // Consumed only when a label was under the pointer; events elsewhere are left
                    // unconsumed.
                    event.consume();
                }
            }
        });
    }
    
    public void addLabelInfoSource(final CircularLabelInfoSource labelInfoSource) {
        labelSources.add(labelInfoSource);
    }

    /**
     * Returns the first label, in layouter order, whose leader line passes within 1 unit of the
     * pointer or whose text box overlaps a 2 by 2 square around it, else null. Glyphs are measured
     * with an approximate font render context, not the one used for drawing.
     */
    private CircularLabelInfo getLabelInfo(final MouseEvent event) {
        final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        final double x = ((ClcMouseEvent)event).getDoubleX();
        final double y = ((ClcMouseEvent)event).getDoubleY();
        final List<LabelDrawingInfo> drawingInfos = labelLayouter.getDrawingInfo(scaleX*scalableCircleRadius);
        for(int i=0; i<drawingInfos.size(); i++) {
            final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
            final CircularLabelInfo labelInfo = drawingInfo.getLabelInfo();
            final double x1 = labelInfo.getSourceX(scaleX*scalableCircleRadius);
            final double y1 = labelInfo.getSourceY(scaleY*scalableCircleRadius);
            double x2 = drawingInfo.getDestinationX();
            final double y2 = drawingInfo.getDestinationY();
            final Line2D line = new Line2D.Double(x1, y1, x2, y2);
            if(line.ptSegDist(new Point2D.Double(x, y)) < 1) {
                return labelInfo;
            } else {
                //Check intersection with glyph
                GlyphVector gv = getGlyph(labelInfo.getLabel(), labelInfo.getFont(), frc);
                Rectangle2D r = getBounds(gv, true);
                // Moves x2 to the glyph origin: a right-justified label ends at the destination,
                // so its right edge is subtracted, otherwise its left edge. E.g. maxX 40 at
                // destination 100 puts the origin at 60.
                if(drawingInfo.isRightJustified()) {
                    x2 -= r.getMaxX();
                } else {
                    x2 -= r.getMinX();
                }
                if(r.intersects(x-x2-1, y-y2-1, 2, 2)) {
                    return labelInfo;
                }
            }
        }
        return null;
    }
    
    /**
     * Starts from an empty rectangle at the origin, which Rectangle2D.add keeps in the union, so
     * the result always contains the origin. Each label adds one point on its destination y at the
     * destination x plus or minus its box width.
     */
    Rectangle2D calculateBounds() {
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = new Rectangle2D.Double();
        final List<LabelDrawingInfo> drawingInfos = labelLayouter.getDrawingInfo(scaleX*scalableCircleRadius);
        for(int i=0; i<drawingInfos.size(); i++) {
            final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
            final CircularLabelInfo labelInfo = drawingInfo.getLabelInfo();
            final float x2 = (float)drawingInfo.getDestinationX();
            final float y2 = (float)drawingInfo.getDestinationY();
            GlyphVector gv = getGlyph(labelInfo.getLabel(), labelInfo.getFont(), frc);
            Rectangle2D r = getBounds(gv, true);
            if(drawingInfo.isRightJustified()) {
                bounds.add(x2-r.getWidth(), y2);
            } else {
                bounds.add(x2+r.getWidth(), y2);
            }
        }
        return bounds;
    }

    /**
     * Draws in three passes: every leader line, then every label over them, then the highlighted
     * label again with its highlight so it sits on top. The highlighted label is the last one
     * whose source equals the context's highlighted object; selected sources use the selection
     * colour for line and frame.
     */
    @Override
    protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final double minX, final double maxX, final double minY, final double maxY) {
        //Draw label lines
        final List<Object> selection = canvasRendererContext.getSelectedObjects(Object.class);
        final Color selectionColor = SelectionTools.getSelectionFrameColor(canvasRendererContext);
        Object sourceToHighlight = canvasRendererContext.getHighlightedObject();
        LabelDrawingInfo drawingInfoToHighlight = null;
        final List<LabelDrawingInfo> drawingInfos = labelLayouter.getDrawingInfo(scaleX*scalableCircleRadius);
        for(int i=0, n=drawingInfos.size(); i<n; i++) {
            final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
            final Object source = drawingInfo.getLabelInfo().getSource();
            final boolean selected = selection.contains(source);
            drawLine(g2d, drawingInfo, false, selected, selectionColor);
            if(sourceToHighlight != null && source.equals(sourceToHighlight)) {
                drawingInfoToHighlight = drawingInfo;
            }
        }
        //Draw labels
        for(int i=0; i<drawingInfos.size(); i++) {
            final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
            final Object source = drawingInfo.getLabelInfo().getSource();
            final boolean selected = selection.contains(source);
            draw(g2d, drawingInfo, false, selected, selectionColor);
        }
        //Highlight
        if(drawingInfoToHighlight != null) {
            final Object source = drawingInfoToHighlight.getLabelInfo().getSource();
            final boolean selected = selection.contains(source);
            drawLine(g2d, drawingInfoToHighlight, true, selected, selectionColor);
            draw(g2d, drawingInfoToHighlight, true, selected, selectionColor);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * The highlight is painted before the line so the line is drawn over it.
     */
    private void drawLine(final Graphics2D g2d, final LabelDrawingInfo drawingInfo, final boolean highlight, final boolean selected, final Color selectionColor) {
        final CircularLabelInfo labelInfo = drawingInfo.getLabelInfo();
        final float x1 = (float)labelInfo.getSourceX(scaleX*scalableCircleRadius);
        final float y1 = (float)labelInfo.getSourceY(scaleX*scalableCircleRadius);
        final float y2 = (float)drawingInfo.getDestinationY();
        final float x2 = (float)drawingInfo.getDestinationX();
        final GeneralPath gp = new GeneralPath();
        gp.moveTo(x1, y1);
        gp.lineTo(x2, y2);
        if(highlight) {
            HighlightTools.highlight(g2d, gp);
        }
        g2d.setColor(selected ? selectionColor : Color.BLACK);
        g2d.draw(gp);
    }
    
    /**
     * Translates to the destination, then shifts so the box's right or left edge meets it and its
     * vertical centre lies on it, before painting highlight, background, frame and black text; the
     * saved transform is restored at the end.
     */
    private void draw(final Graphics2D g2d, final LabelDrawingInfo drawingInfo, final boolean highlight, final boolean selected, final Color selectionColor) {
        final CircularLabelInfo labelInfo = drawingInfo.getLabelInfo();
        final float x2 = (float)drawingInfo.getDestinationX();
        final float y2 = (float)drawingInfo.getDestinationY();
        final AffineTransform t = g2d.getTransform();
        g2d.translate(x2, y2);
        GlyphVector gv = getGlyph(labelInfo.getLabel(), labelInfo.getFont(), g2d.getFontRenderContext());
        // A frame or background widens the box by 2 units on each side so the fill and outline
        // stay off the text.
        final boolean hasFrame = labelInfo.getBackgroundColor() != null || labelInfo.getFrameColor() != null;
        Rectangle2D r = getBounds(gv, hasFrame);
        if(drawingInfo.isRightJustified()) {
            g2d.translate(-r.getMaxX(), -r.getCenterY());
        } else {
            g2d.translate(-r.getMinX(), -r.getCenterY());
        }
        if(highlight) {
            HighlightTools.highlight(g2d, r);
        }
        drawBackground(g2d, r, labelInfo, highlight);
        // Selection overrides the label's own frame colour, so selected labels get a frame even
        // without one.
        final Color frameColor = selected ? selectionColor : labelInfo.getFrameColor();
        if(frameColor != null) {
            g2d.setColor(frameColor);
            g2d.draw(r);
        }
        g2d.setColor(Color.BLACK);
        g2d.drawGlyphVector(gv, 0, 0);
        g2d.setTransform(t);
    }
    
    /**
     * Horizontal extent comes from the visual bounds, which hug the ink, and vertical extent from
     * the logical bounds, which span ascent and descent. E.g. visual x 1 and width 30 with a frame
     * gives x -1 and width 34.
     */
    private Rectangle2D getBounds(GlyphVector gv, boolean hasFrame) {
        Rectangle2D rLogical = gv.getLogicalBounds();
        Rectangle2D rVisual = gv.getVisualBounds();
        return new Rectangle2D.Double(
                rVisual.getX() - (hasFrame ? 2 : 0), 
                rLogical.getY(), 
                rVisual.getWidth() + (hasFrame ? 4 : 0), 
                rLogical.getHeight());
    }
    
    /**
     * Background is the label's own colour, else white while highlighted, else none; with none the
     * box is cleared to the graphics background colour so leader lines under it do not show.
     */
    private void drawBackground(final Graphics2D g2d, final Rectangle2D r, final CircularLabelInfo labelInfo, final boolean highlight) {
        final Color labelBackgroundColor = labelInfo.getBackgroundColor();
        final Color backgroundColor;
        if(labelBackgroundColor == null) {
            backgroundColor = highlight ? Color.WHITE : null;
        } else {
            backgroundColor = labelBackgroundColor;
        }
        if(backgroundColor != null) {
            g2d.setColor(backgroundColor);
            g2d.fill(r);
        } else {
            // clearRect takes integers, so getBounds rounds the box outward to the enclosing
            // integer rectangle.
            final Rectangle rect = r.getBounds();
            g2d.clearRect(rect.x, rect.y, rect.width, rect.height);
        }
    }
    
    private GlyphVector getGlyph(final String text, final Font font, final FontRenderContext frc) {
        return font.createGlyphVector(frc, text);
    }

}
