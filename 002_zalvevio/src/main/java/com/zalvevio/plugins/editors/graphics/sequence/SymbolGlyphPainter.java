/*
 * Paints one consensus symbol glyph at each sequence position and passes popup clicks to the
 * consensus info provider. internalDraw asks the provider for each position's symbol index through
 * the multi-indexer. It then picks a glyph from the editor's alphabet glyph info, with separate
 * cases for the most ambiguous symbol and for gaps. When the line position provider is active, it
 * fills the band instead of drawing glyphs.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProvider;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.event.MouseInputAdapter;

public class SymbolGlyphPainter extends RangeBand {
    private final SequenceTypeEditor sequenceEditor;
    private final ConsensusInfoProvider infoProvider;
    private final MultiIndexer indexer;
    private final Alphabet alphabet;

    public SymbolGlyphPainter(PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor editor, final ConsensusInfoProvider dataProvider, MultiIndexer multiIndexer) {
        super(startProvider, endProvider, -7.5, 7.5);
        this.sequenceEditor = editor;
        this.infoProvider = dataProvider;
        this.indexer = multiIndexer;
        this.alphabet = multiIndexer.getAlphabet();
        // Popup triggers are checked on both press and release because the event that carries the
        // trigger differs between platforms. showPopup passes the click to the provider and
        // consumes it.
        this.addMouseListener(new MouseInputAdapter() {
            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showPopup(me);
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showPopup(me);
                }
            }

            private void showPopup(MouseEvent me) {
                dataProvider.handleClick(editor, multiIndexer, me);
                me.consume();
            }
        });
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2, boolean printing, DrawingLayer layer, int from, int to, double horizontalOffset) {
        if (currentPositionProvider == linePositionProvider) {
            fillBand(g2, from, to, horizontalOffset);
            return DrawingResult.NORMAL;
        }
        AffineTransform originalTransform = g2.getTransform();
        AlphabetGlyphInfo gi = sequenceEditor.getCharGlyphInfo(sequenceEditor.getAlphabet(), g2.getFontRenderContext());
        byte highVal = alphabet.getMostAmbiguousSymbolIndex();
        for (int i = from; i < to; i++) {
            // The transform is reset on each iteration so translations do not add up, and every
            // glyph is drawn relative to its own position's centre.
            g2.setTransform(originalTransform);
            double x = currentPositionProvider.getCenterCoordinate(i, scaleX) - horizontalOffset;
            g2.translate(x, 0);
            byte v = infoProvider.getConsensusSymbol(indexer, i);
            // The most ambiguous symbol uses the provider's own glyph and offset, and index -1
            // uses the gap glyph. Any other value indexes the glyph and offset arrays directly, so
            // it must lie within them.
            if (v == highVal) {
                g2.drawGlyphVector(infoProvider.getGlyphVector(g2.getFontRenderContext()), infoProvider.getGlyphOffset(), gi.offsetY);
            } else if (v == -1) {
                g2.drawGlyphVector(gi.gapGlyph, gi.gapOffsetX, gi.offsetY);
            } else {
                g2.drawGlyphVector(gi.glyphs[v], gi.offsetX[v], gi.offsetY);
            }
        }
        return DrawingResult.NORMAL;
    }
}
