/*
 * Draws a position number beside a sequence row: the row's end position is mapped through the
 * indexer to a one-based sequence position, or a dash when there is none, and rendered in the
 * editor font with bold removed. getWidth measures such text without a Graphics2D, sharing
 * getGlyphVector so padding and font match.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

class NumberNode extends SequentialChildNode {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final BasicIndexer basicIndexer;

    NumberNode(PositionProvider letterPositionProvider,
            PositionProvider linePositionProvider,
            SequenceTypeCanvasRendererContext canvasRendererContext,
            BasicIndexer indexProvider) {
        super(letterPositionProvider, linePositionProvider);
        this.canvasRendererContext = canvasRendererContext;
        this.basicIndexer = indexProvider;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline,
            DrawingLayer drawingLayer, int start, int end, double offset) {
        double x = currentPositionProvider.getEndCoordinate(getScaleX()) - offset;
        String num = "-";
        int pos = getPos();
        if (pos > 0) {
            num = Integer.toString(pos);
        }

        GlyphVector gv = getGlyphVector(g2d, canvasRendererContext, num);
        Rectangle2D bounds = gv.getLogicalBounds();
        // Putting the baseline at minus the logical bounds' centre Y centres the text vertically
        // on y = 0.
        g2d.drawGlyphVector(gv, (float)x, (float)-bounds.getCenterY());
        return DrawingResult.NORMAL;
    }

    private static GlyphVector getGlyphVector(Graphics2D g2d,
            SequenceTypeCanvasRendererContext canvasRendererContext, String pos) {
        // The two leading spaces leave a gap after the end coordinate and are also counted by
        // getWidth.
        String s = "  " + pos;
        Font font = canvasRendererContext.getEditorModel().getTextLayoutModel().getFont();
        font = font.deriveFont(font.getStyle() & ~Font.BOLD);
        FontRenderContext frc = null;
        // getWidth passes null here, so the shared approximate render context is used instead.
        if (g2d != null) {
            frc = g2d.getFontRenderContext();
        } else {
            frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        }
        return font.createGlyphVector(frc, s);
    }

    public static double getWidth(SequenceTypeCanvasRendererContext canvasRendererContext,
            int num) {
        String s = Integer.toString(num);
        // Each digit becomes '8', so the width depends only on the digit count: 1234 and 1000 both
        // measure "  8888".
        char[] c = new char[s.length()];
        for (int i = 0; i < c.length; i++) {
            c[i] = '8';
        }
        return getGlyphVector(null, canvasRendererContext, String.valueOf(c)).getLogicalBounds().
                getMaxX();
    }

    private int getPos() {
        int pos = currentPositionProvider.getEndPosition().position;
        // End position 0 yields -1, which internalDraw shows as a dash.
        if (pos == 0) {
            return -1;
        }
        pos = basicIndexer.getSequencePosition(pos - 1);
        // A negative lookup r becomes -(r + 2): -5 gives 3, then 4 after the +1, while -1 gives 0
        // and so a dash.
        if (pos < 0) {
            pos = -(pos + 2);
        }
        return pos + 1;
    }
}
