/*
 * Draws one or more color legends as boxes over a plot area, each with an optional title and
 * either colored squares with captions or a continuous gradient. internalDraw returns early when
 * there is nothing to draw, checks and clips the bounds with MinMax, and then calls draw. draw
 * either stacks all legends in one box or, for a lone legend when the environment opts in, lays
 * out the title and the contents as two boxes. Sizes are measured while drawing: placement and
 * background use the sizes stored from the previous pass. When a measured size differs, the stored
 * fields are updated and INVALIDATED is returned so that a further pass draws the box at the right
 * size.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotSeriesNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.util.IffyPositionHandler;
import com.zalvevio.api.clc.graphics.util.MultiLineTextRendering;
import com.zalvevio.api.clc.graphics.util.MultiLineTextRendering.MultiLineTextPreparation;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A label drawing node that draws plot color legends.
 */
public class PlotColorLegendNode extends ContinuousAxisPlotSeriesNode {

	/**
	 * Supplies the legends, font, position and position check; it is read again on every pass, so
	 * changes take effect on the next draw.
	 */
	private final PlotColorLegendNodeEnvironment environment;
	
	/**
	 * Padding in pixels around titles and legend contents.
	 */
	private static final int MARGIN = 2;
	
	/**
	 * Sizes measured on the last singleton-layout pass; they place the title box and the contents
	 * box on the next pass.
	 */
	private int titleLastWidth = 0;
	private int titleLastHeight = 0;
	private int legendLastWidth = 0;
	private int legendLastHeight = 0;
	
