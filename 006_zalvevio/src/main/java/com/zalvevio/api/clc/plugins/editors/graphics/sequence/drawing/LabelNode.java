/*
 * Draws text labels over a sequence view, each joined by a line to its source point, and reports
 * mouse hover, click and popup events on labels to registered LabelInfoSource listeners. The
 * LabelLayouter supplies label positions, both for drawing a visible range and for hit testing at
 * the cursor's x. internalDraw draws all connecting lines first, then all labels, then redraws
 * highlighted labels on top. getBounds gives the label box, and drawing, line ends and hit testing
 * all build on it. A label has a frame box when it has a background or frame color; otherwise it
 * is drawn as bare text with a 2-unit gap from its destination point.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout.LabelLayouter.LabelDrawingInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Draws labels. 
 * Will use a {@link LabelLayouter} to perform the actual layout of the labels to be drawn.
 * 
 * A label is drawn with background color, label frame and label text. Each label is connected to its source point with a line, drawn curved when the two points are not vertically aligned.
 */

public final class LabelNode extends SequentialChildNode implements ScalingSensitiveLayouter {
	
	/**
	 * Basic stroke for the connecting lines and the labels frame.
	 */
	private static final Stroke STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	/**
	 * Sample text whose logical height gives the label box height used to end connecting lines.
	 * getGlyph caches it only when passed this exact String instance.
	 */
	private static final String TEXT_HEIGHT_PROBE="Xg";
	
	private final DrawingContext drawingContext;
	private final LabelLayouter labelLayouter;
	/**
	 * Listeners in insertion order: enter and move notifications run forward, while exit, click
	 * and popup notifications run in reverse.
	 */
	private final List<LabelInfoSource> labelInfoSources = new ArrayList<LabelInfoSource>();
	
