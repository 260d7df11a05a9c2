/*
 * Draws numbered tick marks just inside the sequence circle. internalDraw picks a spacing so that
 * ticks stay at least 20 scaled units apart, then calls drawTick for position 0 and every step-th
 * position, resetting the transform before each call. drawTick rotates to the tick's angle,
 * strokes a short radial mark, moves inward and turns back upright so that drawString can place
 * the 1-based label.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Draws ticks.
 */
class CircularTickNode extends ChildDrawingNode {

    private final SequenceTypeEditorModel editorModel;
    private final PositionProvider positionProvider;

    CircularTickNode(SequenceTypeEditorModel editorModel, PositionProvider positionProvider) {
        this.editorModel = editorModel;
        this.positionProvider = positionProvider;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        final int len = positionProvider.getEndPosition().position;
        // A zero-length sequence has no positions to place, and the early return also avoids
        // dividing by zero below.
        if (len == 0) {
            return DrawingResult.NORMAL;
        }
        /*
         * Determine tick distance:
         */
        int step = 2;
        final double limit = 20;
        double s = ((scaleX/len) * CircularLayoutConstants.SCALABLE_RADIUS);
        // s is the scaled radius per position. step grows through 2, 5, 10, 20, 50, 100 and so on,
        // and stops at the first value where step*s reaches 20 or once it passes 100000000.
        // Example: s = 0.5 stops at 50, because 20*0.5 = 10 falls short but 50*0.5 = 25 does not.
        do {
            if (step * s < limit) {
                step = (step * 5) / 2;
            }
            if (step * s < limit) {
                step = step * 2;
            }
            if (!(step * s < limit)) {
                break;
            }
            step = step * 2;
        } while (step <= 100000000);
        /*
         * Draw ticks:
         */
        final double angle = 2.0*Math.PI*editorModel.getLayoutModel().getTickStart()/len;
        final boolean positiveDirection = editorModel.getLayoutModel().isTicksOnPositiveStrand();
        AffineTransform t = g2d.getTransform();
        drawTick(g2d, 0, angle, positiveDirection);
        // Ticks fall at indices step-1, 2*step-1 and so on, labelled step, 2*step and so on. A
        // tick within a fifth of a step of the end is left out, so length 1000 with step 50 ends
        // at label 950.
        for (int i = step-1; i < len - step * 0.2; i += step) {
            // drawTick leaves rotations and a translation on g2d, so the saved transform is
            // restored first.
            g2d.setTransform(t);
            drawTick(g2d, i, angle, positiveDirection);
        }
        return DrawingResult.NORMAL;
    }

    private void drawTick(Graphics2D g2d, int i, double rotation, final boolean positiveDirection) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0, (float)(scaleX * CircularLayoutConstants.SCALABLE_RADIUS - 10));
        gp.lineTo(0, (float)(scaleX * CircularLayoutConstants.SCALABLE_RADIUS - 16.5));
        // The angle adds pi to the provider's coordinate, is mirrored when ticks are not on the
        // positive strand, and is then offset by the tick-start rotation.
        double angle = Math.PI + positionProvider.getCenterCoordinate(i, 1);
        if (!positiveDirection) {
            angle = -angle;
        }
        angle += rotation;
        g2d.rotate(angle);
        g2d.draw(gp);
        // Moves to radius minus 20, inward of the mark, and undoes the rotation so the label is
        // drawn upright.
        g2d.translate(0, ((float)scaleX * CircularLayoutConstants.SCALABLE_RADIUS - 20));
        g2d.rotate(-angle);
        drawString(g2d, Integer.toString(i + 1), angle);
    }

    private void drawString(Graphics2D g2d, String text, double angle) {
        Font font = editorModel.getTextLayoutModel().getFont();
        font = font.deriveFont(font.getStyle() & ~Font.BOLD);
        font = font.deriveFont(9.f);
        // Converts the angle to quarter turns shifted by 2.5 so that each section is centred on a
        // compass direction, and +4 then mod 4 folds floor results from -4 upward. Example: angle
        // 0 gives 2.5, section 2 (South), and angle pi gives 4.5, section 0 (North).
        angle /= (Math.PI/2);
        angle += 2.5;
        int section = (int)Math.floor(angle);
        section = (section+4) % 4;
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), text);
        Rectangle2D r = gv.getLogicalBounds();

        // Each case offsets by the glyph bounds so the text sits on the side of the anchor facing
        // the centre: above it at South, below at North, to the right at West and to the left at
        // East.
        if (section == 2) {  // South
            g2d.drawGlyphVector(gv, (float)-r.getCenterX(), (float)-r.getMaxY());
        } else if (section == 3) { // West
            g2d.drawGlyphVector(gv, (float)-r.getMinX(), (float)-r.getCenterY());
        } else if (section == 0) { // North
            g2d.drawGlyphVector(gv, (float)-r.getCenterX(), (float)-r.getMinY());
        } else if (section == 1) { // East
            g2d.drawGlyphVector(gv, (float)-r.getMaxX(), (float)-r.getCenterY());
        }
    }

}
