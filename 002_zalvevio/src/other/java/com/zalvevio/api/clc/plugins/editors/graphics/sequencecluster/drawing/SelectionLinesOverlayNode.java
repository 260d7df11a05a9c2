package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * DrawingNode for showing lines to indicate which columns are selected
 * 
 */
public final class SelectionLinesOverlayNode extends ChildDrawingNode {

	/**
	 * Logs inverse-transform failures in internalDraw.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "SelectionLinesOverlayNode");

	private final DrawingContext drawingContext;
	private Object currentSource = null;
	private final SortedSet<Double> xValues = new TreeSet<Double>();
	private final Line2D.Double line = new Line2D.Double();
	private final double[] points = new double[4];
	private AffineTransform transform;
	private double clipLeft, clipRight;
	private boolean highlight = false;

	public SelectionLinesOverlayNode(final DrawingContext drawingContext) {
		this.drawingContext = drawingContext;
	}

	/**
	 * Defines the lines that will be shown. Empty lines are only accepted
	 * from the current source.
	 * 
	 * @param source
	 *            the object that is registered as the current source for the
	 *            lines. When this object is cleaned up, the lines will stop
	 *            drawing
	 * @param transform
	 *            the transformation for the lines. The transform may be
	 *            excluding the x scrolling, but it must exclude all other
	 *            transformations
	 * @param clipLeft
	 *            the left border of the area where lines will be drawn. All
	 *            points in the coordinate system defined by *transform*
	 * @param clipRight
	 *            the right border of the area where lines will be drawn
	 * @param lines
	 *            the x values of the lines that will be drawn according to
	 *            *transform*
	 * @param highlight
	 *            if true, the selection lines will be highlighted
	 */
	public void submitSelectionLines(final Object source, final AffineTransform transform, final double clipLeft, final double clipRight,
			final Collection<Double> lines, final boolean highlight) {
		// An empty submission from a different source is ignored, so a source with no selection
		// cannot wipe the lines of the current source. A non-empty submission from any source
		// takes over.
		if (source != currentSource && lines.isEmpty()) {
			return;
		}
		currentSource = source;
		this.transform = transform;
		this.clipLeft = clipLeft;
		this.clipRight = clipRight;
		// internalDraw copies the set under the same lock, so a draw never sees a half-replaced
		// set.
		synchronized (xValues) {
			xValues.clear();
			xValues.addAll(lines);
		}
		this.highlight = highlight;
	}

	@Override
	protected DrawingResult internalDraw(final Graphics2D g, final boolean async, final DrawingLayer layer, final double left, final double right,
			final double top, final double bottom) {
		// Nothing is drawn before the first accepted submission or after the current source is
		// cleaned up.
		if (currentSource == null) {
			return DrawingResult.NORMAL;
		}
		// The corners of the draw area are widened by one unit above and below, so the lines
		// extend past the area's top and bottom.
		points[0] = left;
		points[1] = top - 1;
		points[2] = right;
		points[3] = bottom + 1;
		try {
			// Both corners are mapped back in place into the lines' coordinate system. Indices 0
			// and 2 become the visible x range, and 1 and 3 the y span of every line.
			transform.inverseTransform(points, 0, points, 0, 2);
		} catch (final NoninvertibleTransformException e) {
			LOGGER.error("", e);
			return DrawingResult.NORMAL;
		}
		// Intersects the visible range with the submitted clip borders. If they do not overlap,
		// nothing is drawn.
		final double actualLeft = Math.max(clipLeft, points[0]);
		final double actualRight = Math.min(clipRight, points[2]);
		if (actualRight < actualLeft) {
			return DrawingResult.NORMAL;
		}
		final SortedSet<Double> xs;
		synchronized (xValues) {
			// subSet is half-open, so a line exactly at actualRight is skipped. The copy lets
			// drawing happen outside the lock.
			xs = new TreeSet<Double>(xValues.subSet(actualLeft, actualRight));
		}
		if (xs.isEmpty()) {
			return DrawingResult.NORMAL;
		}
		g.setColor(SelectionTools.getSelectionFrameColor(drawingContext));
		g.setStroke(SelectionTools.SELECTION_STROKE);
		// From here on, g uses the submitted transform, so x values are drawn as submitted.
		g.setTransform(transform);
		for (final double x : xs) {
			line.setLine(x, points[1], x, points[3]);
			if (highlight) {
				HighlightTools.highlight(g, line);
			}
			g.draw(line);
		}
		return DrawingResult.NORMAL;
	}

	/**
	 * Notifies this that a source has been cleaned up. If it was the current
	 * source, the lines will stop drawing.
	 * 
	 * @param source
	 *            the source to clean up
	 */
	public void sourceCleanedUp(final Object source) {
		// Identity comparison: cleanup from any other source leaves the current lines untouched.
		if (currentSource == source) {
			synchronized (xValues) {
				xValues.clear();
			}
			currentSource = null;
		}
	}

}
