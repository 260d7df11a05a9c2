/*
 * Draws one gel lane and handles the mouse over it. internalDraw paints the lane name rotated
 * above the lane. It then clips to the lane column and draws each band at a height computed from
 * its migration distance, the editor's spread and the vertical scale. It records that height in
 * height, which isInside reads for hit-testing. The mouse listener calls getBand, which repeats
 * the same arithmetic with a slightly smaller height. It uses the result to build a band tooltip,
 * or lists the lane's enzymes when no band is under the pointer.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelBand;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

class GelLaneChildNode extends ChildDrawingNode{

	protected GelEditor editor;
	private final GelLane lane; 
	/**
	 * Written only by internalDraw; until the first draw it is 0, so the band area in isInside
	 * shrinks to the line y = 0.
	 */
	protected double height;

	GelLaneChildNode(GelEditor editor, final GelLane lane){
		this.editor = editor;								  
		this.lane = lane;

		//Handle user interaction
		this.addMouseInputListener(new MouseInputAdapter(){
			public void mouseEntered(MouseEvent e) {
				editor.highlightObject(GelLaneChildNode.this, lane);
			}

			// The highlight is refreshed on every move, and the tooltip is rebuilt each time from
			// the bands within reach of the pointer.
			public void mouseMoved(MouseEvent e) {
				editor.highlightObject(GelLaneChildNode.this, lane);
				boolean overBand = false;
				// The cast needs the framework to deliver a ClcMouseEvent; any other MouseEvent
				// throws ClassCastException. Double coordinates are used because getBand works in
				// this node's coordinates.
				ClcMouseEvent clcMouseEvent = (ClcMouseEvent) e;				
				List<GelBand> bands = getBand(clcMouseEvent.getDoubleX(), 
						clcMouseEvent.getDoubleY());
				if (bands.size() != 0) {
					overBand = true;
					StringBuffer tip = new StringBuffer();
		
					Iterator<GelBand> iter = bands.iterator();
					while (iter.hasNext()) {
						GelBand band = iter.next();
						// There are three cases. With both cutter names empty and a known length
						// (-1 means none), the tip shows the band name and length. With both empty
						// and no length, it shows the lane name plus the stranded lengths if
						// either is positive. Otherwise it shows cutters, region and length.
						// Cutter names must be non-null for equals to work.
						if (band.getRightCutter().equals("") && band.getLeftCutter().equals("")) {
							if (band.getLengthOfFragment() != -1) {
								tip.append("Fragment (sequence) = " + band.getName());
								tip.append(Platform.getLineSeparator());
								tip.append("Length = " + band.getLengthOfFragment());
							} else {
								tip.append("Fragment (sequence) = " + lane.getName());
								if ((band.getDoubleStranded() > 0) ||(band.getSingleStranded() > 0) ) {
									tip.append(Platform.getLineSeparator());
									tip.append("Length fragment (double stranded) = " 
											+ band.getDoubleStranded());
									tip.append(Platform.getLineSeparator());
									tip.append("Length fragment (single stranded) = " 
											+ band.getSingleStranded());
								} else {
									tip.append(Platform.getLineSeparator());
									tip.append("Length = <not available>");
								}
							}
						} else {
							tip.append("Left cutter = " + band.getLeftCutter());
							tip.append(Platform.getLineSeparator());
							tip.append("Right cutter = " + band.getRightCutter());
							tip.append(Platform.getLineSeparator());
							tip.append("Region = " + band.getRegionOfFragment());
							tip.append(Platform.getLineSeparator());
							tip.append("Length = " + band.getLengthOfFragment());
						}
						// The two separators leave a blank line between band entries.
						tip.append(Platform.getLineSeparator());
						tip.append(Platform.getLineSeparator());
					}
					editor.setToolTip(GelLaneChildNode.this, e.getX(), e.getY() + 20, tip.toString());
				}
				// overBand is true exactly when getBand returned at least one band, so the two
				// tooltip branches exclude each other.
				if (!overBand) {
					StringBuffer tip = new StringBuffer("Enzymes used:");
					tip.append(Platform.getLineSeparator());
					int nr = 0;
					ArrayList<String> list = new ArrayList<String>();
					// Only the first 20 enzymes in array order are collected, and sorting happens
					// afterwards. With 25 enzymes, the first 20 are shown alphabetically and the
					// last 5 are dropped.
					for (int k = 0; k < lane.getEnzymes().length; k++) {
						String cutterName = lane.getEnzymes()[k];
						if (nr < 20) {
							String s = cutterName + Platform.getLineSeparator();
							list.add(s);
							nr++;
						}
					}
					Collections.sort(list);
					Iterator<String> iter = list.iterator();
					while (iter.hasNext()) {
						tip.append(iter.next());
					}
					// nr stops at 20, so the trailer is added whenever the lane has 20 or more
					// enzymes.
					if (nr >= 20) {
						tip.append("And more....." + Platform.getLineSeparator());
					}
					editor.setToolTip(GelLaneChildNode.this, e.getX(), e.getY() + 20, tip.toString());
				}
			}

			public void mouseExited(MouseEvent e) {
				editor.highlightObject(GelLaneChildNode.this, null);
				editor.removeToolTip( GelLaneChildNode.this);
			}

			// Popups are checked on both press and release because Swing platforms differ in which
			// event reports isPopupTrigger.
			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) popup(e);
			}

			public void mousePressed(MouseEvent e) {
				if(e.isPopupTrigger()) popup(e);
			}

			// Consuming the event stops later listeners from handling the same click.
			public void popup(MouseEvent e){
				editor.lanePopup(lane, e);
				e.consume();
			}
		});
	}
	private void setHeigth(double h) {
		this.height = h;
	}

	/**
	 * Draw the gel lane
	 * @param g2d
	 * @param drawOutline
	 * @param drawingLayer
	 * @param minX
	 * @param maxX
	 * @param minY
	 * @param maxY
	 */
	
	protected DrawingResult internalDraw(Graphics2D g2d,
			boolean drawOutline,
			DrawingLayer drawingLayer,
			double minX,
			double maxX,
			double minY,
			double maxY) {
		g2d.setColor(Color.black);
		g2d.setFont(editor.getTextLayoutModel().getFont());	

		// The transform is saved so that the rotation and translation used for the label can be
		// undone before the bands are drawn.
		final AffineTransform t = g2d.getTransform();
		// A quarter turn counter-clockwise makes the label run upward. The translate then moves it
		// 7 units above the origin and centres the text across x = 0, which matches getMinY.
		g2d.rotate(-Math.PI/2);

		GlyphVector gv = getGlyph(g2d);
		Rectangle2D bounds = gv.getLogicalBounds();
		g2d.translate(7,-bounds.getCenterY());

		if(editor.getHighlightedObject() == lane){ //highlight
			HighlightTools.highlight(g2d, bounds);
		}
		g2d.drawGlyphVector(gv, 0, 0);

		g2d.setTransform(t);

		// The clip spans x from -50 to 70 and y from -5 to 100·scaleY - 5; at scale 1 that is -5
		// to 95. It is applied after the label is drawn, so the label above y = -5 is not cut off.
		float y = ((float)getScaleY() * 100);
		GeneralPath gp = new GeneralPath();		
		gp.moveTo(70,-5);
		gp.lineTo(-50,-5);
		gp.lineTo(-50,y -5);
		gp.lineTo(70,y -5);
		gp.closePath();
		g2d.clip(gp);	

		//height = 100 * scale - area above and below the lane
		double ysize = 100 * getScaleY();
		int yTemp = (int) (ysize - getOffsetY() - 5);
		int h = yTemp;
		this.setHeigth(h);
		Iterator<GelBand> i = lane.getBandIterator();
		while(i.hasNext()) {
			GelBand band = i.next();
			double x = band.getMigrationDistance();
			double m = band.getMass();
			// The mass is passed on, but the base drawBand does not use it.
			this.drawBand(g2d,x,m,h);
		}
		
		return DrawingResult.NORMAL;		
	}

	/**
	 * Get the bands at coordinate (x, y)
	 * @param x
	 * @param y
	*/
	private List<GelBand>  getBand(double x, double y) {
		// A band matches when its drawn y lies within 8 units of the pointer after a 2-unit shift.
		// This height is 5 less than internalDraw's, so hits sit slightly above the drawn lines.
		double margin = 8;
		y -= 2;
		double h = (100 * getScaleY()) - getOffsetY() - 10;
		List <GelBand> result = new ArrayList<GelBand>();
		Iterator<GelBand> i = lane.getBandIterator();
		while(i.hasNext()) {
			GelBand band = i.next();
			double position = band.getMigrationDistance(); 
			float sp = (editor.getSpread() / 100f);
			// For example, position 0.5, spread 50 and h 80 give y2 = 0.5·0.5·80 = 20, so pointer
			// y from 14 to 30 (after the shift) matches.
			double y2 = (position * sp) *h; 
			if (((y2 - margin) <= y) && (y <= (y2 + margin))) result.add(band);	
		}
		return result;	
	}

	public double getMinY() {
		// This is the label's top edge: its advance plus the 7-unit gap above the origin, in the
		// flipped y direction. Without a Graphics it measures with the approximate render context.
		return -getGlyph(null).getLogicalBounds().getMaxX() -7;
	}

	private GlyphVector getGlyph(Graphics2D g2d){
		FontRenderContext frc = null;
		if(g2d != null){
			frc = g2d.getFontRenderContext();
		} else {
			frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
		}
		return editor.getTextLayoutModel().getFont().createGlyphVector(frc, lane.getName());
	}

	/**
	 * Called for the draw method
	 * @param g2d graphics object to draw on
	 * @param position
	 * @param mass
	 * @param maxy
	 */
	protected void drawBand(Graphics2D g2d, double position, double mass, double maxy){
		GeneralPath gp = new GeneralPath();
		
		// Alpha 75 of 255 makes each stroke translucent.
		Color col = editor.getBandColor();
		int r = col.getRed();
		int g = col.getGreen();
		int b = col.getBlue();
		g2d.setColor(new Color(r, g, b, 75));

		float sp = (editor.getSpread() / 100f);

		// For example, position 0.5, spread 50 and maxy 85 give y = 0.5·0.5·85 = 21.25.
		double y = position * sp;
		y *= maxy;

		//Draw the line
		gp.moveTo(-editor.getLaneWidth()/4, (float)y);
		gp.lineTo(editor.getLaneWidth()/4, (float)y);
		// The same path is stroked at widths 1, 2 and 3. The translucent colour builds up where
		// the strokes overlap, so the centre of the line is darker than its edges.
		g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);
		g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);
		g2d.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(gp);

	}

	protected boolean isInside(double x, double y){
		double wid = editor.getLaneWidth()/4;
		// There are two hit rectangles, both spanning a quarter lane width either side of x = 0:
		// the band column from y = 0 to height, and the label strip from just above getMinY down
		// to y = 0. A lane width of 40 gives x from -10 to 10.
		return (-wid <= x && x <= wid && 0<=y && y<=height) ||  
		(-wid <= x && x <= wid && y > getMinY()-5 && y<=0);			
	}

}