	/**
	 * Size of the stacked box from the last multi-legend pass; both are zero until the first pass
	 * measures them.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;
	
	public PlotColorLegendNode(PlotColorLegendNodeEnvironment environment) {
		this.environment = environment;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline,
			DrawingLayer drawingLayer, double minX, double maxX, double minY,
			double maxY) {
		PlotColorLegendSource legendSource = environment.getPlotColorLegendSource();
		List<? extends PlotColorLegend> legends = legendSource.getPlotColorLegends(); 

		if (legends.isEmpty()) {
			// No legends
			return DrawingResult.NORMAL;
		}
		
		PlotColorLegendPosition position = environment.getPlotColorLegendPosition();
		if (PlotColorLegendPosition.HIDDEN == position) {
			// Legends hidden
			return DrawingResult.NORMAL;
		}
		
		// Bounds can start below zero; MinMax decides whether drawing is possible and later clips
		// the bounds to start at zero.
		MinMax x = new MinMax(minX, maxX);
		MinMax y = new MinMax(minY, maxY);
		
		// Is it safe to draw?
		if (!x.isWithinDrawingBounds(scaleX)) {
			return DrawingResult.NORMAL;
		}
		if (!y.isWithinDrawingBounds(scaleY)) {
			return DrawingResult.NORMAL;
		}
		
		// Returning INVALIDATED instead of NORMAL asks for another pass, which draws once the
		// handler reports the bounds as the actual position.
		if (!environment.getIffyPositionHandler().isActualPosition(minX, maxX, minY, maxY)) {
			// Wait for actual position
			return DrawingResult.INVALIDATED;
		}
		
		MinMax updatedX = x.getUpdated();
		MinMax updatedY = y.getUpdated();
		
		DrawingResult result = draw(g2d, updatedX, updatedY);
		return result;
	}

	private DrawingResult draw(Graphics2D g2d, MinMax x, MinMax y) {
		PlotColorLegendSource legendSource = environment.getPlotColorLegendSource();
		List<? extends PlotColorLegend> legends = legendSource.getPlotColorLegends(); 
		
		// A single legend uses the split title layout only when the environment opts in; otherwise
		// it goes through the stacked layout below.
		if (legends.size() == 1) {
			if (environment.isSeparateTitleAndContentsWhenSingletonLegend()) {
				// Output the title to the top and then render the legend contents right underneath it. 
				PlotColorLegend legend = legends.iterator().next();
				
				DrawingResult result = drawSingletonLegend(legend, g2d, x, y);
				return result;
			}
		}
		
		PlotColorLegendPosition position = environment.getPlotColorLegendPosition();
		// Placement uses the size from the previous pass, because the real size is known only
		// after drawing. On the first pass both sizes are zero, so the background is empty and the
		// box size plays no part in the position.
		int yTop = getYTop(y, lastHeight, position);
		int xLeft = getXLeft(x, lastWidth, position);
		fillBackground(g2d, xLeft, yTop, lastWidth, lastHeight);

		int curY = yTop;
		
		// fillBackground left the background color set, so the foreground color is restored before
		// any text is drawn.
		g2d.setColor(GraphicsLegendConstants.FOREGROUND);
		
		Font font = environment.getLegendFont();
		
		int newWidth = 0;
		
		for (PlotColorLegend legend : legends) {
			LegendText title = legend.getTitle();
			if (title != null) {
				MultiLineTextPreparation titlePreparation = prepareText(g2d, font, title);
				int titleWidth = titlePreparation.getWidth();				
				int titleHeight = titlePreparation.getHeight();
				
				drawText(g2d, titlePreparation, xLeft, curY);
				curY += MARGIN + titleHeight + MARGIN;
				// A title widens the box by one margin, and its height takes one margin above and
				// one below.
				newWidth = Math.max(newWidth, titleWidth + MARGIN);
			}
			
			// The space left down to the bottom bound, less 10 pixels, limits how many discrete
			// items fit.
			int maxHeight = (int) (y.max - curY) - 10;
			RenderResult renderResult = renderSpecificLegend(g2d, legend, xLeft, curY, maxHeight);
			curY += renderResult.getHeight();
			newWidth = Math.max(newWidth, renderResult.getWidth());
			// Once a legend is cut short, the legends after it would not fit, so they are skipped.
			if (renderResult.isTruncated()) {
				break;
			}
		}
		
		curY += MARGIN;
		
		int newHeight = curY - yTop;
		
		// Example: the first pass measures 120 by 80 against the stored 0 by 0, stores the new
		// size and invalidates; the next pass places and fills a 120 by 80 box, measures the same
		// size and returns NORMAL.
		if (lastWidth == newWidth && lastHeight == newHeight) {
			return DrawingResult.NORMAL;
		} else {
			lastWidth = newWidth;
			lastHeight = newHeight;
			return DrawingResult.INVALIDATED;
		}
	}
	
	/**
	 * Two-stage form of draw for a lone legend. The title box must settle before the contents are
	 * drawn, because the contents start at yTop plus the stored title height. Each stage returns
	 * INVALIDATED when its measured size differs from the stored one.
	 */
	private DrawingResult drawSingletonLegend(PlotColorLegend legend, Graphics2D g2d, MinMax x, MinMax y) {
		PlotColorLegendPosition position = environment.getPlotColorLegendPosition();
		// Vertical placement uses the combined stored height, so both boxes move together.
		int yTop = getYTop(y, titleLastHeight + legendLastHeight, position);		
		int titleXLeft = getXLeft(x, titleLastWidth, position);
		fillBackground(g2d, titleXLeft, yTop, titleLastWidth, titleLastHeight);

		g2d.setColor(GraphicsLegendConstants.FOREGROUND);

		int curY;
		
		Font font = environment.getLegendFont();
		
		// Render title
		
		LegendText title = legend.getTitle();
		int titleNewHeight, titleNewWidth;
		if (title != null) {
			MultiLineTextPreparation titlePreparation = prepareText(g2d, font, title);
			int titleWidth = titlePreparation.getWidth();
			
			int titleHeight = titlePreparation.getHeight();
			
			int titleX = titleXLeft + (titleLastWidth - titleWidth) / 2;
			
			drawText(g2d, titlePreparation, titleXLeft, yTop);
			int titleMaxX = titleX + titleWidth + MARGIN;
			
			// The title box keeps one margin above the text and two below, which sets the contents
			// slightly apart from it.
			titleNewHeight = MARGIN + titleHeight + MARGIN * 2;
			titleNewWidth = titleMaxX - titleXLeft;
		} else {
			titleNewHeight = 0;
			titleNewWidth = 0;
		}
		
		if (titleLastWidth != titleNewWidth || titleLastHeight != titleNewHeight) {
			// Title size changed; redraw with the new title size before rendering the contents.
			titleLastWidth = titleNewWidth;
			titleLastHeight = titleNewHeight;
			return DrawingResult.INVALIDATED;
		}
		
		// Render specific legend contents
		
		int legendXLeft = getXLeft(x, legendLastWidth, position);
		fillBackground(g2d, legendXLeft, yTop + titleLastHeight, legendLastWidth, legendLastHeight);

		curY = yTop + titleLastHeight;
		
		// The height limit is measured from the top of the area plus the title height, not from
		// yTop, less 10 pixels.
		int maxHeight = (int) (y.max - (y.min + titleLastHeight) - 10.0);

		RenderResult renderResult = renderSpecificLegend(g2d, legend, legendXLeft, curY, maxHeight);
		int legendMaxX = legendXLeft + renderResult.getWidth();
		curY += renderResult.getHeight();				
		
		curY += MARGIN;
		
		int legendNewWidth = legendMaxX - legendXLeft;
		int legendNewHeight = curY - yTop - titleLastHeight;

		if (legendLastWidth != legendNewWidth || legendLastHeight != legendNewHeight) {
			legendLastWidth = legendNewWidth;
			legendLastHeight = legendNewHeight;
			return DrawingResult.INVALIDATED;
		}

		return DrawingResult.NORMAL;
	}
	
