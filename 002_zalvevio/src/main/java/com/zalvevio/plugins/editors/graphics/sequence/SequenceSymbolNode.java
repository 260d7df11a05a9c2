/*
 * Abstract sequence-track node that draws one glyph per position from start to end and leaves the
 * data and colours to subclasses through the abstract methods. internalDraw returns early when the
 * line position provider is active or when the compactness mode hides symbols. Otherwise it calls
 * prepareDraw once, then for each position paints an optional background box and a foreground
 * glyph centred at the provider's coordinate. The editor supplies the glyph strings and offsets,
 * as short names or as single characters.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.clc.print.fo.GraphicsPrinter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class SequenceSymbolNode extends SequentialChildNode {

	protected SequenceTypeEditor editor;
	protected boolean complement;
	/**
	 * One rectangle is reused for each box and reset before each fill, instead of being allocated
	 * per position.
	 */
	private Rectangle2D.Float symbolBounds = new Rectangle2D.Float(-4.5f, -7f, 9f, 14f );
	protected boolean useShortNames = false;
	
	protected Source<CompactnessMode> compactnessSource;
	
	public SequenceSymbolNode( PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor editor, boolean complement, Source<CompactnessMode> compactnessSource ) {
		super( startProvider, endProvider, -7.5, 7.5 );
		this.editor = editor;
		this.complement = complement;
		this.compactnessSource = compactnessSource;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean flipped, DrawingLayer drawingLayer, int start, int end,
			double xFrom) {
		// no symbols drawn while the line position provider is in use
		if (currentPositionProvider == linePositionProvider)
			return DrawingResult.NORMAL;
		if (!compactnessSource.get().showSymbols() )
			return DrawingResult.NORMAL;
		prepareDraw();
		AffineTransform at = g.getTransform();
		AlphabetGlyphInfo gi = useShortNames ? editor.getShortNameGlyphInfo(getAlphabet()) : editor.getCharGlyphInfo(getAlphabet());
		g.setFont( editor.getTextLayoutModel().getFont() );
		// SVG printer output stays clipless for the whole loop and is switched back after it.
		if (g instanceof GraphicsPrinter.ClcSVGGraphics2D)
			((GraphicsPrinter.ClcSVGGraphics2D)g).setClipless(true );
		Alphabet alphabet = getAlphabet();
		
		g.setTransform( at );
		for (int i=start;i<end;i++) {
			int dnaVal = getByteAt(i);
			// -2 is not drawn, -1 is drawn as a gap and -3 as a dot
			if (dnaVal!=-2) {
				// The provider's centre for position i at the current scale, shifted so that xFrom
				// becomes zero.
				float xPos = (float)(currentPositionProvider.getCenterCoordinate(i, getScaleX())-xFrom);
				{
					Color bg = getBackgroundColor(i);
					if (bg!=null) {
						g.setColor(bg);
					// Short-name glyphs get a box 29 wide (xPos plus or minus 14.5) instead of 9
					// wide; gaps and dots keep the narrow box even with short names.
					if (useShortNames && dnaVal >= 0) {
						symbolBounds.setRect( -14.5f+xPos, -7f, 29, 14f );
						g.fill( symbolBounds );
					} else {
						symbolBounds.setRect( -4.5f+xPos, -7f, 9, 14 );
						g.fill( symbolBounds );
					}
					}
					Color fg = getTextColor(i);
					if (fg==null)
						fg = Color.BLACK;
					g.setColor( fg );
				}
				// The glyph index is the byte itself when complement is true and its alphabet
				// complement otherwise; it indexes gi.strings and gi.offsetX directly, so it must
				// lie within those arrays.
				if (dnaVal>=0) {
					if (!complement)
						dnaVal = alphabet.getComplement( (byte)dnaVal );
					g.drawString( gi.strings[dnaVal], gi.offsetX[dnaVal]+xPos, gi.offsetY);
				} else if (dnaVal==-1) {
					g.drawString( gi.gapString, gi.gapOffsetX+xPos, gi.offsetY);
				} else if (dnaVal==-3) {
					g.drawString( gi.dotString, gi.dotOffsetX+xPos, gi.offsetY);
				}
			}			
		}
		if (g instanceof GraphicsPrinter.ClcSVGGraphics2D)
			((GraphicsPrinter.ClcSVGGraphics2D)g).setClipless(false);
		return DrawingResult.NORMAL;
	}

	protected abstract Alphabet getAlphabet();

	/**
	 * Returns a symbol index of 0 or more, or -1 for a gap, -2 for nothing and -3 for a dot.
	 */
	protected abstract byte getByteAt(int i);

	/**
	 * Runs once per internalDraw, before any getByteAt or colour call, and only when symbols are
	 * going to be drawn.
	 */
	protected abstract void prepareDraw();

	protected abstract Color getBackgroundColor(int i);

	protected abstract Color getTextColor(int i);
	
}
