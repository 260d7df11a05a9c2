/*
 * A track node that is also its own RenderTarget, so renderer code paints into it through these
 * draw callbacks on the inherited graphics context. drawRange sets the per-row geometry: row
 * height, spacing, cell size and the row's vertical origin. The other callbacks turn rows and
 * positions into canvas coordinates from that geometry. internalDraw records the visible canvas
 * range, which the visibility tests use. Graph drawing needs a fixed call order: drawGraph, then
 * drawClampedValue calls, then drawColorPair, which restores the saved transform. Mouse listeners
 * forward Alt-wheel events and hover positions to the RenderContext.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.MouseInputAdapter;

public final class SequenceTrackNode extends AbstractTrackSessionNode<RenderTarget> implements RenderTarget
{
	private static final Stroke thinStroke = new BasicStroke(0.5f);

	/**
	 * These shapes are reused on every call to avoid allocating per draw, so each method resets
	 * them before use.
	 */
	private final Line2D lineShape = new Line2D.Double();
	private final Rectangle2D cellRect = new Rectangle2D.Double();
	private final ScaleStamp scaleStamp;
	private LineGraphRenderer graphRenderer;
	private double rowHeight;
	private double spacing;
	private double cellSize;
	private double sequenceLength;
	private double originY;
	private double unitScale;
	private double visibleStart;
	private double visibleEnd;
	private final Rectangle2D backgroundRect = new Rectangle2D.Double();
	private final GeneralPath graphPath = new GeneralPath();
	private double glyphWidth;
	private Alphabet alphabet;
	private Font font;
	private AlphabetGlyphInfo glyphInfo;
	private boolean drawAsStrings;
	/**
	 * Holds the transform saved by drawGraph; drawColorPair puts it back.
	 */
	private AffineTransform savedTransform;
	private int lastIndex;
	private final RenderContext model;

	public SequenceTrackNode(final RenderContext model, final RendererConfiguration configuration)
	{
		super(model, configuration);
		this.model = model;
		scaleStamp = new ScaleStamp();
		// The wheel is forwarded to the model only when Alt is held. Other wheel events are left
		// to the default handling.
		addMouseWheelListener(new MouseWheelListener()	{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				if (e.isAltDown())
					model.handleMouseWheel(e);
			}
		});
		addMouseInputListener(new MouseInputAdapter() {
			@Override
			public void mouseMoved(MouseEvent e)
			{
				final double x = ((ClcMouseEvent) e).getDoubleX();
				double visibleX0 = currentPositionProvider.getStartCoordinate(scaleX);
				double visibleX1 = currentPositionProvider.getEndCoordinate(scaleX);
				// A cursor outside the visible coordinate range reports a null position, which
				// clears the hover.
				if (x < visibleX0 || visibleX1 < x)
					model.updateHoverPosition(e, null);
				else
				{
					// The lookup uses x minus half a position width. With a width of 10, a cursor
					// at 25 is looked up at 20.
					int position = currentPositionProvider.getPosition(x - 0.5 * currentPositionProvider.getPositionWidth(scaleX), scaleX);
					model.updateHoverPosition(e, position);
				}
			}

			public void mouseEntered(MouseEvent e)
			{
				// Entering the node reuses mouseMoved, so the hover position is reported without
				// waiting for a move.
				mouseMoved(e);
			}

			public void mouseExited(MouseEvent e)
			{
				model.updateHoverPosition(e, null);
			}
		});
	}

	@Override
	public boolean hasScales()
	{
		return true;
	}

	@Override
	protected void doLayoutInner()
	{
		// The glyph cell width follows the horizontal scale: scaleX 2 gives 18.
		glyphWidth = scaleX * 9.;
	}

	@Override
	protected DrawingResult internalDraw(final Graphics2D g2d, boolean isQuickDraw, DrawingLayer layer, double x, double y, double canvasX0, double canvasX1)
	{
		// The visible range is stored before delegating, because isVisible and drawColoredSpan
		// read these fields.
		this.visibleStart = canvasX0;
		this.visibleEnd = canvasX1;
		return super.internalDraw(g2d, isQuickDraw, layer, x, y, canvasX0, canvasX1);
	}

	@Override
	public void drawRange(double maxValue, int rowIndex, double rowHeight, double spacing, double sequenceLength)
	{
		// The Y range runs from 0 to maxValue, and getScale later returns that maximum.
		setMinY(0);
		setMaxY(maxValue);
		this.rowHeight = rowHeight;
		this.spacing = spacing;
		this.sequenceLength = sequenceLength;
		// Each row takes its height plus spacing. With rowHeight 10 and spacing 2, cellSize is 12,
		// so rowIndex 3 gives originY 36.
		this.cellSize = rowHeight + spacing;
		this.originY = rowIndex * cellSize;
	}

	@Override
	public void drawText(String nameLine, String valueLine, String positionLine)
	{
		scaleStamp.splitScaleStamp(g2d, this, originY, nameLine, valueLine, positionLine);
	}

	@Override
	public void drawStrokedLine(Color color, Stroke stroke, int firstVisiblePosition, int lastVisiblePosition, double row)
	{
		if (!isVisible(row))
			return;
		final double y = residueCenterToCanvas(row);
		// The line runs at the row's center. Its ends are clamped to where start..end overlaps the
		// visible positions passed in.
		lineShape.setLine(pos2Canvas(Math.max(start, firstVisiblePosition), RenderPosition.DIRECTION_FORWARD), y, pos2Canvas(Math.min(end, lastVisiblePosition), RenderPosition.DIRECTION_BACKWARD), y);
		g2d.setColor(color);
		g2d.setStroke(stroke);
		g2d.draw(lineShape);
	}

	@Override
	public void drawColoredSpan(Color color, int firstVisiblePosition, int lastVisiblePosition, double row)
	{
		if (!isVisible(row))
			return;
		final double x = pos2Canvas(firstVisiblePosition, RenderPosition.DIRECTION_FORWARD);
		// The span starts half a spacing below the row top, which centers it in its cell.
		final double y = row * cellSize + 0.5 * spacing;
		if (y + rowHeight < visibleStart || visibleEnd < y)
			return;
		// The width is at least one pixel, so a span narrower than a pixel still shows.
		final double width = Math.max(1., pos2Canvas(lastVisiblePosition, RenderPosition.DIRECTION_BACKWARD) - pos2Canvas(firstVisiblePosition, RenderPosition.DIRECTION_FORWARD));
		cellRect.setRect(x, y, width, rowHeight);
		g2d.setColor(color);
		g2d.fill(cellRect);
	}

	@Override
	public void drawSymbol(int position, byte symbol, boolean isSynonymForFirst, Alphabet alphabet, Font font, Color glyphColor, Color cellColor, double row)
	{
		if (!isVisible(row))
			return;
		// Glyph metrics are rebuilt only when the alphabet or font object changes; the check is by
		// reference, not equality. drawCharacter and drawGlyphVector rely on glyphInfo being set
		// here first.
		if (this.alphabet != alphabet || this.font != font)
		{
			this.alphabet = alphabet;
			this.font = font;
			glyphInfo = GraphicsTools.getCharGlyphInfo(font, g2d.getFontRenderContext(), alphabet);
		}
		final double x = residue2Canvas(position);
		final double y = row * cellSize;
		if (cellColor != null)
		{
			// The background is glyphWidth wide and centered on the residue x. It is cellSize tall
			// and starts half a spacing below the row top.
			backgroundRect.setRect(x - glyphWidth / 2., y + 0.5 * spacing, glyphWidth, cellSize);
			g2d.setColor(cellColor);
			g2d.fill(backgroundRect);
		}
		// A null color skips that layer, so a cell can be drawn with only a background, only a
		// glyph, or neither.
		if (glyphColor != null)
		{
			g2d.setColor(glyphColor);
			drawGlyph(alphabet, symbol, isSynonymForFirst, x, y);
		}
	}

	private void drawGlyph(final Alphabet alphabet, byte symbol, final boolean isSynonymForFirst, double x, double y)
	{
		// drawAsStrings chooses between drawing text and drawing the precomputed glyph vectors.
		if (drawAsStrings)
			drawCharacter(alphabet, symbol, isSynonymForFirst, x, y);
		else
			drawGlyphVector(symbol, isSynonymForFirst, x, y);
	}

	@Override
	public void drawValue(int position, double row)
	{
		if (!isVisible(row))
			return;
		// Draws a wide black vertical line through the whole cell at the position's backward edge.
		final double x = pos2Canvas(position, RenderPosition.DIRECTION_BACKWARD);
		final double y0 = row * cellSize;
		final double y1 = (row + 1.) * cellSize;
		g2d.setStroke(LineType.LINE.createStroke(LineWidth.WIDE));
		lineShape.setLine(x, y0, x, y1);
		g2d.setColor(Color.BLACK);
		g2d.draw(lineShape);
	}

	@Override
	public void fillRect(Color color, int firstPosition, int start, int end, int canvasHeight)
	{
		// unitScale maps canvas units onto sequence length. With sequenceLength 1000 and
		// canvasHeight 100 it is 10, so start 5 with originY 36 gives y 86.
		this.unitScale = sequenceLength / canvasHeight;
		final double y = originY + unitScale * start;
		final double x = pos2Canvas(firstPosition, RenderPosition.DIRECTION_BACKWARD);
		final double w = currentPositionProvider.getPositionWidth(scaleX);
		double h = originY + unitScale * end - y;
		// This is the bottom limit of the row's scaled area, equal to originY plus sequenceLength.
		// A rectangle starting past it is moved to one pixel above it.
		final double cellMaxY = originY + unitScale * canvasHeight;
		double yy = y;
		if (yy < originY)
			yy = originY;
		if (yy > cellMaxY) // Not displaying full height. Place this position into view
			yy = cellMaxY - 1.;
		// A rectangle that would run past the limit is shrunk to a height of one pixel.
		if (yy + h > cellMaxY)
			h = 1.;
		// x and y are rounded, and width and height are rounded up, so rectangles snap to whole
		// pixels.
		cellRect.setRect(roundToInt(x), roundToInt(yy), ceilToInt(w), ceilToInt(h));
		g2d.setColor(color);
		g2d.fill(cellRect);
	}

	private int roundToInt(double x)
	{
		return (int) Math.round(x);
	}

	private int ceilToInt(double x)
	{
		return (int) Math.ceil(x);
	}

	@Override
	public void drawBox(Color color, int position, int start, int end, int canvasHeight, int boxStyle, int padding)
	{
		this.unitScale = sequenceLength / canvasHeight;
		final double x = pos2Canvas(position, RenderPosition.DIRECTION_BACKWARD);
		final double y0 = originY + start * unitScale;
		final double y1 = originY + end * unitScale;
		double h = y1 - y0;
		g2d.setStroke(LineType.LINE.createStroke(LineWidth.WIDE));
		// A height of one unit or less also gets a one-pixel white stroke below y1, drawn before
		// the colored line. For example, unitScale 0.5 with start 4 and end 6 gives h 1.
		if (h <= 1.)
		{
			lineShape.setLine(x, y1, x, y1 + 1.);
			g2d.setColor(Color.WHITE);
			g2d.draw(lineShape);
		}
		g2d.setColor(color);
		lineShape.setLine(x, y0, x, y1);
		g2d.draw(lineShape);
	}

	private void drawCharacter(Alphabet alphabet, byte symbol, boolean isSynonymForFirst, double x, double y)
	{
		// Symbol -1 draws a gap dash. A synonym of the first symbol draws a dot. Any other symbol
		// draws its name, offset by the per-symbol offset and a baseline 7 units below the row top
		// plus offsetY.
		if (symbol != -1)
		{
			if (isSynonymForFirst)
				g2d.drawString(".", (float) (x + glyphInfo.dotOffsetX), (float) (y + 7. + glyphInfo.offsetY));
			else
			{
				String name = new String(alphabet.getCharNames(new byte[] {symbol}));
				g2d.drawString(name, (float) (x + glyphInfo.offsetX[symbol]), (float) (y + 7. + glyphInfo.offsetY));
			}
		}
		else
		{
			g2d.drawString("-", (float) (x + glyphInfo.gapOffsetX), (float) (y + 7. + glyphInfo.offsetY));
		}
	}

	private void drawGlyphVector(byte symbol, final boolean isSynonymForFirst, double x, double y)
	{
		// Mirrors drawCharacter, but draws the cached glyph vectors instead of strings.
		if (symbol != -1)
		{
			if (isSynonymForFirst)
				g2d.drawGlyphVector(glyphInfo.dotGlyph, (float) (x + glyphInfo.dotOffsetX), (float) (y + 7. + glyphInfo.offsetY));
			else
				g2d.drawGlyphVector(glyphInfo.glyphs[symbol], (float) (x + glyphInfo.offsetX[symbol]), (float) (y + 7. + glyphInfo.offsetY));
		}
		else
		{
			g2d.drawGlyphVector(glyphInfo.gapGlyph, (float) (x + glyphInfo.gapOffsetX), (float) (y + 7. + glyphInfo.offsetY));
		}
	}

	@Override
	public void drawGraph(int canvasHeight, LineGraphRenderer.GraphTypeEnum type)
	{
		// The transform is saved and translated to the row origin, so graph points are relative to
		// the row top until drawColorPair restores it.
		savedTransform = g2d.getTransform();
		g2d.translate(0., originY);
		g2d.setStroke(LineGraphRenderer.GRAPH_STROKE_DEFAULT);
		this.unitScale = sequenceLength / canvasHeight;
		this.graphRenderer = new LineGraphRenderer(g2d, type, sequenceLength);
		// lastIndex is reset to -1 for each new graph.
		this.lastIndex = -1;
	}

	private boolean isVisible(double row)
	{
		double y = residueCenterToCanvas(row);
		// A row counts as visible when its center lies within one cellSize of the visible range.
		// With cellSize 12 and row 3, the center is 42, so the row is visible if visibleStart ≤ 54
		// and 30 ≤ visibleEnd.
		return visibleStart <= y + cellSize && y - cellSize <= visibleEnd;
	}

	@Override
	public void drawClampedValue(int firstPosition, int y)
	{
		// A position equal to lastIndex is skipped. This depends on graphRenderer and unitScale,
		// which drawGraph sets.
		if (lastIndex == firstPosition)
			return;
		final double x = currentPositionProvider.getCoordinate(firstPosition, RenderPosition.DIRECTION_BACKWARD, scaleX) - offset;
		final double h = y * unitScale;
		graphRenderer.drawTo((float) x, (float) h);
	}

	@Override
	public void drawColorPair(Color out, Color in, boolean closedCurve)
	{
		// Finishes the graph, then restores the transform saved by drawGraph, so this must follow
		// drawGraph.
		graphRenderer.finalize(out, in, false, closedCurve);
		g2d.setTransform(savedTransform);
	}

	@Override
	public void drawMarker(int index)
	{
		// The chevron half-height is capped at 3.75; a row height of 6 gives size 2.5 and nibSize
		// 3.
		final double size = Math.min(3.75, rowHeight / 2 - 0.5);
		final double nibSize = size + 0.5;
		graphPath.reset();

		double left = pos2Canvas(0, RenderPosition.DIRECTION_FORWARD);
		double y = residueCenterToCanvas(index);
		// An open three-point chevron placed from the negated left edge of position 0, with its
		// tip nibSize away from its base.
		graphPath.moveTo(-(float)left, (float)(y + size));
		graphPath.lineTo(-(float)(nibSize - left), (float) y);
		graphPath.lineTo(-(float)left, (float)(y - size));

		g2d.setColor(Color.BLACK);
		g2d.setStroke(thinStroke);
		g2d.draw(graphPath);
	}


	@Override
	public void drawLine(int index)
	{
		final double size = Math.min(3.75, rowHeight / 2 - 0.5);
		final double nibSize = size + 0.5;
		graphPath.reset();

		double y = residueCenterToCanvas(index);
		// The right edge is the backward edge of the last position, and the chevron points right
		// from it.
		double right = pos2Canvas(currentPositionProvider.getEndPosition().position, RenderPosition.DIRECTION_BACKWARD);
		graphPath.moveTo((float)right, (float)(y + size));
		graphPath.lineTo((float) (right + nibSize), (float) y);
		graphPath.lineTo((float)right, (float)(y - size));

		g2d.setColor(Color.BLACK);
		g2d.setStroke(thinStroke);
		g2d.draw(graphPath);
	}


	@Override
	public void drawLabel(int index)
	{
		final double size = Math.min(3.75, this.rowHeight / 2 - 0.5);
		final double depth = 2.;
		// nibSize is at most 2, so for any ordinary row height the test below holds and the double
		// chevron moves one pixel left.
		final double nibSize = Math.min(size + 0.5, depth);
		graphPath.reset();

		double left = pos2Canvas(0, RenderPosition.DIRECTION_FORWARD);
		double y = residueCenterToCanvas(index);

		float adjust = nibSize <= 3.0 ? -1.0f : 0.0f;

		graphPath.moveTo(adjust + (float) -left, (float)(y + size));
		graphPath.lineTo(adjust + (float)-(nibSize - left), (float) y);
		graphPath.lineTo(adjust + (float)-left, (float)(y - size));

		// The second chevron repeats the first, depth units further out.
		graphPath.moveTo(adjust + (float)-(left + depth), (float)(y + size));
		graphPath.lineTo(adjust + (float)-(nibSize - left + depth), (float) y);
		graphPath.lineTo(adjust + (float)-(left + depth), (float)(y - size));

		g2d.setColor(Color.BLACK);
		g2d.setStroke(thinStroke);
		g2d.draw(graphPath);
	}

	@Override
	public void drawTick(int index)
	{
		final double size = Math.min(3.75, this.rowHeight / 2 - 0.5);
		final double depth = 2.;
		final double nibSize = Math.min(size + 0.5, depth);
		graphPath.reset();

		double y = residueCenterToCanvas(index);
		double right = pos2Canvas(currentPositionProvider.getEndPosition().position, RenderPosition.DIRECTION_BACKWARD);

		// As in drawLabel, nibSize is at most 2, so the double chevron normally moves one pixel
		// right.
		float adjust = nibSize <= 3.0 ? 1.0f : 0.0f;

		graphPath.moveTo(adjust + (float) right, (float)(y + size));
		graphPath.lineTo(adjust + (float) (right + nibSize), (float) y);
		graphPath.lineTo(adjust + (float)right, (float)(y - size));

		graphPath.moveTo(adjust + (float)(right + depth), (float)(y + size));
		graphPath.lineTo(adjust + (float) (right + nibSize + depth), (float) y);
		graphPath.lineTo(adjust + (float)(right + depth), (float)(y - size));

		g2d.setColor(Color.BLACK);
		g2d.setStroke(thinStroke);
		g2d.draw(graphPath);
	}

	// Convenience methods
	public double residueCenterToCanvas(double residue)
	{
		// Returns the vertical center of a row; row 3 with cellSize 12 gives 42.
		return (residue + 0.5) * cellSize;
	}

	public double residueToCanvas(double residue)
	{
		return residue * cellSize;
	}

	public double canvasToResidue(double y)
	{
		return y / cellSize;
	}

	public double getSequenceLength()
	{
		return sequenceLength;
	}

	public double getTotalCanvasLength()
	{
		// The total length is the model's row count times cellSize, so it depends on drawRange
		// having set cellSize.
		return model.getRowCount() * cellSize;
	}

	public double getOriginY()
	{
		return originY;
	}

	public double getUnitScale()
	{
		return unitScale;
	}

	public double getCellSize()
	{
		return cellSize;
	}

	public void updateZoom(int scrollCode)
	{
		model.updateZoom(scrollCode);
	}

	@Override
	public boolean isReversed()
	{
		// Reports reversed when the horizontal scale is 1 or more.
		return 1.0 <= scaleX;
	}

	@Override
	public double getScale()
	{
		// Returns the maximum Y that drawRange set from maxValue.
		return getMaxY();
	}

	public boolean getDrawAsStrings()
	{
		return drawAsStrings;
	}

	public void setDrawAsStrings(boolean state)
	{
		this.drawAsStrings = state;
	}
}