	/**
	 * Create a label node.
	 * @param drawingContext  the drawing context. Used to get the currently selected and highlighted objects.
	 * @param labelLayouter  the label layouter for the labels to draw
	 * @param letterPositionProvider  the letter position provider
	 * @param linePositionProvider  the line position provider
	 */
	public LabelNode(final DrawingContext drawingContext, final LabelLayouter labelLayouter, final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider) {
		super(letterPositionProvider, linePositionProvider);
		this.drawingContext = drawingContext;
		this.labelLayouter = labelLayouter;
		addMouseInputListener(new MouseInputAdapter() {
			// Label under the cursor after the last move, or null; click and popup act on this
			// stored value and not on a fresh hit test.
			private LabelInfo labelInfo;
			@Override
			public void mouseMoved(MouseEvent e) {
				LabelInfo oldLabelInfo = labelInfo;
				labelInfo = getLabelInfo(e);
				// The same instance means no change; if the instances differ but getInfo() is
				// equal, the stored value is still replaced but no events are sent.
				if (oldLabelInfo == labelInfo) return;
				// == binds tighter than ^, and ^ tighter than ||, so this reads "exactly one is
				// null, or both are non-null with different info"; the null case short-circuits
				// before getInfo() is called.
				if (labelInfo == null ^ oldLabelInfo == null || !labelInfo.getInfo().equals(oldLabelInfo.getInfo())) {
					for (int i=0; i<labelInfoSources.size(); i++) {
						if (oldLabelInfo != null) labelInfoSources.get(i).mouseExitedLabel(oldLabelInfo, e);
						if (labelInfo != null) labelInfoSources.get(i).mouseEnteredLabel(labelInfo, e);
					}
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				if (labelInfo == null) return;
				LabelInfo oldLabelInfo = labelInfo;
				labelInfo = null;
				for (int i=labelInfoSources.size()-1; i>=0; i--) labelInfoSources.get(i).mouseExitedLabel(oldLabelInfo, e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (labelInfo == null) return;
				for (int i=labelInfoSources.size()-1; i>=0; i--) labelInfoSources.get(i).mouseClickedOnLabel(labelInfo, e);
			}
			@Override
			public void mousePressed(MouseEvent e) {
				// isPopupTrigger may be true on press or on release depending on the platform, so
				// both are checked.
				if (e.isPopupTrigger()) popup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) popup(e);
			}
			private void popup(MouseEvent e) {
				if (labelInfo == null) return;
				for (int i=labelInfoSources.size()-1; i>=0; i--) labelInfoSources.get(i).popupInvokedOnLabel(labelInfo, e);
				// Consumed only when a label was under the cursor, so popups elsewhere still reach
				// other handlers.
				e.consume();
			}
		});
	}
	/**
	 * Adds a {@link LabelInfoSource} to be notified of mouse events on labels.
	 * @param source  the source
	 */
	public void addLabelInfoSource(final LabelInfoSource source) {
		labelInfoSources.add(source);
	}
	
	@Override
	public double getMinY() {
		// Clamped so the node's vertical range always includes 0, even when every label lies
		// entirely above or below it.
		return Math.min(0, labelLayouter.getMinY());
	}
	@Override
	public double getMaxY() {
		return Math.max(0, labelLayouter.getMaxY());
	}
	/**
	 * Gets the {@link LabelInfo} under the cursor represented by the given event.
	 * The cursor must be over the label itself, the tail point is not included when determining, if the cursor is over the label.
	 * @param e  the event
	 * @return the label info under the mouse or <code>null</code> if the mouse is not over a label
	 */
	private LabelInfo getLabelInfo(final MouseEvent e) {
		// Assumes every event delivered to this node is a ClcMouseEvent; any other type throws
		// ClassCastException.
		final double x = ((ClcMouseEvent)e).getDoubleX();
		final double y = ((ClcMouseEvent)e).getDoubleY();
		// Asks the layouter only for labels at the cursor's x, which narrows the candidates before
		// the box test.
		final List<LabelDrawingInfo> drawingInfos = labelLayouter.getDrawingInfo(x, x);
		// A fixed approximate render context is used because no Graphics2D is available here, so
		// glyph bounds may differ slightly from the drawn ones.
		final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
		for (int i=0; i<drawingInfos.size(); i++) {
			final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
			final LabelInfo labelInfo = drawingInfo.getLabelInfo();
			double x2 = drawingInfo.getDestinationX();
			double y2 = drawingInfo.getDestinationY();
			GlyphVector gv = getGlyph(labelInfo.getLabel(), labelInfo.getFont(), frc);
			boolean hasFrame = labelInfo.getBackgroundColor() != null || labelInfo.getFrameColor() != null;
			Rectangle2D r = getBounds(gv, hasFrame);
			// Mirrors the translation in draw: the box is centered vertically on the destination,
			// and either its right edge (RIGHT justification) or its left edge sits at destination
			// x.
			y2 -= r.getCenterY();
			if (labelInfo.getJustificationMode() == HorizontalAlignment.RIGHT) {
				x2 -= r.getMaxX();
			} else {
				x2 -= r.getMinX();
			}
			// Tests a 2x2 square around the cursor in label-local coordinates; for example, cursor
			// (105, 50) with a shifted origin of (100, 48) tests the square from (4, 1) to (6, 3)
			// against r.
			if (r.intersects(x-x2-1, y-y2-1, 2, 2)) return labelInfo;
		}
		return null;
	}
	
	@Override
	protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
		// An empty or inverted range draws nothing, and the clip is left unchanged.
		if (start >= end) return DrawingResult.NORMAL;
		List<Object> selection = drawingContext.getSelectedObjects(Object.class);
		Color selectionColor = SelectionTools.getSelectionFrameColor(drawingContext);
		// Graphics2D.clip intersects with the existing clip; the right edge lands at end
		// coordinate minus offset plus 1, and the ±20000 height leaves vertical room for any
		// label.
		g2d.clip(new Rectangle2D.Double(-offset-1, -20000, currentPositionProvider.getEndCoordinate(getScaleX())+2, 40000)); /* we do not want to draw outside the left edge */
		g2d.setStroke(STROKE);
		final Object sourceToHighlight = drawingContext.getHighlightedObject();
		final double startX = currentPositionProvider.getCoordinate(start, scaleX);
		final double endX = currentPositionProvider.getCoordinate(end, scaleX);
		final List<LabelDrawingInfo> drawingInfos = labelLayouter.getDrawingInfo(startX, endX);
		LabelDrawingInfo drawingInfoToHighlight=null;
		LabelDrawingInfo drawingInfoToHighlightMate=null;
		// Pass one draws every line and records labels whose source equals the highlighted object:
		// the first match, and as mate the last later match, since each further match overwrites
		// it.
		for (int i=0, lineCount=drawingInfos.size(); i<lineCount; i++) {
			final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
			final Object source = drawingInfo.getLabelInfo().getSource();
			final boolean selected = selection.contains(source);
			drawLine(g2d, offset, drawingInfo, false, selected, selectionColor);
			if (sourceToHighlight != null && source.equals(sourceToHighlight)) {
				if (drawingInfoToHighlight == null) {
					drawingInfoToHighlight = drawingInfo;
				} else {
					drawingInfoToHighlightMate = drawingInfo;
				}
			}
		}
		// Labels are drawn after all lines so that label boxes cover lines passing beneath them.
		for (int i=0, labelCount=drawingInfos.size(); i<labelCount; i++) {
			final LabelDrawingInfo drawingInfo = drawingInfos.get(i);
			final Object source = drawingInfo.getLabelInfo().getSource();
			final boolean selected = selection.contains(source);
			draw(g2d, offset, drawingInfo, false, selected, selectionColor);
		}
		// Highlighted entries are drawn again last so that they sit above every other line and
		// label.
		if (drawingInfoToHighlight != null) {
			final Object source = drawingInfoToHighlight.getLabelInfo().getSource();
			final boolean selected = selection.contains(source);
			drawLine(g2d, offset, drawingInfoToHighlight, true, selected, selectionColor);
			draw(g2d, offset, drawingInfoToHighlight, true, selected, selectionColor);
		}
		if (drawingInfoToHighlightMate != null) {
			final Object source = drawingInfoToHighlightMate.getLabelInfo().getSource();
			final boolean selected = selection.contains(source);
			drawLine(g2d, offset, drawingInfoToHighlightMate, true, selected, selectionColor);
			draw(g2d, offset, drawingInfoToHighlightMate, true, selected, selectionColor);
		}
		
		return DrawingResult.NORMAL;
	}
	/**
	 * One path shared by all drawLine calls; reset clears the previous label's segments before
	 * reuse.
	 */
	private final GeneralPath gp = new GeneralPath();
	/**
	 * Draws the line connecting the label with its sequence position.
	 */
	private void drawLine(final Graphics2D g2d, final double offset, final LabelDrawingInfo drawingInfo, final boolean highlight, final boolean selected, final Color selectionColor) {
		final LabelInfo labelInfo = drawingInfo.getLabelInfo();
		final double destinationYOffset;
		// Unframed labels take the line to the destination point itself; framed ones end it just
		// below the box, which is centered on the destination.
		if (labelInfo.getBackgroundColor() == null && labelInfo.getFrameColor() == null) {
			destinationYOffset = 0;
		} else {
			GlyphVector gv = getGlyph(TEXT_HEIGHT_PROBE, labelInfo.getFont(), g2d.getFontRenderContext());
			// Half the probe's height plus 0.25; for example, a height of 14 gives 7.25, so the
			// line stops just under the frame's bottom edge.
			destinationYOffset = gv.getLogicalBounds().getHeight()/2+0.25;
		}
		
		float x1 = (float)(labelInfo.getSourceX()-offset);
		float y1 = (float)(labelInfo.getSourceY());
		float x2 = (float)(drawingInfo.getDestinationX()-offset);
		float y2 = (float)(drawingInfo.getDestinationY()+destinationYOffset);
		gp.reset();
		gp.moveTo(x1, y1);
		// Exact float equality: only a vertically aligned source and destination get a straight
		// segment.
		if (x1 == x2) {
			gp.lineTo(x2, y2);
		} else {
			// The control points (x1,y2) and (x2,y1) make the curve leave the source and reach the
			// label vertically, forming an S between the two x positions.
			gp.curveTo(x1, y2, x2, y1, x2, y2);
		}
		if (highlight) {
			HighlightTools.highlightPart(g2d, gp);
		}
		g2d.setColor(selected ? selectionColor : Color.BLACK);
		g2d.draw(gp);
	}
	/**
	 * Draws the label itself.
	 */
	private void draw(final Graphics2D g2d, final double offset, final LabelDrawingInfo drawingInfo, final boolean highlight, final boolean selected, final Color selectionColor) {
		final LabelInfo labelInfo = drawingInfo.getLabelInfo();
		float x2 = (float)(drawingInfo.getDestinationX()-offset);
		float y2 = (float)(drawingInfo.getDestinationY());
		AffineTransform t = g2d.getTransform();
		g2d.translate(x2, y2);
		GlyphVector gv = getGlyph(labelInfo.getLabel(), labelInfo.getFont(), g2d.getFontRenderContext());
		boolean hasFrame = labelInfo.getBackgroundColor() != null || labelInfo.getFrameColor() != null;
		Rectangle2D r = getBounds(gv, hasFrame);
		if (labelInfo.getJustificationMode() == HorizontalAlignment.RIGHT) {
			// Aligns the right edge with the destination and centers the text vertically; unframed
			// text is shifted 2 more units left, framed text keeps its frame edge exactly on the
			// point.
			g2d.translate(-r.getMaxX()-(hasFrame ? 0 : 2), -r.getCenterY());
		} else {
			g2d.translate(-r.getMinX()+(hasFrame ? 0 : 2), -r.getCenterY());
		}
		if (highlight) {
			// The highlight is painted before the background and text so that both are drawn over
			// it.
			HighlightTools.highlight(g2d, r);
		}
		drawBackground(g2d, r, labelInfo, highlight);
		// Selection overrides the frame color, so a selected label gets a frame even when it has
		// no frame color of its own.
		Color frameColor = selected ? selectionColor : labelInfo.getFrameColor();
		if (frameColor != null) {
			g2d.setColor(frameColor);
			g2d.draw(r);
		}
		g2d.setColor(Color.BLACK);
		// Text is always black and drawn at the origin, because r and the translations above
		// already position the glyphs.
		g2d.drawGlyphVector(gv, 0, 0);
		// Restores the transform saved before the translations so that the next label starts from
		// the caller's coordinates.
		g2d.setTransform(t);
	}
	/**
	 * Fills the background of the label, or clears it if there is no background color.
	 */
	private void drawBackground(final Graphics2D g2d, final Rectangle2D r, final LabelInfo labelInfo, final boolean highlight) {
		final Color labelBackgroundColor = labelInfo.getBackgroundColor();
		final Color backgroundColor;
		if (labelBackgroundColor == null) {
			// A highlighted label without its own background gets white so that the text stays
			// readable over the highlight.
			backgroundColor = highlight ? Color.WHITE : null;
		} else {
			backgroundColor = labelBackgroundColor;
		}
		if (backgroundColor != null) {
			g2d.setColor(backgroundColor);
			g2d.fill(r);
		} else {
			Rectangle rect = r.getBounds();
			// clearRect fills with the Graphics2D background color, which hides any line behind a
			// label that has no background color.
			g2d.clearRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

	/**
	 * Cache for the probe glyphs: only a different Font object, compared by identity, rebuilds
	 * them, and the render context is not compared.
	 */
	private Font heightProbeFont=null;
	private GlyphVector heightProbeGlyphs=null;
	
	private GlyphVector getGlyph(final String text, final Font font, final FontRenderContext frc) {
		// Identity comparison: only the constant instance itself uses the cache, and an equal
		// string from elsewhere creates a new vector.
		if (text == TEXT_HEIGHT_PROBE) {
			if (font != heightProbeFont){
				heightProbeFont = font;
				heightProbeGlyphs = font.createGlyphVector(frc, TEXT_HEIGHT_PROBE);
			} 
			return heightProbeGlyphs;
		} else
			return font.createGlyphVector(frc, text);
	}
	
	private Rectangle2D getBounds(final GlyphVector gv, final boolean hasFrame) {
		Rectangle2D rLogical = gv.getLogicalBounds();
		Rectangle2D rVisual = gv.getVisualBounds();
		// Takes x and width from the ink (visual bounds) and y and height from ascent plus descent
		// (logical bounds), so labels in one font share a height; a frame adds 2 on each side,
		// e.g. visual x 0.5 and width 20 become x -1.5 and width 24.
		return new Rectangle2D.Double(rVisual.getX() - (hasFrame ? 2 : 0) , rLogical.getY(), rVisual.getWidth() + (hasFrame ? 4 : 0), rLogical.getHeight());
	}

	@Override
	public void doLayoutWithPresentScaling(boolean ensureExactSize) {
		// ensureExactSize is ignored; layout is always delegated in full.
		labelLayouter.doLayout();
	}
	

}
