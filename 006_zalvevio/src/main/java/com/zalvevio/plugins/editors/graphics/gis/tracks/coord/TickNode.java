/*
 * Draws numbered ticks along a track's reference coordinates and reports to the rendering context
 * whether they were shown. While setVisible has switched them on, internalDraw works only on the
 * bottom-most layer. It picks a tick spacing from the horizontal scale and clips the range to the
 * node's extent. It converts between reference and insertion positions through the editor model.
 * drawPos then adds each tick mark to one shared path and draws its 1-based label through
 * drawGlyph.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackSelectionMouseInputListener;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.text.NumberFormat;

public class TickNode extends SequentialChildNode {

    /**
     * Integer formatter for tick labels; digit grouping follows the default locale.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final BackgroundRenderingContext context;
    private final TickFontModel fontModel;
    /**
     * Starts false, so no ticks are drawn until setVisible(true) is called.
     */
    private boolean isVisible;
    private final TrackEditorModel editorModel;

    public TickNode(BackgroundRenderingContext context, RendererConfiguration config, TickFontModel fontModel, TrackEditorModel editorModel) {
        super(config.getLetterPositionProvider(), config.getLinePositionProvider(), -32.5, -7.5);
        this.context = context;
        this.fontModel = fontModel;
        this.editorModel = editorModel;
        addMouseInputListener(editorModel.getActiveRenderingContext().decorateWithAutoPan(new TrackSelectionMouseInputListener(this, editorModel)));
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int insStart, int insEnd, double offset){
        if (isVisible && DrawingLayer.isBottomMost(drawingLayer)){
            InsertionPositionProvider insPoser = editorModel.getInsertionPositionProvider();
            int refStart = insPoser.getReferencePosition(insStart);
            int refEnd = insPoser.getReferencePosition(insEnd);
            Font font = fontModel.getFont();
            // Tick spacing in reference positions, and the smallest on-screen gap in pixels
            // allowed between neighbouring ticks.
            int step = 20;
            double limit = 10;
            // grow the tick step in a 1-2.5-5-10 pattern until ticks are far enough apart
            while (scaleX * step < limit) {
                // Compound assignment truncates back to int, so from 20 the steps run 50, 100,
                // 200, 500, 1000 and so on. Example: at scaleX 0.1, 20 gives 2 px and 50 gives 5
                // px, both too close; 100 gives 10 px, so the step settles at 100.
                step *= 5.0/2.0;
                if (scaleX * step < limit){
                    step *= 2.0;
                }
                if (scaleX * step < limit) {
                    step *= 2;
                }
            }
            // Widens the range by 5 pixels' worth of positions on each side so ticks just outside
            // it still draw their labels, then clamps it to the node's own start and end.
            int start = refStart - (int) (5 / scaleX);
            int sp = currentPositionProvider.getStartPosition().position;
            if (start < sp) {
                start = sp;
            }
            int ep = insPoser.getReferencePosition(currentPositionProvider.getEndPosition().position);
            int end = refEnd + (int) (5 /scaleX);
            if (end > ep){
                end = ep;
            }
            GeneralPath gp = new GeneralPath();
            int itStart = start;
            // Rounds down to a multiple of step and adds step - 1, so ticks land on 0-based
            // positions k*step - 1 and show round 1-based labels. Example: start 137 with step 50
            // gives 100, then 149, labelled 150. Example: start -30 with step 20 gives -20, then
            // -1, which wraps to 19.
            itStart -= itStart % step;
            itStart += step - 1;
            if (itStart < 0){
                itStart %= step;
                if (itStart < 0){
                    // Java's % yields a negative result for a negative left operand
                    itStart += step;
                }
            }
            // All tick marks gather in one path, which is stroked once after the loop.
            for (int refPos = itStart; refPos < end; refPos += step){
                int insPos = insPoser.getInsertionPosition(refPos);
                drawPos(g2d, gp, font, offset, insPos, refPos);
            }
            g2d.draw(gp);
            return DrawingResult.NORMAL;

        } else {
            return DrawingResult.NORMAL;
        }
    }

    @Override
    protected void drawingDone() {
        // Reports under the key "ticks" only when the context asks for rendering reports.
        if (context.reportRendering()){
           context.objectsRendered("ticks", isVisible);
        }
    }

    private void drawPos(Graphics2D g2d, GeneralPath gp, Font font, double offset, int insPos, int refPos) {
        double pos = currentPositionProvider.getCenterCoordinate(insPos, scaleX);
        // The mark runs from y -10 to -16.5 at the centre of the insertion position; subtracting
        // offset moves it from node to drawing coordinates.
        gp.moveTo((float) (pos - offset), -10);
        gp.lineTo((float) (pos - offset), -16.5f);
        // refPos is 0-based, while labels are shown 1-based.
        int showPos = refPos + 1;
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), nf.format(showPos));
        drawGlyph(g2d, offset, gv, pos, -20);
    }

    private void drawGlyph(Graphics2D g2d, double offset, GlyphVector gv, double x, double y) {
        double width = (float) gv.getLogicalBounds().getWidth();
        double pos = x - width /2.0;
        // The label is centred on x, pulled left so it ends at the node's end coordinate, then
        // pushed right so it starts at 0. For a label wider than the node the left clamp wins.
        if (pos + width > currentPositionProvider.getEndCoordinate(scaleX)){
            pos = currentPositionProvider.getEndCoordinate(scaleX) - width;
        }
        if (pos < 0){
            pos = 0.0;
        }
        pos -= offset;
        g2d.drawGlyphVector(gv, (float) pos, (float) y);
    }


    public void setVisible(boolean showTicks) {
        isVisible = showTicks;
    }
}