	/**
	 * Example: right-aligned with x.max 500 and width 120 gives 500 - 130 = 370, which leaves 10
	 * pixels to the right edge.
	 */
	private static int getXLeft(MinMax x, int width, PlotColorLegendPosition position) {
		if (position.isAlignedLeft()) {
			return (int) Math.round(x.min + 10);
		} else {
			return (int) Math.round(x.max - (width + 10));
		}
	}
	
	/**
	 * Example with y from 0 to 400 and height 100: north gives 10, east or west gives 0 + 150 + 10
	 * = 160, and south gives 400 - 110 = 290.
	 */
	private static int getYTop(MinMax y, int height, PlotColorLegendPosition position) {
		switch (position) {
		case HIDDEN:
			throw new IllegalArgumentException("Expected to not encounter hidden");
		case NORTH_EAST_IN_PLOT:
		case NORTH_WEST_IN_PLOT:
			return (int) Math.round(y.min + 10);
		case EAST_IN_PLOT:
		case WEST_IN_PLOT:
			return (int) Math.round(y.min + (y.max - y.min - height) / 2 + 10);
		case SOUTH_EAST_IN_PLOT:
		case SOUTH_WEST_IN_PLOT:
			return (int) Math.round(y.max - (height + 10));
		default:
			throw new IllegalArgumentException("Unexpected position " + position);
		}
	}

	/**
	 * Leaves the semi-transparent color set on g2d, so callers must set the foreground again
	 * before drawing text.
	 */
	private void fillBackground(Graphics2D g2d, int xLeft, int yTop, int width, int height) {
		g2d.setColor(GraphicsLegendConstants.SEMI_TRANSPARENT_BACKGROUND);
		g2d.fillRect(xLeft, yTop, width, height);				
	}
	
	private RenderResult renderSpecificLegend(Graphics2D g2d, PlotColorLegend legend, int xLeft, int yTop, int maxHeight) {
		PlotColorLegend.LegendType type = legend.getType();
		
		// The casts rely on each legend reporting the type of its own subclass; only discrete
		// legends get a height limit.
		switch (type) {
		case DISCRETE: {
			DiscretePlotColorLegend discreteLegend = (DiscretePlotColorLegend) legend;
			RenderResult result = renderDiscreteLegend(g2d, discreteLegend, xLeft, yTop, maxHeight);
			return result;
		}
		case CONTINUOUS: {
			ContinuousPlotColorLegend continuousLegend = (ContinuousPlotColorLegend) legend;
			return renderContinuousLegend(g2d, continuousLegend, xLeft, yTop);
		}
		default:
			throw new IllegalArgumentException("Unexpected type " + type);
		}
	}
	
