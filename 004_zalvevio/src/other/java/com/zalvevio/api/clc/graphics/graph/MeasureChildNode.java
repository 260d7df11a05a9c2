/*
 * Draws grid lines every 100 units over the requested region, starting from multiples of 100 (x
 * 250 starts at 200), and labels each horizontal line with its y value.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class MeasureChildNode extends ChildDrawingNode {

	@Override
	protected DrawingResult internalDraw(Graphics2D g2, boolean isPartial,
			DrawingLayer layer, double x, double xs, double y, double ys) {

		GeneralPath gp = new GeneralPath();
		double x0 = 100 * Math.floor(x / 100);
		for (double x2 = x0; x2 <= xs; x2 += 100) {
			gp.moveTo((float) x2, (float) y);
			gp.lineTo((float) x2, (float) ys);
		}

		double y0 = 100 * Math.floor(y / 100);
		for (double y2 = y0; y2 <= ys; y2 += 100) {
			gp.moveTo((float) x, (float) y2);
			gp.lineTo((float) xs, (float) y2);
		}

		g2.draw(gp);

		// Only the labels are red, placed 10 right of the region's left edge and 15 below their
		// line; the grid keeps g2's current color.
		g2.setColor(Color.RED);
		for (double y2 = y0; y2 <= ys; y2 += 100) {
			g2.drawString(Integer.toString((int) y2), (float) x + 10,
					(float) y2 + 15);
		}
		return DrawingResult.NORMAL;
	}

}
