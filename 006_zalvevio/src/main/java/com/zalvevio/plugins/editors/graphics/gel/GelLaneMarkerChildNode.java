/*
 * Marker-lane variant that keeps the parent's label, tooltips and popup. Each band is drawn as a
 * base-pair number plus a line shifted right by two lane widths, and the band hit area is widened
 * to the right.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gel;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * GelLaneChildNode for markerLanes
 *
 */
class GelLaneMarkerChildNode extends GelLaneChildNode {

	GelLaneMarkerChildNode(GelEditor editor, GelLane lane) {
		super(editor, lane);

	}

	/**
	 * Offset for markerLane bands
	 * @return 
	 */
	private float offset() {
		return (float) (2* editor.getLaneWidth());
	}
	
	@Override
	protected void drawBand(Graphics2D g2d, double position, double mass, double maxy) {
		GeneralPath gp = new GeneralPath();		
		Color col = editor.getBandColor();
		g2d.setColor(col);
	
		float sp = (editor.getSpread() / 100f);
		
		double y = position * sp;
		// Positions are further scaled by log10 of the gel's smallest band length.
		y = y * maxy * Gel.log10(editor.getGel().getMinBandLength() );
		
		//Draw the number of bp, e.g "100"
		g2d.setFont(editor.getTextLayoutModel().getFont());
		// The label is 10^(1/position), rounded; for example, position 0.5 prints 100.
		int p = (int) Math.round(Math.pow(10, (1/position)));
		String str = Integer.toString(p);
		g2d.drawString(str, -editor.getLaneWidth()/4-3, (float)y + 5);
	
		//Draw the line
		gp.moveTo(-editor.getLaneWidth()/4 + offset(), (float)y);
		gp.lineTo(editor.getLaneWidth()/4 + offset(), (float)y);
		int r = col.getRed();
		int g = col.getGreen();
		int b = col.getBlue();
		g2d.setColor(new Color(r, g, b, 75));
		
		g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);
		g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);
		g2d.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);
	}

	@Override
	protected boolean isInside(double x, double y){
		double wid = editor.getLaneWidth()/4;
		// The band area reaches one extra lane width to the right; the label strip keeps the
		// parent's width.
		return (-wid <= x && x <= wid+editor.getLaneWidth() && 0<=y && y<=height) ||  
		(-wid <= x && x <= wid && y > getMinY()-5 && y<=0);		
	}
}
