/*
 * Builds one area graph from successive drawTo points, starting each run at y = 0 so it can later
 * be closed back to that baseline, and ending a run wherever y is NaN. finalize then closes every
 * run and fills and outlines it inside a clip limited to 0..graphHeight, then restores the clip.
 * Because finalize adds segments to the stored paths, it is meant to be called once, after the
 * last drawTo.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple class for creating line graph
 * One instance is used for a single line graph
 */
public class LineGraphRenderer {
	public final static Stroke GRAPH_STROKE_DEFAULT = new BasicStroke(
		0.5f, BasicStroke.CAP_ROUND,
		BasicStroke.JOIN_ROUND);
	private final Graphics2D g2d;
	private final GraphTypeEnum type;
	private final List<GeneralPath> completedPaths = new ArrayList<GeneralPath>();
	private GeneralPath curPath = new GeneralPath();
	private boolean pathStarted = false;
	private final double graphHeight;

	public LineGraphRenderer(Graphics2D g2d, GraphTypeEnum type, double graphHeight) {
		this.g2d = g2d;
		this.type = type;
		this.graphHeight = graphHeight;
	}

	public void drawTo(float x, float y) {
		// A NaN y ends the current run, and further NaNs in a row do nothing more.
		if (Double.isNaN(y)) {
			if (pathStarted) {
				completedPaths.add(curPath);
				curPath = new GeneralPath();
				pathStarted = false;
			}
		} else {
			if (!pathStarted) {
				curPath.moveTo(x, 0);
				pathStarted = true;
			}
			// For points (0,5) then (2,3), CONTINUOUS traces 0,0 then 0,5 then 2,3, while STEP
			// first holds the previous y: 0,0 then 0,5 then 2,5 then 2,3.
			switch (type) {
				case CONTINUOUS:
					curPath.lineTo(x, y);
					break;
				case STEP:
					curPath.lineTo(x, (float) curPath.getCurrentPoint().getY());
					curPath.lineTo(x, y);
					break;
			}
		}
	}

	/**
	 * Needs a started run, because after construction or a NaN the path has no current point.
	 */
	public float getLastY() {
		return (float) curPath.getCurrentPoint().getY();
	}

	public void finalize(Color outlineColor, Color fillColor, boolean whiteFillNeeded,
			boolean highlighted) {
		final Shape oldClip = g2d.getClip();
		final Rectangle2D bounds = oldClip.getBounds2D();
		// Requires a clip already set on g2d and keeps that clip's horizontal bounds.
		bounds.setFrame(bounds.getMinX(), 0, bounds.getWidth(), graphHeight);

		g2d.clip(bounds);

		if (pathStarted) {
			completedPaths.add(curPath);
		}

		for (GeneralPath curPath : completedPaths) {
			final Color oldColor = g2d.getColor();

			curPath.lineTo((float) curPath.getCurrentPoint().getX(), 0);
			curPath.closePath();

			if (fillColor != null) {
				// A translucent fill is laid over opaque white so that content underneath does not
				// show through it.
				if (whiteFillNeeded && fillColor.getAlpha() < 255) {
					g2d.setColor(Color.white);
					g2d.fill(curPath);
				}
				g2d.setColor(fillColor);
				g2d.fill(curPath);
			}
			if (outlineColor != null) {
				g2d.setColor(outlineColor);
				g2d.draw(curPath);
			}
			if (highlighted) {
				HighlightTools.highlight(g2d, curPath);
			}
			g2d.setColor(oldColor);
		}
		g2d.setClip(oldClip);
	}

	public enum GraphTypeEnum {
		CONTINUOUS, STEP
	}
}