	/**
	 * Measures the captions first and stops where the rest would not fit. It then draws a colored
	 * square and a caption for each kept item, followed by an "(and N more)" line or the no-items
	 * text. Returns the widest row width and the summed text heights.
	 */
	private RenderResult renderDiscreteLegend(Graphics2D g2d, DiscretePlotColorLegend legend, int xLeft, int yTop, int maxHeight) {
		List<? extends PlotColorLegendItem> items = legend.getItems();
		
		List<MultiLineTextPreparation> itemTexts = new ArrayList<MultiLineTextPreparation>(items.size());
		int curHeight = 0;
		int skipCount = 0;
		double maxCaptionWidth = 0;
		
		Font font = environment.getLegendFont();
		
		for (int i = 0; i < items.size(); i++) {
			PlotColorLegendItem item = items.get(i);
			
			MultiLineTextPreparation captionPreparation = prepareText(g2d, font, item.getCaption());
			int captionHeight = captionPreparation.getHeight();	
	
			// Reserving two extra caption heights keeps room for the "(and N more)" line. Example:
			// with maxHeight 100 and 15-pixel captions, four items are kept; at the fifth, 60 + 15
			// + 30 = 105 reaches the limit, so skipCount counts the items from the fifth on.
			final int requiredExtraMargin = 2 * captionHeight;
			if (curHeight + captionHeight + requiredExtraMargin >= maxHeight) {
				skipCount = items.size() - i;
				break;
			}
			curHeight += captionHeight;				
			
			int captionWidth = captionPreparation.getWidth();
			
			maxCaptionWidth = Math.max(maxCaptionWidth, captionWidth);
			
			itemTexts.add(captionPreparation);
		}
		
		MultiLineTextPreparation noItemsPrep;
		// The no-items text is drawn only when the list is empty and the legend has such a text.
		if (items.isEmpty() && legend.getNoItemsText() != null) {
			noItemsPrep = prepareText(g2d, font, legend.getNoItemsText());
			int captionHeight = noItemsPrep.getHeight();	
			curHeight += captionHeight;				
			
			int captionWidth = noItemsPrep.getWidth();
			
			maxCaptionWidth = Math.max(maxCaptionWidth, captionWidth);
		} else {
			noItemsPrep = null;
		}
		
		{
			// Height of one line of text; the marker is sized from it, so multi-line captions do
			// not enlarge the marker.
			int oneLineCaptionHeight = (int)font.createGlyphVector(g2d.getFontRenderContext(), "X").getLogicalBounds().getHeight();
			
			// The marker is three quarters of a line; for example, a 16-pixel line gives a
			// 12-pixel square.
			int colorMarkerSize = 3 * oneLineCaptionHeight / 4;
			int colorMarkerDistance = 10;
			
			int maxWidth = MARGIN + colorMarkerSize + colorMarkerDistance + (int) Math.round(maxCaptionWidth) + MARGIN;
			
			MultiLineTextPreparation skipItemText = null;
			boolean truncated = skipCount > 0;
			if (truncated) {
				skipItemText = prepareText(g2d, font, LegendText.of("(and " + skipCount + " more)"));
				int captionHeight = skipItemText.getHeight();	
				curHeight += captionHeight;				
				
				int captionWidth = skipItemText.getWidth();
				
				maxWidth = Math.max(maxWidth, captionWidth + MARGIN * 2);
			}

			int x = xLeft + MARGIN;
			int curY = yTop;
			// itemTexts holds a prefix of items, so index i pairs each caption with its own item.
			for (int i = 0; i < itemTexts.size(); i++) {
				MultiLineTextPreparation itemText = itemTexts.get(i);
				PlotColorLegendItem item = items.get(i);
				
				g2d.setColor(item.getColor());
				// Aligns the bottom of the marker with the bottom of the first text line.
				int markerY = (int) Math.round(curY + (oneLineCaptionHeight - colorMarkerSize));
				g2d.fillRect(x, markerY, colorMarkerSize, colorMarkerSize);
				
				g2d.setColor(GraphicsLegendConstants.FOREGROUND);
				drawText(g2d, itemText, x + colorMarkerSize + colorMarkerDistance, curY);
				
				curY += itemText.getHeight();
			}

			if (skipItemText != null) {
				g2d.setColor(GraphicsLegendConstants.FOREGROUND);
				// These extra lines start at the marker column, not at the caption column.
				drawText(g2d, skipItemText, x, curY);
				curY += skipItemText.getHeight();
			}
			
			if (noItemsPrep != null) {
				g2d.setColor(GraphicsLegendConstants.FOREGROUND);
				drawText(g2d, noItemsPrep, x, curY);
				curY += noItemsPrep.getHeight();
			}
			
			// The height comes from curHeight, which counted the same lines that are drawn here.
			return new RenderResult(maxWidth, curHeight, truncated);
		}
	}
	
	
	
