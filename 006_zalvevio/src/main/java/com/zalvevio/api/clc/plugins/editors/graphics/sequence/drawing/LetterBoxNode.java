/*
 * Base for sequence child nodes that fill a light-gray box over a range of sequence positions,
 * spanning the node's full vertical extent.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public abstract class LetterBoxNode extends SequentialChildNode {

	/**
	 * Fixes the node's vertical range to minY..maxY; the other constructor leaves the range to the
	 * superclass.
	 */
	public LetterBoxNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider, final double minY, final double maxY) {
		super(letterPositionProvider, linePositionProvider, minY, maxY);
	}

	public LetterBoxNode(final PositionProvider letterPositionProvider, final PositionProvider linePositionProvider) {
		super(letterPositionProvider, linePositionProvider);
	}

	/**
	 * Fills the area between the given positions in light gray.
	 */
	protected void drawBox(final Graphics2D g2d, final int start, final int end, final double offset) {
		// The x values come from the current position provider at the current scale, minus the
		// scroll offset; fill closes the four-point path implicitly.
		GeneralPath gp = new GeneralPath();
		float startX = (float)(currentPositionProvider.getCoordinate(start, scaleX) - offset);
		float endX = (float)(currentPositionProvider.getCoordinate(end, scaleX) - offset);
		gp.moveTo(startX, (float)getMinY());
		gp.lineTo(startX, (float)getMaxY());
		gp.lineTo(endX, (float)getMaxY());
		gp.lineTo(endX, (float)getMinY());
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.fill(gp);
	}

}
