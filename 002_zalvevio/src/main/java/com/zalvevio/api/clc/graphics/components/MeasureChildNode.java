package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A drawing node that draws a grid with a line every 100 units and labels
 * the horizontal lines with their y coordinate in red.
 */
public class MeasureChildNode extends ChildDrawingNode {

	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean forPrinting,
			DrawingLayer layer, double left, double right, double top, double bottom) {
		
		GeneralPath path = new GeneralPath();
		// Starting at floor(left/100)*100 keeps the lines on multiples of 100 whatever the visible
		// area: with left 250 the first line is at 200. Negative values work too: with left -50 it
		// starts at -100.
		for(double x=Math.floor(left/100)*100; x<=right; x+=100) {
			path.moveTo((float) x, (float) top);
			path.lineTo((float) x, (float) bottom);
		}
		for(double y=Math.floor(top/100)*100; y<=bottom; y+=100) {
			path.moveTo((float) left, (float) y);
			path.lineTo((float) right, (float) y);
		}
		g.draw(path);
	    g.setColor(Color.RED);
	    for(double y=Math.floor(top/100)*100; y<=bottom; y+=100) {
	    	// Labels sit 10 units right of the left edge and 15 below each line, showing y
	    	// truncated to int.
	    	g.drawString(Integer.toString((int) y), (float) left + 10, (float) y + 15);
	    }
		return DrawingResult.NORMAL;
	}
}
