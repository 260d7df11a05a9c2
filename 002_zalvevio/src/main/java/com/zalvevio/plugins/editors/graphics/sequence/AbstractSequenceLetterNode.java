/*
 * Paints one row of sequence symbols for the requested index range, each centred on its column: an
 * optional background box, then a letter, gap or dot glyph. Subclasses supply the alphabet, the
 * byte code at each index and the colours, and prepareDrawing is called once before any of those
 * per-index lookups. Glyph strings and offsets come from the editor model, in short-name or
 * single-character form depending on shortNameMode.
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

public abstract class AbstractSequenceLetterNode extends SequentialChildNode {

	protected SequenceTypeEditor sequenceTypeEditor;
	protected boolean complemented;

	/**
	 * Reset by setRect before every fill, so one rectangle serves all cells and its initial bounds
	 * are never drawn as they stand.
	 */
	private final Rectangle2D.Float highlightRect = new Rectangle2D.Float(-4.5f, -7f, 9f, 14f);
	protected boolean shortNameMode = false;
	private final Source<CompactnessMode> compactnessSource;

	public AbstractSequenceLetterNode(PositionProvider positionProvider, PositionProvider cpp, SequenceTypeEditor ste, boolean complemented, Source<CompactnessMode> compactnessSource) {
		super(positionProvider, cpp, -7.5d, 7.5d);
		sequenceTypeEditor = ste;
		this.complemented = complemented;
		this.compactnessSource = compactnessSource;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g2, boolean containsChanged, DrawingLayer layer, int iStart, int iEnd, double bStart) {
		// Nothing is drawn, yet NORMAL is still returned, when the current position provider is
		// the line provider or the compactness mode hides symbols.
		if (currentPositionProvider != linePositionProvider && compactnessSource.get().showSymbols()) {
			prepareDrawing();
			AffineTransform affineTransform = g2.getTransform();

			AlphabetGlyphInfo agi = null;
			if (shortNameMode) {
				agi = sequenceTypeEditor.getEditorModel().getShortNameGlyphInfo(getAlphabet(), g2.getFontRenderContext());
			} else {
				agi = sequenceTypeEditor.getEditorModel().getCharGlyphInfo(getAlphabet(), g2.getFontRenderContext());
			}
			g2.setFont(sequenceTypeEditor.getTextLayoutModel().getFont());


			// SVG output is switched to clipless drawing only for the symbol loop and switched
			// back after it.
			if(g2 instanceof GraphicsPrinter.ClcSVGGraphics2D) {
			    ((GraphicsPrinter.ClcSVGGraphics2D) g2).setClipless(true);
			}


			Alphabet alphabet = getAlphabet();

			// we want to use the graphics context from g2       
			g2.setTransform(affineTransform);
			for (int i = iStart; i < iEnd; i++) {
				byte b = getSymbolAt(i);
				// -2 marks a position with nothing to draw
				if (b != -2) {
					// Column centre in drawing coordinates, with bStart subtracted.
					float xStart = (float) (currentPositionProvider.getCenterCoordinate(i, getScaleX()) - bStart);

					Color bgcolor = getSymbolColor(i);
					if (bgcolor != null) {
						g2.setColor(bgcolor);
						// Short-name cells for real symbols get a box 29 wide centred on the
						// column, so xStart 100 gives 85.5 to 114.5; gaps, dots and single letters
						// get a box 9 wide.
						if (shortNameMode && b >= 0) {
							highlightRect.setRect(-14.5f + xStart, -7f, 29f, 14f);
							g2.fill(highlightRect);
						} else {
							highlightRect.setRect(-4.5f + xStart, -7f, 9f, 14f);
							g2.fill(highlightRect);
						}
					}

					Color letterColor = getTextColor(i);
					if (letterColor == null) {
						letterColor = Color.BLACK;
					}
					g2.setColor(letterColor);
					if (b >= 0) {
						// The code is replaced by its alphabet complement when complemented is
						// false, before it indexes the glyph tables.
						if(!complemented) {
							b = alphabet.getComplement(b);
						}
						String str = agi.strings[b];
						g2.drawString(str, xStart + agi.offsetX[b], agi.offsetY);
					} else if (b == -1) {
						String str = agi.gapString;
						g2.drawString(str, xStart + agi.gapOffsetX, agi.offsetY);
					} else if (b == -3) {
						String str = agi.dotString;
						g2.drawString(str, xStart + agi.dotOffsetX, agi.offsetY);
					}
				}
			}


			if(g2 instanceof GraphicsPrinter.ClcSVGGraphics2D) {
			    ((GraphicsPrinter.ClcSVGGraphics2D) g2).setClipless(false);
			}
		}
		return DrawingResult.NORMAL;
	}


	protected abstract Alphabet getAlphabet();

	protected abstract byte getSymbolAt(int index);

	protected abstract void prepareDrawing();

	protected abstract Color getSymbolColor(int index);

	protected abstract Color getTextColor(int index);
}
