/*
 * Draws a ruler of small tick marks with numeric labels above a sequence, spaced so neighbouring
 * ticks stay at least ten pixels apart. Numbers count from the layout model's tick start, which is
 * labelled 1: later positions count up, earlier ones count down as negatives, and every label
 * flips sign when ticks are not on the positive strand. With a BasicIndexer, the visible range is
 * converted through RegionTools and each tick position is converted back before it is placed.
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

public class RulerTickNode extends SequentialChildNode {
	private SequenceTypeEditor editor;
	/**
	 * Formats forward labels with default-locale grouping, so 1000 may read "1,000"; backward
	 * labels use plain string concatenation instead.
	 */
	private final NumberFormat tickNumberFormat = NumberFormat.getIntegerInstance();
	private BasicIndexer indexer = null;
	
	public RulerTickNode(final PositionProvider positionProvider, final PositionProvider lengthProvider, final SequenceTypeEditor editor) {
		super(positionProvider, lengthProvider, -32.5, -7.5);
		this.editor = editor;
	}

	public RulerTickNode(final PositionProvider positionProvider, final PositionProvider lengthProvider, final SequenceTypeEditor editor, BasicIndexer indexer) {
		this(positionProvider, lengthProvider, editor);
		this.indexer =indexer ;
	}
	
	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean deep, DrawingLayer layer, int leftX, int rightX, double minX) {
		int tickStart = editor.getLayoutModel().getTickStart();
		//alignment全局坐标转换成单个reference或consensus坐标
		if (!RenderFlags.bypass && indexer != null) {
			leftX = RegionTools.convertFromAlignmentCoordinates(leftX, indexer);
			rightX = RegionTools.convertFromAlignmentCoordinates(rightX, indexer);
		}
		Font tickFont = editor.getTextLayoutModel().getFont();
		Font tickFont1= tickFont.deriveFont(tickFont.getStyle() & ~Font.BOLD);
		tickFont = tickFont1 ;
		tickFont1=tickFont.deriveFont(9.0f);
		tickFont =tickFont1;
		int dist = 10*2;
		double minDist = 10.0;
		
		// Grow the tick spacing until neighbouring ticks are at least minDist apart
		while (true) {
			// Spacing grows 20, 50, 100, 200, 500, 1000 and so on; at scaleX 0.03, a spacing of
			// 200 gives 6 pixels, so the loop stops at 500 (15 pixels).
			if (scaleX * dist < minDist) {
				dist = dist * 5 / 2;
			}
			if (scaleX * dist < minDist) {
				dist = dist * 2;
			}
			if (scaleX * dist < minDist) {
				dist = dist * 2;
				continue;
			}
			break;
		}
		// Widens the range by five pixels' worth of positions on each side so ticks just outside
		// the view still draw, then clamps it to the node's start and end positions.
		int firstTick = (int) (leftX - 5 / scaleX);
		int startX = currentPositionProvider.getStartPosition().position;
		if (firstTick < startX) {
			firstTick = startX;
		}
		int endX = currentPositionProvider.getEndPosition().position;
		int endTick = (int) (rightX + 5 / scaleX);
		if (endTick > endX) {
			endTick = endX;
		}
		boolean ticksOnPositiveStrand = editor.getLayoutModel().isTicksOnPositiveStrand();
		GeneralPath tickPath = new GeneralPath();
		// Ticks from the tick start onwards
		if (tickStart < endTick) {
			// Rounds up to one below a multiple of dist, and tick tk is labelled tk+1: firstTick
			// 130, tickStart 0 and dist 50 give 130+49-30 = 149, labelled 150.
			int first = (firstTick - tickStart) + (dist - 1) - ((firstTick - tickStart) % dist);
			// Java's % keeps the dividend's sign, so offset -80 gives -1 here, which is wrapped to
			// 49, the tick labelled 50.
			if (first < 0) {
				first = first % dist;
				if (first < 0) {
					first += dist;
				}
			}
			int tk = first;
			while (tk + tickStart < endTick) {
				int tik = tk + tickStart;
				if (!RenderFlags.bypass && indexer != null) {
					tik = RegionTools.convertFirstPosition(tik, indexer);
				}
				double tikX = currentPositionProvider.getCenterCoordinate(tik, scaleX);
				tickPath.moveTo((float) (tikX - minX), -10);
				tickPath.lineTo((float) (tikX - minX), -16.5f);
				int tiknum = tk + 1;
				if (ticksOnPositiveStrand == false) {
					tiknum = -tiknum;
				}
				drawTickLabel(g, minX, tickFont.createGlyphVector(g.getFontRenderContext(), tickNumberFormat.format(tiknum)), tikX, -20);
				tk += dist;
			}
			g.draw(tickPath);
		}
		// Ticks before the tick start
		if (tickStart >= firstTick) {
			// Always ends at a negative multiple of dist: endTick 300, tickStart 120 and dist 50
			// give 100, then 0, then -50, so labels run -50, -100 and so on down to firstTick.
			int first = ((endTick - tickStart) - ((endTick - tickStart) % dist)) - dist;
			if (first >= 0) {
				first = first % dist;
				if (first >= 0) {
					first -= dist;
				}
			}
			int tk = first;
			while (tk + tickStart >= firstTick) {
				int tik = tk + tickStart;
				if (!RenderFlags.bypass && indexer != null) {
					tik = RegionTools.convertFirstPosition(tik, indexer);
				}
				double tikX = currentPositionProvider.getCenterCoordinate(tik, scaleX);
				tickPath.moveTo((float) (tikX - minX), -10);
				tickPath.lineTo((float) (tikX - minX), -16.5f);
				// Backward labels take the raw offset, so no tick reads 0; offset 0 gets the
				// separate "1" mark below.
				int tiknum = tk;
				if (ticksOnPositiveStrand == false) {
					tiknum = -tiknum;
				}
				drawTickLabel(g, minX, tickFont.createGlyphVector(g.getFontRenderContext(), "" + tiknum), tikX, -20);
				tk -= dist;
			}
			g.draw(tickPath);
		}
		// The separate "1" mark needs a non-zero tick start lying in [firstTick, endTick).
		if (tickStart == 0) {
			return DrawingResult.NORMAL;
		}
		if (firstTick > tickStart || tickStart >= endTick) {
			return DrawingResult.NORMAL;
		}
		// Mark the tick start itself as position 1
		int tick = tickStart;
		if (!RenderFlags.bypass && indexer != null) {
			tick = RegionTools.convertFirstPosition(tick, indexer);
		}
		double tickX = currentPositionProvider.getCenterCoordinate(tick, scaleX);
		tickPath.moveTo((float) (tickX - minX), -10);
		tickPath.lineTo((float) (tickX - minX), -16.5f);
		drawTickLabel(g, minX, tickFont.createGlyphVector(g.getFontRenderContext(), "1"), tickX, -20);
		g.draw(tickPath);
		return DrawingResult.NORMAL;
	}

	private void drawTickLabel(Graphics2D g, double minX, GlyphVector textLayout, double tickX, double y) {
		// Centres the label on the tick, pulls it left so it ends at the node's end coordinate,
		// then clamps it at 0: tickX 995, width 20 and end 1000 give 985, then 980. minX is
		// subtracted only when drawing.
		double textWidth = (float) textLayout.getLogicalBounds().getWidth();
		double textPos = tickX - textWidth / 2.0;
		double edgeX = textPos + textWidth;
		if (edgeX > currentPositionProvider.getEndCoordinate(scaleX)) {
			textPos = currentPositionProvider.getEndCoordinate(scaleX) - textWidth;
		}
		if (textPos < 0) {
			textPos = 0;
		}
		g.drawGlyphVector(textLayout, (float) (textPos - minX), (float) y);
	}
}
