/*
 * Draws a numbered position ruler for a sequence track. It picks a tick spacing from the zoom,
 * then adds ticks to the right of the origin at tickStart, ticks to the left of it with negative
 * labels, and a tick labelled 1 at the origin. Tick marks collect in one GeneralPath, and labels
 * are drawn as glyph vectors; an optional indexer converts positions.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.text.NumberFormat;

public class RulerNode extends SequentialChildNode {

	private SequenceTypeEditor editor;
	/**
	 * Formats labels right of the origin in the default locale's integer style, which can add
	 * grouping separators.
	 */
	private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
	/**
	 * Null unless the four-argument constructor is used; when set, the visible range and each tick
	 * position go through RegionTools conversions with it.
	 */
	private BasicIndexer indexer = null;

	public RulerNode(final PositionProvider start, final PositionProvider end, SequenceTypeEditor editor) {
		super(start,end, -32.5,-7.5);
		this.editor = editor;
	}

	public RulerNode(final PositionProvider start, final PositionProvider end, SequenceTypeEditor editor, BasicIndexer indexer) {
		this(start, end, editor);
		this.indexer = indexer;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean interactive, DrawingLayer currentLayer, int left, int right, final double currentLeftX) {

		// Origin of the numbering: tick labels count from this position, and a non-zero origin is
		// labelled 1.
		int tickStart = editor.getEditorModel().getLayoutModel().getTickStart();

		if (indexer != null) {
			left = RegionTools.convertFromAlignmentCoordinates(left, indexer);
			right = RegionTools.convertFromAlignmentCoordinates(right, indexer);
		}

	        Font baseFont = editor.getTextLayoutModel().getFont();
	        Font font = baseFont.deriveFont(
	        		baseFont.getStyle() & ~Font.BOLD
	        	).deriveFont(9.f);
	        // Spacing grows through 20, 50, 100, 200, 500, 1000 and so on until ticks are at least
	        // 10 pixels apart; with scaleX 0.1, 20 gives 2 pixels, 50 gives 5 and 100 gives 10, so
	        // 100 is used.
	        int tickWidth = 20;
			    // minimum pixel distance between two ticks
	        double minWidth = 10;
	        while (scaleX * tickWidth < minWidth) {
	        	tickWidth = 5*tickWidth/2;
	        	if (scaleX * tickWidth < minWidth)
	        		tickWidth = 2*tickWidth;
	        	if (scaleX * tickWidth < minWidth)
	        		tickWidth = 2*tickWidth;
	        }

	        // Widen the range by about 5 pixels on each side, converted to positions, so labels of
	        // ticks just outside still show, then clamp it to the node's own positions.
	        left = (int) (left - 5/scaleX);
	        left = Math.max(left, currentPositionProvider.getStartPosition().position);
	        right = (int) (right + 5/scaleX);
	        right = Math.min(right, currentPositionProvider.getEndPosition().position);

			boolean ticksOnPositiveStrand = editor.getEditorModel().getLayoutModel().isTicksOnPositiveStrand();

			GeneralPath p = new GeneralPath();
			// ticks right of origo
			if (tickStart < right) {
				// Offsets are measured from the origin; with left 130, origin 0 and width 50, the
				// first tick is at offset 149 and is labelled 150.
				int currentLeft = left - tickStart;
				int currentTickLeft = currentLeft;
					// first tick whose label (offset + 1) is a multiple of the tick width
				currentTickLeft = currentTickLeft - currentLeft % tickWidth + (tickWidth - 1);
				// Far left of the origin the formula stays negative, so it is wrapped to the first
				// tick at or after the origin: offset -130 gives -51, then -1, then 49.
				if (currentTickLeft < 0) {
					currentTickLeft = currentTickLeft % tickWidth;
					if (currentTickLeft < 0)
						currentTickLeft = currentTickLeft + tickWidth;
				}
				 // draw ticks
					while (currentTickLeft + tickStart < right) {
						int position = currentTickLeft + tickStart;
						if (indexer != null)
							position = RegionTools.convertFirstPosition(position, indexer);

						final double tickWithTextPosition = currentPositionProvider.getCenterCoordinate(position, scaleX);

						p.moveTo((float)(tickWithTextPosition - currentLeftX), -10);
						p.lineTo((float)(tickWithTextPosition - currentLeftX), -16.5f);

						// draw number:
						int textNumber = currentTickLeft + 1; // position + 1
						// if coordinate is not measured in the positive orientation, negate it
						if (ticksOnPositiveStrand == false)
							textNumber = -textNumber;
						final GlyphVector vector = font.createGlyphVector(g.getFontRenderContext(), numberFormat.format(textNumber));
						drawCenteredLabel(g, currentLeftX, vector, tickWithTextPosition, -20);

						currentTickLeft = currentTickLeft + tickWidth;
					}
					g.draw(p);
			}
			// ticks left of origo.
			if (tickStart >= left) {
				// Ticks are walked leftwards with negative offsets; with right at 130 past the
				// origin and width 50, the formula first gives 50, which is wrapped to -50.
				int currentRight = right - tickStart;
				int currentTickRight = currentRight;
					// last tick before the right edge, kept negative
				currentTickRight = currentTickRight - currentTickRight % tickWidth - tickWidth;
				if (currentTickRight >= 0) {
					currentTickRight = currentTickRight % tickWidth;
					if (currentTickRight >= 0)
						currentTickRight = currentTickRight - tickWidth;
				}
				 // draw ticks
					while (currentTickRight + tickStart >= left) {
						int position = currentTickRight + tickStart;
						if (indexer != null)
							position = RegionTools.convertFirstPosition(position, indexer);

						final double tickWithTextPosition = currentPositionProvider.getCenterCoordinate(position, scaleX);

						p.moveTo((float)(tickWithTextPosition - currentLeftX), -10);
						p.lineTo((float)(tickWithTextPosition - currentLeftX), -16.5f);

						// draw number:
						int textNumber = currentTickRight;
						// if coordinate is not measured in the positive orientation, negate it
						if (ticksOnPositiveStrand == false)
							textNumber = -textNumber;
						// Plain concatenation, so these labels have no grouping separators.
						GlyphVector vector = font.createGlyphVector(g.getFontRenderContext(), textNumber + "");
						drawCenteredLabel(g, currentLeftX,vector,tickWithTextPosition, -20);

						currentTickRight = currentTickRight - tickWidth;

					}
					g.draw(p);

			}

		// draw 1 on the origo:
		if (tickStart != 0 && left <= tickStart && tickStart < right) {
			int position = tickStart;
			if (indexer != null)
				position = RegionTools.convertFirstPosition(position, indexer);

			final double tickWithTextPosition = currentPositionProvider.getCenterCoordinate(position, scaleX);
			p.moveTo((float)(tickWithTextPosition - currentLeftX), -10);
			p.lineTo((float)(tickWithTextPosition - currentLeftX), -16.5f);
			GlyphVector vector = font.createGlyphVector(g.getFontRenderContext(), "1");
			drawCenteredLabel(g, currentLeftX,vector, tickWithTextPosition, -20);
			g.draw(p);

		}

		return DrawingResult.NORMAL;
	}

	/**
	 * Centers the label on the tick, pulls it left so it does not pass the node's end coordinate,
	 * pushes it right so it does not start before 0, then offsets it by currentLeftX.
	 */
	private void drawCenteredLabel(Graphics2D g, double currentLeftX, GlyphVector vector, double position, double y) {
	      final float w = (float) vector.getLogicalBounds().getWidth();
	      double x = position - (w / 2);
	      if (x + w > currentPositionProvider.getEndCoordinate(scaleX)) {
	    	  	x = currentPositionProvider.getEndCoordinate(scaleX) - w;
	      }
	      if (x < 0)
	    	  x = 0;
	      g.drawGlyphVector(vector, (float) (x - currentLeftX), (float) y);
	}

}
