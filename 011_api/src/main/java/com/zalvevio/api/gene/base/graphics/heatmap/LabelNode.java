/*
 * Draws the labels on one side (leading or trailing) of a heat map axis, taking every layout
 * choice from a LabelNodePresentationModel. The model decides whether the side is shown, the font,
 * the spacing, the orientation, and whether labels are drawn flat, rotated or only for the
 * highlighted index. Label i is anchored at i*spacing along the axis. activate and deactivate go
 * in pairs: activate subscribes a repaint to model changes and forwards mouse moves and exits to
 * the model, which updates the highlight that drawing reads.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.graphics.util.TextTools;
import com.zalvevio.api.clc.graphics.util.VerticalAlignment;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class LabelNode extends ChildDrawingNode {

    private final LabelNodePresentationModel presentationModel;
    private final boolean leading;
    /**
     * Repaints on every model change event, such as a new layout mode or a new highlighted index.
     */
    private final ChangeListener presentationModelListener = e -> repaint();
    private final MouseInputListener mouseInputListener = new LabelMouseInputListener();

    /**
     * A quarter turn by +π/2 maps a point (x, y) to (-y, x). With dx=0 and dy=-1, label 2 at
     * spacing 10 is drawn at (0, -20) and lands at (20, 0) in the unrotated frame.
     */
    static final AffineTransform ROTATE_INSTANCE 
        = AffineTransform.getRotateInstance(0.5 * Math.PI);

    public LabelNode(LabelNodePresentationModel presentationModel, boolean leading) {
        this.presentationModel = presentationModel;
        this.leading = leading;
    }

    /**
     * The hit area reaches out by the model's protrusion on the label side (negative coordinates
     * for leading, positive for trailing) and by the inherited scale on the other side. Protrusion
     * is 0 when this side is hidden.
     */
    protected boolean isInside(double x, double y) {
        double protrusion = presentationModel.getProtrusion(leading);
        if(presentationModel.isHorizontal()) {
            if(leading) {
                return -protrusion <= y && y <= scaleY;
            } else {
                return -scaleY <= y && y <= protrusion;
            }
        } else {
            if(leading) {
                return -protrusion <= x && x <= scaleX;
            } else {
                return -scaleX <= x && x <= protrusion;
            }
        }
    }

    public void activate() {
        presentationModel.addChangeListener(presentationModelListener);
        addMouseInputListener(mouseInputListener);

    }

    /**
     * Removes exactly the two listeners that activate added, in reverse order.
     */
    public void deactivate() {
        removeMouseInputListener(mouseInputListener);
        presentationModel.removeChangeListener(presentationModelListener);
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline,
            DrawingLayer drawingLayer, double minX, double maxX, double minY,
            double maxY) {
        // A hidden side draws nothing but still reports a normal result.
        if(!presentationModel.isShown(leading)) {
            return DrawingResult.NORMAL;
        }
        Font font = presentationModel.getFont();
        List<String> labels = presentationModel.getLabels();
        boolean isHorizontal = presentationModel.isHorizontal();
        double spacing = presentationModel.getSpacing();
        double rangeStart, rangeEnd;
        HorizontalAlignment ha;
        VerticalAlignment va;
        int dx, dy;
        AffineTransform oldTx;
        if(isHorizontal) {
            rangeStart = minX;
            rangeEnd = maxX;
            if(presentationModel.drawFlat()) {
                ha = HorizontalAlignment.CENTER;
                if(leading) {
                    va = VerticalAlignment.BOTTOM;
                } else {
                    va = VerticalAlignment.TOP;
                }
                dx = 1;
                dy = 0;
                oldTx = null;
            } else {
                // Saves the transform so the rotation can be undone at the end; without the
                // restore it would carry into later drawing on the same Graphics2D.
                oldTx = (AffineTransform)g2d.getTransform().clone();
                g2d.transform(ROTATE_INSTANCE);

                dx = 0;
                dy = -1;
                if(leading) {
                    ha = HorizontalAlignment.RIGHT;
                } else {
                    ha = HorizontalAlignment.LEFT;
                }
                va = VerticalAlignment.MIDDLE;
            }
        } else {
            // Vertical labels run down the y axis without rotation, right-aligned on the leading
            // side and left-aligned on the trailing side.
            rangeStart = minY;
            rangeEnd = maxY;
            dx = 0;
            dy = 1;
            oldTx = null;
            va = VerticalAlignment.MIDDLE;
            if(leading) {
                ha = HorizontalAlignment.RIGHT;
            } else {
                ha = HorizontalAlignment.LEFT;
            }
        }
        if(presentationModel.drawHighlightedOnly()) {
            int index = presentationModel.getHighlighted();
            // An index of -1 means nothing is highlighted, so nothing is drawn.
            if(0 <= index) {
                TextTools.draw(g2d, font, labels.get(index),
                    dx*(index*spacing), dy*(index*spacing), ha, va, true);
                TextTools.highlight(g2d, font, labels.get(index),
                    dx*(index*spacing), dy*(index*spacing), ha, va);
            }
        } else {
            // Only labels inside the visible range are drawn. With spacing 10, minX 35 and maxX
            // 72, first is 3 and last is min(size, 1+8) = 9, so labels 3 to 8 are drawn.
            int firstObject = Math.max(0, (int)(rangeStart/spacing));
			int lastObject = Math.min(labels.size(), 1 + (int)Math.ceil(rangeEnd/spacing));
			int highlight = presentationModel.getHighlighted();
			for(int i = firstObject; i < lastObject; i++) {
				TextTools.draw(g2d, font, labels.get(i),
					dx*(i*spacing), dy*(i*spacing), ha, va, true);
			}
			// The highlight is drawn after the loop so it sits over the plain text, and only when
			// its label fell in the drawn range.
			if(firstObject <= highlight && highlight < lastObject) {
				TextTools.highlight(g2d, font, labels.get(highlight),
					dx*(highlight*spacing), dy*(highlight*spacing), ha, va);
			}
        }
        if(oldTx != null) {
            g2d.setTransform(oldTx);
        }
        return DrawingResult.NORMAL;
    }

    @Override
    public String toString() {
        List<String> labels = presentationModel.getLabels();
        return labels.toString();
    }

    /**
     * Passes this node's side along with moves, so the model can check the tooltip band on the
     * correct side.
     */
    private class LabelMouseInputListener extends MouseInputAdapter {

        @Override
        public void mouseMoved(MouseEvent e) {
            presentationModel.mouseOver(leading, e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            presentationModel.mouseExited(e);
        }


    }

}
