/*
 * Draws one text glyph per sequence position, centred on that position, with an optional
 * background rectangle and a foreground colour supplied per position. It draws only when the
 * current position provider is not the line provider and the compactness mode shows symbols; in
 * every other case it returns NORMAL without drawing. Subclasses supply the alphabet, the symbol
 * codes and the colours, and setColorProviders runs once per draw before any colour query. Symbol
 * codes: 0 or more indexes the glyph tables, -1 is a gap, -2 draws nothing, -3 draws a dot.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.clc.print.fo.GraphicsPrinterSvgDecorator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class AbstractSequenceLettersNode extends SequentialChildNode
{
    protected final SequenceTypeCanvasRendererContext canvasRendererContext;
    protected final SequenceTypeEditorModel editorModel;
    protected boolean positiveStrand;
    /**
     * A single rectangle is reset for each position instead of allocating one per glyph; 9 by 14
     * is the one-character size, centred on the position.
     */
    private final Rectangle2D.Float backgroundFillRectangle = new Rectangle2D.Float( -4.5f, -7, 9, 14 );
    /**
     * When set, short-name glyphs and a 29-wide background are used instead of single characters.
     */
    protected boolean isLong = false;
    private final Source<CompactnessMode> compactness;
    private final GraphicsPrinterSvgDecorator graphicsPrinterSvgDecorator;

    public AbstractSequenceLettersNode( final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider,
                                        final SequenceTypeCanvasRendererContext canvasRendererContext,
                                        final boolean positiveStrand,
                                        final Source<CompactnessMode> compactness,
                                        final GraphicsPrinterCanvasRendererFactory canvasRendererFactory )
    {
        // The vertical extent -7.5 to 7.5 encloses the 14-high background rectangles, which run
        // from -7 to 7.
        super( letterPositionProvider, linePositionProvider, -7.5, 7.5 );
        this.canvasRendererContext = canvasRendererContext;
        this.editorModel = canvasRendererContext.getEditorModel();
        this.positiveStrand = positiveStrand;
        this.compactness = compactness;
        this.graphicsPrinterSvgDecorator = canvasRendererFactory.createGraphicsPrinterSvgDecorator();
    }

    @Override
    protected DrawingResult internalDraw( final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset )
    {
        // Reference comparison: when the line provider is current, positions are laid out without
        // room for letters, so none are drawn.
        if( currentPositionProvider!=linePositionProvider && compactness.get().showSymbols() ) {

            setColorProviders();
            final AffineTransform transform = g2d.getTransform();
            AlphabetGlyphInfo gi = null;

            if( isLong ) {
                // Glyph info comes from the editor model and is keyed on the alphabet and the
                // current font render context.
                gi = editorModel.getShortNameGlyphInfo( getAlphabet(), g2d.getFontRenderContext() );
            } else {
                gi = editorModel.getCharGlyphInfo( getAlphabet(), g2d.getFontRenderContext() );
            }

            g2d.setFont( editorModel.getTextLayoutModel().getFont() );
            // Clipless mode is switched on just for the glyph loop and off again after it.
            graphicsPrinterSvgDecorator.setCliplessWhenClcSVGGraphics2D( g2d, true );
            final Alphabet alphabet = getAlphabet();
            // Reapplies the transform captured before the font and decorator calls, undoing any
            // change they made.
            g2d.setTransform( transform );

            for( int i = start; i < end; i++ ) {
                final byte symbol = getSymbol(i);
                // Nothing to draw at this position
                if( symbol == -2 ) {
                    continue;
                }
                final float pos = (float) (currentPositionProvider.getCenterCoordinate(i, getScaleX()) - offset);
                final Color bgColor = getBgColor(i);
                if( bgColor != null ) {
                    g2d.setColor( bgColor );
                    // The wide background is used only for real symbols; gaps and dots keep the
                    // narrow one even in long mode.
                    if( isLong && symbol >= 0 ) {
                        backgroundFillRectangle.setRect( -14.5f + pos, -7, 29, 14 );
                        g2d.fill( backgroundFillRectangle );
                    } else {
                        backgroundFillRectangle.setRect( -4.5f + pos, -7, 9, 14 );
                        g2d.fill( backgroundFillRectangle );
                    }
                }
                final Color fgColor = getFgColor(i);
                // A null foreground colour falls back to black.
                g2d.setColor(fgColor==null ? Color.BLACK : fgColor);
                if (symbol >= 0) {
                    // Normal symbol
                    final byte tsym = positiveStrand ? symbol : alphabet.getComplement(symbol);
                    g2d.drawString(gi.strings[tsym], pos + gi.offsetX[tsym], gi.offsetY);

                } else if (symbol == -1) {
                    // Draw gap
                    g2d.drawString(gi.gapString, pos + gi.gapOffsetX, gi.offsetY);

                } else if (symbol == -3) {
                    // Draw missing before main symbol
                    g2d.drawString(gi.dotString, pos + gi.dotOffsetX, gi.offsetY);
                }
            }
            graphicsPrinterSvgDecorator.setCliplessWhenClcSVGGraphics2D( g2d, false );
            return DrawingResult.NORMAL;
        } else {
            return DrawingResult.NORMAL;
        }
    }

    protected abstract void setColorProviders();

    protected abstract Alphabet getAlphabet();

    protected abstract byte getSymbol( final int index );

    protected abstract Color getBgColor( final int index );

    protected abstract Color getFgColor( final int index );
}
