package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle rotated about its lower-left corner, stored as a closed four-edge path, whose
 * inherited Rectangle2D fields hold the path's axis-aligned bounding box. getRotatedRectangle
 * builds the path with rotateX and rotateY. intersects converts plain rectangles to angle 0, then
 * tests every edge of one path against every edge of the other with LineSegment.
 */
public class RotatedRectangle extends Rectangle2D.Float {
	private static final long serialVersionUID = 1L;
	private GeneralPath p;

	private RotatedRectangle(double llX, double llY, double w, double h, double angle, GeneralPath bounds) {
		// The bounds come from the path, so getX, getWidth and similar describe the enclosing box
		// rather than w and h.
		super((float)bounds.getBounds2D().getMinX(), (float)bounds.getBounds2D().getMinY(), (float)bounds.getBounds2D().getWidth(), (float)bounds.getBounds2D().getHeight());
		this.p = bounds;
	}
	
	@Override
	public boolean intersects(Rectangle2D r) {
		if (r instanceof RotatedRectangle) {
			return intersects((RotatedRectangle) r);
		}
		return intersects(getRotatedRectangle(r.getMinX(), r.getMinY(), r.getWidth(),  r.getHeight(), 0.0));
		
	}
	
	public boolean intersects(RotatedRectangle r) {
		GeneralPath g = r.p;
		float[] pCoords =  new float[6], gCoords=new float[6];
		float pCurX=0, pCurY=0, pToX=0, pToY=0, gCurX=0, gCurY=0, gToX=0, gToY=0;
		
		for (PathIterator pi=p.getPathIterator(null); !pi.isDone(); ) {
			int pType = pi.currentSegment(pCoords);
			pi.next();
			// A MOVETO only records the start point; no edge is tested for it.
			if (pType == PathIterator.SEG_MOVETO) {
				pCurX = pCoords[0]; pCurY = pCoords[1];
				continue;
			}
			if (pType == PathIterator.SEG_LINETO) {
				pToX = pCoords[0]; pToY=pCoords[1];
			}
			//test this segment against every segment of g
			for (PathIterator gi=g.getPathIterator(null); !gi.isDone(); ) {
				int gType = gi.currentSegment(gCoords);
				gi.next();
				if (gType == PathIterator.SEG_MOVETO) {
					gCurX = gCoords[0]; gCurY = gCoords[1];
					continue;
				}
				if (gType == PathIterator.SEG_LINETO) {
					gToX = gCoords[0]; gToY = gCoords[1];
				}
				//now check segment
				LineSegment pS = new LineSegment(pCurX, pCurY, pToX, pToY);
				LineSegment gS = new LineSegment(gCurX, gCurY, gToX, gToY);
				if (pS.intersects(gS)) {
					return true;
				}
				// The end of this segment becomes the start of the next, so consecutive LINETOs
				// chain into edges.
				gCurX = gCoords[0];  gCurY = gCoords[1];
			}
			pCurX = pCoords[0]; pCurY = pCoords[1];
		}
		return false;
	}	
	
	
	/**
	 * Counterclockwise rotation by angle in radians; e.g. angle π/2 turns (0,h) into (−h,0).
	 */
	private static double rotateX(double x, double y, double angle) {
		return ( x * Math.cos(angle) - y * Math.sin(angle));		
		
	}
	
	private static double rotateY(double x, double y, double angle) {
		return (x * Math.sin(angle) + y * Math.cos(angle));
	}
	
	public static RotatedRectangle getRotatedRectangle(double llX, double llY, double w, double h, double angle) {		
		GeneralPath p = new GeneralPath();
		double atX = llX, atY = llY;
		p.moveTo(llX, llY);
		// With angle 0 the corners run (llX,llY), (llX,llY+h), (llX+w,llY+h), (llX+w,llY) and back
		// to the start.
		double dX = rotateX(0, h, angle);
		double dY = rotateY(0, h, angle);
		p.lineTo(atX=llX + dX, atY = llY + dY);

		//move along width
		dX = rotateX(w, 0, angle);
		dY = rotateY(w, 0, angle);
		p.lineTo(atX += dX, atY+=dY);
		
		//back along height
		dX = rotateX(0, -h, angle);
		dY = rotateY(0, -h, angle);
		p.lineTo(atX += dX, atY+=dY);

		//back to start
		p.lineTo(llX, llY);
		
		return new RotatedRectangle(llX, llY, w, h, angle, p);
	}
	
}