	/**
	 * Draws the gradient at a fixed width of 104 pixels, which is 100 inside the margins, over an
	 * opaque 20-pixel strip. It is never reported as truncated, so the loop in draw continues
	 * after it.
	 */
	private RenderResult renderContinuousLegend(Graphics2D g2d, ContinuousPlotColorLegend legend, int xLeft, int yTop) {
		GradientLegendDrawer legendDrawer = new GradientLegendDrawer();
		
		GradientNumberFormat overrideNumberFormat = legend.getOverrideNumberFormat();
		// Without an override, the drawer keeps its own number format.
		if (overrideNumberFormat != null) {
			legendDrawer.setNumberFormat(overrideNumberFormat);
		}
		
		Font font = environment.getLegendFont();
		
		ColorGradientModel colorGradientModel = legend.getColorGradientModel();
		
		int width = 104;
		int gradientWidth = width - MARGIN * 2;
		
		g2d.setColor(GraphicsLegendConstants.BACKGROUND);
		g2d.fillRect(xLeft + MARGIN, yTop + MARGIN, gradientWidth, 20);
		
		GradientLegendDrawer.GradientDrawResult legendDrawResult = legendDrawer.drawGradientLegend(g2d, font, xLeft + MARGIN, yTop + MARGIN, gradientWidth, colorGradientModel);
		
		// The height is the drawer's reported height plus the top margin; the 20-pixel strip does
		// not set it.
		int gradientHeight = legendDrawResult.getHeight() + MARGIN;
		
		return new RenderResult(width, gradientHeight, false);
	}
	
	
	private static MultiLineTextPreparation prepareText(Graphics2D g2d, Font font, LegendText legendText) {
		List<? extends String> lines = legendText.getLines();
		
		MultiLineTextPreparation rendering = MultiLineTextRendering.prepare(g2d, font, lines);
		return rendering;
	}
	
	private static void drawText(Graphics2D g2d, MultiLineTextPreparation preparation, int xLeft, int yTop) {
		
		MultiLineTextRendering.draw(g2d, preparation, xLeft, yTop);
	}

	@Override
	public void redraw() {
		repaint();
	}
	
	/**
	 * Size of one rendered legend, plus a flag for left-out items; that flag ends the legend loop
	 * in draw.
	 */
	private static class RenderResult {
		private final int width;
		private final int height;
		private final boolean truncated;
		
		public RenderResult(int width, int height, boolean truncated) {
			this.width = width;
			this.height = height;
			this.truncated = truncated;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public boolean isTruncated() {
			return truncated;
		}
	}

	public interface PlotColorLegendNodeEnvironment {
		
		PlotColorLegendSource getPlotColorLegendSource();
		
		Font getLegendFont();
		
		IffyPositionHandler getIffyPositionHandler();
		
		PlotColorLegendPosition getPlotColorLegendPosition();
		
		/**
		 * Defaults to false, so a lone legend uses the stacked layout unless an environment
		 * overrides this.
		 */
		default boolean isSeparateTitleAndContentsWhenSingletonLegend() {
			return false;
		}
	}
	
	/**
	 * Pixel extent along one axis. Example: -20 to 100 becomes 0 to 80 after getUpdated, because
	 * the minimum is clamped to zero and the maximum is shifted by the negative minimum.
	 */
	private static class MinMax {
		private final double min;
		private final double max;
		
		private MinMax(double min, double max) {
			this.min = min;
			this.max = max;
		}

		private boolean isWithinDrawingBounds(double scale) {
			// A range that starts below zero and ends at or below zero is off screen.
			if (min < 0 && max <= 0) {	
				// Do not draw.
				return false;
			}
			// Drawing is also skipped when the clipped maximum, rounded up, exceeds the rounded-up
			// scale.
			if (Math.ceil(scale) < Math.ceil(getUpdatedMax())) {
				// Do not draw.
				return false;
			}
			return true;
		}

		private double getUpdatedMax() {
			if (min < 0) {
				return min + max;
			} else {
				return max;
			}
		}

		private MinMax getUpdated() {
			double updatedMin = Math.max(0.0, min);
			double updatedMax = getUpdatedMax();
			return new MinMax(updatedMin, updatedMax);
		}
		
		@Override
		public String toString() {
			return min + " to " + max;
		}
		
	}
}
