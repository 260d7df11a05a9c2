/*
 * Base sequence-view node for track renderers that hands the actual layout and drawing to a
 * presentation model, passing itself as the renderer. Each draw call first stores its graphics,
 * range, offset and flags in fields, so the model's render callback can use the position-mapping
 * helpers and renderSessionFailure during that call. Layout runs the subclass hook before the
 * model's layout, and drawing completion and cleanup are forwarded to the model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public abstract class AbstractTrackSessionNode<R extends TrackSessionRenderer<R>> extends SequentialChildNode implements TrackSessionRenderer<R> {
    private final TrackSessionRendererPresentationModel<R> model;
    
    protected Graphics2D g2d;
    protected int start;
    protected int end;
    protected boolean drawOutline;
    protected DrawingLayer drawingLayer;
    protected double offset;

    public AbstractTrackSessionNode(TrackSessionRendererPresentationModel<R> model, RendererConfiguration rendererConfiguration) {
        super (rendererConfiguration.getLetterPositionProvider(), rendererConfiguration.getLinePositionProvider());
        this.model = model;
    }

    // doLayout and doLayoutInner
    @Override
    final public void doLayout() {
        // Subclasses extend layout only through doLayoutInner, which runs before the model's
        // layout.
        doLayoutInner();
        model.layout((R)this);
    }

    // OVERRIDE
    protected void doLayoutInner() {}

    @Override
    final protected DrawingResult internalDraw(Graphics2D gInner, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        // These fields must be set before model.render, because renderSessionFailure and
        // pos2Canvas read them during that call; they keep the last call's values afterwards.
        this.g2d = gInner;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.drawOutline = drawOutline;
        this.drawingLayer = drawingLayer;

        return model.render((R)this, drawOutline, drawingLayer, start, end);
    }

    // POSITION MAPPING
    final protected int canvas2Pos(double canvasX) {
        // first see if outside the zone
        if     (canvasX < currentPositionProvider.getStartCoordinate(scaleX) ||
                currentPositionProvider.getEndCoordinate(scaleX) < canvasX) {
            // Canvas x left of the start coordinate or right of the end coordinate maps to -1
            // instead of a position.
            return -1;
        }

        // Looks up the position half a position width to the left; for example, with width 10,
        // x=25 is looked up at 20.
        return currentPositionProvider.getPosition(canvasX-0.5* currentPositionProvider.getPositionWidth(scaleX), scaleX);
    }

    final protected double pos2Canvas(int pos, RenderPosition.RenderPositionDirection rpDirection) {
        // Subtracts the offset stored by the current draw call, as residue2Canvas does.
        return currentPositionProvider.getCoordinate(pos, rpDirection, scaleX) - offset;
    }

    final protected double residue2Canvas(int residuePos) {
        return currentPositionProvider.getCenterCoordinate(residuePos, scaleX) - offset;
    }

    final protected double length2Canvas(double len) {
        // A length in positions times the width of one position, with no offset since it is a
        // distance: 3 positions at width 2.5 give 7.5.
        return currentPositionProvider.getPositionWidth(scaleX) * len;
    }
    
    @Override
    final public DrawingResult renderSessionFailure(String message) {
        // The box spans the drawn range from start to end, shifted by the offset, over the node's
        // full height.
        float xS = (float) (currentPositionProvider.getCoordinate(start, scaleX) - offset);
        float xE = (float) (currentPositionProvider.getCoordinate(end, scaleX) - offset);
        
        GeneralPath gp = new GeneralPath();
        float minY = (float) getMinY();
        float maxY = (float) getMaxY();
        gp.moveTo(xS, minY);
        gp.lineTo(xS, maxY);
        gp.lineTo(xE, maxY);
        gp.lineTo(xE, minY);

        g2d.setColor(Color.LIGHT_GRAY);
        g2d.fill(gp);
         
        g2d.setColor(Color.BLACK);
        
        Font oldFont = g2d.getFont();
        float newFontSize = g2d.getFont().getSize2D();
        // Shrinks the font one point per pass until the message fits the box width or the size
        // reaches 2, so in a very narrow box the text can still be wider than the box.
        while (newFontSize>2) {
            if (g2d.getFontMetrics().stringWidth(message)<=(xE-xS)) {
                break;
            }
            g2d.setFont(g2d.getFont().deriveFont(newFontSize));
            newFontSize -= 1f;
        }
        
        int textWidth = g2d.getFontMetrics().stringWidth(message);
        int textHeight = g2d.getFontMetrics().getHeight();
        // Centers the text; adding the ascent turns the top of the centered text box into the
        // baseline drawString expects.
        float textX = xS + (xE-xS)/2 - textWidth/2;
        float textY = minY + ((maxY-minY)/2) - textHeight/2 + g2d.getFontMetrics().getAscent();
        g2d.drawString(message, textX, textY);
        
        // The caller's font is restored; the color stays black.
        g2d.setFont(oldFont);
         
        return DrawingResult.NORMAL;
    }

    @Override
    protected void drawingDone() {
        model.renderingDone((R)this);
    }

    @Override
    public void cleanup() {
        // Model cleanup runs before the node's own cleanup.
        model.cleanup();
        super.cleanup();
    }
}
