/*
 * Adds to LetterBoxNode a small scale beside the graph, with a maximum value drawn near its top
 * and a minimum value at its bottom. Subclasses supply the editor model, the two strings, the
 * graph height and whether a scale applies.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public abstract class ScaledLetterBoxNode extends LetterBoxNode {

	/**
	 * Set through setHideScale, this suppresses the scale even when showScale() is true.
	 */
	private boolean hideScale = false;

	protected ScaledLetterBoxNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final double minY,
			final double maxY) {
		super(letterPositionProvider, linePositionProvider, minY, maxY);

	}

	/**
	 * Draws the minimum and maximum scale values left of the graph.
	 */
	@Override
	protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
		// Nothing is drawn when the scale is hidden or unwanted, or when the editor hides names.
		if (hideScale || !showScale() || getEditorModel().getLayoutModel().isNamesHidden()) {
			return DrawingResult.NORMAL;
		}
		String minString = getMininumString();
		String maxString = getMaximumString();
		Font editorFont = getEditorModel().getTextLayoutModel().getFont();
		// The scale uses a plain-style font at 60% of the editor font size; for example, a 10pt
		// editor font gives 6pt.
		Font scaleFont = editorFont.deriveFont(Font.PLAIN, editorFont.getSize2D() * 0.6f);
		if (minString == null && maxString == null)
			return DrawingResult.NORMAL;
		// A null string becomes an empty glyph vector, which is never drawn because each draw
		// below checks its string.
		GlyphVector minGlyphs = scaleFont.createGlyphVector(g2d.getFontRenderContext(), minString == null ? "" : minString);
		GlyphVector maxGlyphs = scaleFont.createGlyphVector(g2d.getFontRenderContext(), maxString == null ? "" : maxString);
		float height = getGraphHeight().getHeight();
		g2d.setColor(Color.BLACK);
		if (maxString != null) {
			Rectangle2D bounds = maxGlyphs.getVisualBounds();
			// The x value puts the text's right edge 6 units left of the graph's global origin;
			// for example, width 20 and offset 0 give x -26. Its baseline at visual height minus 1
			// keeps the top near y 0.
			g2d.drawGlyphVector(maxGlyphs, (float) (-bounds.getWidth() - 6 - getGlobalFullOffsetX()), (float) bounds.getHeight() - 1);
		}
		if (minString != null) {
			Rectangle2D bounds = minGlyphs.getVisualBounds();
			// The minimum's baseline sits at the graph height, aligning it with the graph's
			// bottom.
			g2d.drawGlyphVector(minGlyphs, (float) (-bounds.getWidth() - 6 - getGlobalFullOffsetX()), height);
		}
		return DrawingResult.NORMAL;
	}

	public void setHideScale(boolean hideScale) {
		this.hideScale = hideScale;
	}

	protected abstract SequenceTypeEditorModel getEditorModel();

	protected abstract boolean showScale();

	protected abstract String getMininumString();

	protected abstract String getMaximumString();

	/**
	 * Its height is the baseline used for the minimum scale value.
	 */
	protected abstract InfoProviderConstants.GraphHeight getGraphHeight();

}
