/*
 * Draws the consensus row of an alignment as one glyph per column, asking the consensus model for
 * each column's symbol. The constructor attaches a mouse listener made by the model's factory for
 * this context and indexer. On the line position provider only the box is drawn. Otherwise
 * internalDraw places a glyph at each column centre: a special glyph for the alphabet's most
 * ambiguous symbol, the gap glyph for -1, and the alphabet glyph for any other symbol.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProviderModel;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ConsensusNode extends LetterBoxNode {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final ConsensusInfoProviderModel dataProvider;
    private final MultiIndexer multiIndexer;
    /**
     * Read from the indexer once at construction and used only to find the most ambiguous symbol
     * index.
     */
    private final Alphabet alphabet;

    public ConsensusNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, ConsensusInfoProviderModel dataProvider, MultiIndexer multiIndexer) {
        super(letterPositionProvider, linePositionProvider, -7.5, 7.5);
        this.canvasRendererContext = canvasRendererContext;
        this.dataProvider = dataProvider;
        this.multiIndexer = multiIndexer;
        alphabet = multiIndexer.getAlphabet();
        this.addMouseListener(dataProvider.getConsensusInfoProviderFactory().createMouseInputListener(canvasRendererContext, multiIndexer));
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start,
                                         int end, double offset) {
        if (currentPositionProvider == linePositionProvider) {
            drawBox(g2d, start, end, offset);
            return DrawingResult.NORMAL;
        }
        AffineTransform transform = g2d.getTransform();
        AlphabetGlyphInfo gi = canvasRendererContext.getEditorModel().getCharGlyphInfo(canvasRendererContext.getEditorModel().getAlphabet(), g2d.getFontRenderContext());
        int ambiguous = alphabet.getMostAmbiguousSymbolIndex();
        for (int i = start; i < end; i++) {
            // Resetting to the saved transform before each translate keeps column offsets from
            // adding up. Without it, column i would be shifted by the sum of all earlier centre
            // coordinates.
            g2d.setTransform(transform);
            g2d.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - offset, 0);
            byte symbol = dataProvider.getSymbol(multiIndexer, i);
            // The ambiguous check comes first, so that index is never looked up in gi.glyphs. The
            // value -1 marks a gap and would be an invalid array index.
            if (symbol == ambiguous) {
                g2d.drawGlyphVector(dataProvider.getAmbiguousGlyph(g2d.getFontRenderContext()), dataProvider.getAmbiguousOffsetX(), gi.offsetY);
            }
            else if (symbol == -1) {
                g2d.drawGlyphVector(gi.gapGlyph, gi.gapOffsetX, gi.offsetY);
            }
            else {
                g2d.drawGlyphVector(gi.glyphs[symbol], gi.offsetX[symbol], gi.offsetY);
            }
        }
        return DrawingResult.NORMAL;
    }

}
