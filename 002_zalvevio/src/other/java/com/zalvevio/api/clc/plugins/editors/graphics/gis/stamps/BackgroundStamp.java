/*
 * Paints filled and outlined rectangles behind a SequentialChildNode's content: over a data
 * interval whose x comes from the node's current position provider, over a child's row, or in the
 * strip left of x = 0. Each public method works out rectangle corners and hands them to stamp,
 * except the metadata highlight, which clips and calls HighlightTools itself. One Rectangle2D is
 * reused on every call, so an instance suits a single painting thread. The stroke and colour set
 * on g are not restored.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class BackgroundStamp {
	private static final Stroke BACK_STROKE = new BasicStroke(1f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND);
	
	private final Rectangle2D box = new Rectangle2D.Double();
	
	public void stampDataArea(Graphics2D g, SequentialChildNode creator,
			int ivStart, int ivEnd, double animOffset, Color stroke, Color fill) {
		// Nothing is painted when both colours are null.
		if (stroke == null && fill == null) return;
		
		// The vertical extent is the creator's full height, and x comes from the interval ends at
		// the current scale, shifted left by animOffset.
		final double startY = creator.getMinY();
		final double endY = creator.getMaxY();
		stamp(g, 
			creator.getCurrentPositionProvider().getCoordinate(ivStart, creator.getScaleX())-animOffset,
			startY,
			creator.getCurrentPositionProvider().getCoordinate(ivEnd, creator.getScaleX())-animOffset,
			endY, stroke, fill);
	}
	
	public void stampMetadataAreaOfChild(Graphics2D g, SequentialChildNode creator,
			SequentialChildNode child, 
			Color stroke, Color secondary, Color fill) {
		if (stroke == null && fill == null && secondary == null) return;
		
		// A child's rows in creator coordinates are its offset plus its own min and max y, padded
		// by 2 on each side.
		final double startY = child.getOffsetY() + child.getMinY() - 2;
		final double endY = child.getOffsetY() + child.getMaxY() + 2;
		
		final double startX = creator.getMinX() - 2;
		final double endX = 0;
		// The secondary colour is passed as the fill, and the box runs from 2 left of the
		// creator's minX to x = 0.
		stamp(g, startX, startY, endX, endY, stroke, secondary);
	}
	public void stampFullAreaOfChild(Graphics2D g, SequentialChildNode creator,
			SequentialChildNode child, int ivStart, int ivEnd, double animOffset, 
			Color stroke, Color fill, boolean all) {
		if (stroke == null && fill == null && !all) return;
		
		final double startY = child.getOffsetY() + child.getMinY() - 2;
		final double endY = child.getOffsetY() + child.getMaxY() + 2;
		final double startX = creator.getMinX() - 2;
		// The box extends 7 past the interval end's coordinate.
		final double endX = creator.getCurrentPositionProvider().getCoordinate(ivEnd, creator.getScaleX())
			-animOffset + 7;
		stamp(g, startX, startY, endX, endY, stroke, fill);
	}
	
	
	public void highlightMetadataAreaOfChild(Graphics2D g, SequentialChildNode creator,
			SequentialChildNode child) {
		final double startY = child.getOffsetY() + child.getMinY() - 2;
		final double endY = child.getOffsetY() + child.getMaxY() + 2;
		
		final double startX = creator.getMinX() - 2;
		// The box stops half a unit short of 0, the clip keeps the highlight inside it, and the
		// previous clip is put back afterwards.
		final double endX = -0.5;
		
		final Shape oldClip = g.getClip();
		box.setRect(startX, startY, endX-startX, endY-startY);
		g.clip(box);
		HighlightTools.highlight(g, box, 1F);
		g.setClip(oldClip);
	}
	
	public void highlightChildTop(Graphics2D g, SequentialChildNode creator,
			SequentialChildNode child, int ivStart, int ivEnd, double animOffset, Color color, double height) {
		final double startY = child.getOffsetY() + child.getMinY() - height; // height above start
		final double endY = child.getOffsetY() + child.getMinY();
		// This is a band of the given height just above the child, from the creator's minX to the
		// interval end, with the same colour for fill and outline.
		stamp(g, 
			creator.getMinX(),
			startY,
			creator.getCurrentPositionProvider().getCoordinate(ivEnd, creator.getScaleX())-animOffset,
			endY, color, color);
	}
	public void highlightChildBottom(Graphics2D g, SequentialChildNode creator,
			SequentialChildNode child, int ivStart, int ivEnd, double animOffset, Color color, double height) {
		final double startY = child.getOffsetY() + child.getMaxY();
		final double endY = child.getOffsetY() + child.getMaxY() + height;
		stamp(g, 
			creator.getMinX(),
			startY,
			creator.getCurrentPositionProvider().getCoordinate(ivEnd, creator.getScaleX())-animOffset,
			endY, color, color);
	}
	
	private void stamp(Graphics2D g, double startX, double startY, double endX, double endY,
			Color stroke, Color fill) 
	{
		g.setStroke(BACK_STROKE);
		
		// The fill goes first, then the outline on a box grown by 0.5 on each side: for a box at
		// (10, 20) sized 30 x 40, the outline box is at (9.5, 19.5) sized 31 x 41.
		box.setRect(startX, startY, endX-startX, endY-startY);
		if (fill != null) {
			g.setColor(fill);
			g.fill(box);
		}
		if (stroke != null) {
			g.setColor(stroke);
			box.setRect(startX-0.5, startY-0.5, endX-startX+1, endY-startY+1);
			g.draw(box);
		}
	}

}
