/*
 * Draws the 1-based sequence number of the last residue in the current window as text just after
 * the window's end coordinate, centred on y = 0. getLabelNumber maps the window end through the
 * indexer. Drawing and measureLabelWidth share createLabelGlyphs, so the measured width matches
 * the drawn text.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

class SequenceNumberNode extends SequentialChildNode {
    private final SequenceTypeEditor editor;
    private final BasicIndexer indexer;

    SequenceNumberNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeEditor editor, BasicIndexer indexer) {
        super(letterPositionProvider, linePositionProvider);
        this.editor = editor;
        this.indexer = indexer;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D graphics, boolean drawFlag, DrawingLayer layer, int startPosition, int endPosition, double offsetX) {
        double x = this.currentPositionProvider.getEndCoordinate(this.getScaleX()) - offsetX;
        String label = "-";
        // Numbers of zero or less, including -1 for an empty window, show as "-".
        int number = this.getLabelNumber();
        if (number > 0) {
            label = Integer.toString(number);
        }

        GlyphVector glyphs = createLabelGlyphs(graphics, this.editor, label);
        // Subtracting the bounds' centre Y centres the text on the row line.
        graphics.drawGlyphVector(glyphs, (float) x, (float) (-glyphs.getLogicalBounds().getCenterY()));
        return DrawingResult.NORMAL;
    }

    private static GlyphVector createLabelGlyphs(Graphics2D graphics, SequenceTypeEditor editor, String label) {
        // The two leading spaces leave a gap after the sequence end, and they count in measured
        // widths too.
        String text = "  " + label;
        Font font = editor.getTextLayoutModel().getFont();
        // drop the bold style bit
        font = font.deriveFont(font.getStyle() & ~1);
        // Measuring passes no Graphics2D, so the canvas's approximate context is used then.
        FontRenderContext renderContext = null;
        if (graphics != null) {
            renderContext = graphics.getFontRenderContext();
        } else {
            renderContext = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        }

        return font.createGlyphVector(renderContext, text);
    }

    /**
     * Builds a sample of the same digit count as number, all '8', so the width depends only on
     * that count; 1234 measures "  8888".
     */
    public static double measureLabelWidth(SequenceTypeEditor editor, int number) {
        char[] digits = new char[Integer.toString(number).length()];

        for (int i = 0; i < digits.length; ++i) {
            digits[i] = '8';
        }

        String sample = String.valueOf(digits);
        return createLabelGlyphs(null, editor, sample).getLogicalBounds().getMaxX();
    }

    private int getLabelNumber() {
        int endPosition = this.currentPositionProvider.getEndPosition().position;
        if (endPosition == 0) {
            return -1;
        } else {
            // A negative result p becomes -(p + 2), so -5 turns into 3; adding 1 then gives the
            // label, e.g. index 7 shows as 8.
            int sequencePosition = this.indexer.getSequencePosition(endPosition - 1);
            if (sequencePosition < 0) {
                sequencePosition = -(sequencePosition + 2);
            }

            return sequencePosition + 1;
        }
    }
}
