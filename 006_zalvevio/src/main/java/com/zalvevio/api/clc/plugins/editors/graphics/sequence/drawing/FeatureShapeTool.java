package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class for drawing feature shapes for sequence graphics.
 */

public final class FeatureShapeTool {
	
	/**
	 * Instances keep state between calls: the render settings and flags come from the setters, and
	 * every isInside or drawFeature call rebuilds the shape lists. setRenderSettings must be
	 * called first, because both paths read renderSettings without a null check.
	 */
	static final Stroke BASIC_STROKE_1 = SelectionTools.SELECTION_STROKE;
	/**
	 * One-pixel butt stroke with a miter limit of 2. It is used for the connecting lines between
	 * intervals.
	 */
	static final Stroke BASIC_STROKE_2 = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2);
	
	private final DrawingContext drawingContext;
	
	private final FeatureBoxTool featureBoxTool;
	
	// the actual lists with drawing information
	private final List<Shape> fillList = new ArrayList<Shape>();
	private final List<Shape> clipList = new ArrayList<Shape>();
	private final List<Paint> fillColorList = new ArrayList<Paint>();
	private final List<Shape> drawList = new ArrayList<Shape>();
	private final List<Color> drawColorList = new ArrayList<Color>();
	private final List<Stroke> drawStrokeList = new ArrayList<Stroke>();
	
	// render settings
	private boolean simple;
	private boolean isPale;
	private boolean drawMinus;
	private FeatureRenderSettings renderSettings;
	
	// feature name information
	private String name;
	private float nameX;
	private float nameY;
	private Color nameColor;
	private boolean keptOnFeatureShape;
	
	// various
	private FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
	private Line2D boundsLine = new Line2D.Double();

	/**
	 * Constructor
	 * @param drawingContext
	 * @param featureBoxTool
	 */
	
	public FeatureShapeTool(DrawingContext drawingContext, FeatureBoxTool featureBoxTool){
		this.drawingContext = drawingContext;
		this.featureBoxTool = featureBoxTool;
	} // FeatureShapeTool
	
	///////////////////////////////////////////////////////////
	// general methods
	
	/** Computes the y offset for the feature shape on the screen. */
	
    public static double getOffsetY(FeatureRenderSettings renderSettings, FeatureInfo fi, boolean drawMinus){
    	int rank = fi.rank;
    	return getOffsetY(renderSettings, rank, drawMinus);
    } // getOffsetY
    
    /** Computes the y offset for the feature shape on the screen from the rank. */
        
   private static double getOffsetY(FeatureRenderSettings renderSettings, int rank, boolean drawMinus){
       double offset = 0;
       if(renderSettings.spread == null){
           offset = renderSettings.fixedSpread * rank;
       } else {
           // Example: spread offset 3, halfWidth 6, rank 2 gives 3 * 6 / 6 * 2 = 6. Rank 0 always
           // gives 0.
           offset = renderSettings.spread.getOffset() * renderSettings.halfWidth / 6 * rank;
       }
       
       // When not drawing the minus side, the offset is negated, so higher ranks stack upward.
       if(!drawMinus){
           offset = -offset;
       }
       
       return offset;
    } // getOffsetY

   /**
    * Checks whether a feature is inside (x,y) on the screen.
    */
   
   public boolean isInside(FeatureInfo fi, double offset, double x, double y, float startPos, float endPos){
	   int rank = fi.rank;
	   Region region = fi.region;
	   Color color = fi.color;
	   String featureName = fi.feature != null ? fi.feature.getName() : null;
	   return isInside(offset, x, y, startPos, endPos, rank, region, color, featureName);
   } // isInside
   
   public boolean isInside(double offset, double x, double y, float startPos, float endPos, int rank, Region region, Color color, String featureName){
	   // A zero-size region gets a 14-pixel-wide hit box, so it can still be hit. Other regions
	   // get 2 pixels. Both are 2 pixels tall and centred on (x, y).
	   final int isInsideExtraXPixels = region.getSize()==0 ? 14 : 2;
	   // This overwrites the lists and name state left by the last drawFeature call. It uses the
	   // approximate render context and no selection lines.
	   setLists(startPos, endPos, frc, offset, null, region, color, featureName);
	   // The point is moved into the row's frame instead of translating every shape.
	   y -= getOffsetY(renderSettings, rank, drawMinus);
    	for (Shape shape : fillList){
    		if (shape.intersects(x-isInsideExtraXPixels/2, y-1, isInsideExtraXPixels, 2)){
    			return true;
    		} // if
    	} // for
    	
    	return false;
	} // isInside

   /**
    * Draws a feature.
    * @param g2d
    * @param offset
    * @param fi
    * @param startPos
    * @param endPos
    * @param highLight
    * @param selectionLines
    */
   
	public void drawFeature(Graphics2D g2d, double offset,
			FeatureInfo fi, float startPos, float endPos, boolean highLight, List<Double> selectionLines ) {
		int rank = fi.rank;
		Region region = fi.region;
		Color color = fi.color;
		String featureName = fi.feature != null ? fi.feature.getName() : null;
		drawFeature(g2d, offset, startPos, endPos, highLight, selectionLines, rank, region, color, featureName);
	} // drawFeature
	
	public void drawFeature( Graphics2D g2d, double offset,
			float startPos, float endPos, boolean highLight,
			List<Double> selectionLines, int rank, Region region, Color color, String featureName) {
		// The lists are built before the early return, so selection lines still reach the box tool
		// when nothing is painted.
		setLists(startPos, endPos, g2d.getFontRenderContext(), offset, selectionLines, region, color, featureName);
		
		// if it is intended for selection and rendering, just return
		if (renderSettings.selectionLinesOverlayNode != null){
			return;
		} // if
		
		// translate the graphics to the current offset
		
		AffineTransform t = g2d.getTransform();
		// The rank translation is undone by restoring t at the end. Any new early return must
		// restore it too.
		g2d.translate(0, getOffsetY(renderSettings, rank, drawMinus));
		
		// Three passes of 20% blue at widths 4, 3 and 2 stack toward the centre. The inner pixels
		// reach about 1 - 0.8^3 ≈ 49% opacity.
		if (highLight){
			GeneralPath gp = new GeneralPath();
			for (Shape shape : drawList){
				gp.append(shape, false);
			}
			g2d.setColor(new Color(0f,0f,1f,0.2f));
			g2d.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.draw(gp);
			g2d.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.draw(gp);
			g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.draw(gp);
		}
		
		// render the shapes
		
		for (int i = 0; i < fillList.size(); i++){
			g2d.setPaint(fillColorList.get( i ));
			Shape shape = fillList.get(i);
			// render shape as a line if too small
				
			Rectangle2D shapeBounds = shape.getBounds2D();
			// Shapes one pixel wide or narrower are painted as a vertical line as wide as the
			// shape. When frames are drawn, the frame loop covers them instead.
			if (1 < shapeBounds.getWidth()) {
				// If a clip is available, apply it while rendering and revert to the previous clip afterwards.
				Shape oldClip = g2d.getClip();
				// clipList is index-aligned with fillList. The clip intersects the current clip
				// and is reset after the fill.
				Shape clip = clipList.get(i);
				if (clip != null) {
					g2d.clip(clip);
				} // if
				
				g2d.fill(fillList.get(i));

				g2d.setClip(oldClip);
			} else if (!renderSettings.drawFrame){
				double lineWidth = shapeBounds.getWidth();
				g2d.setStroke(new BasicStroke((float)lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
				boundsLine.setLine(shapeBounds.getCenterX(), shapeBounds.getMaxY(), shapeBounds.getCenterX(), shapeBounds.getMinY());
				g2d.draw(boundsLine);
			} // if..elseif
			
		} // for
		if (renderSettings.drawFrame){
			// draw frame
			for ( int i = 0; i < drawList.size(); i++ ){
				g2d.setPaint( drawColorList.get( i ) );
				g2d.setStroke( drawStrokeList.get( i ) );
				Shape shape = drawList.get(i);
				Rectangle2D shapeBounds = shape.getBounds2D();
				// The line substitute is used only when sub-pixel rendering is allowed. It extends
				// half a pixel past the top and bottom.
				if (!renderSettings.allowSubPixelRendering || 1 < shapeBounds.getWidth()) {
					g2d.draw(shape);
				} else {
					// render as a line of the shape's width
					g2d.setStroke(new BasicStroke((float)shapeBounds.getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
					boundsLine.setLine(shapeBounds.getCenterX(), shapeBounds.getMaxY()+0.5, shapeBounds.getCenterX(), shapeBounds.getMinY()-0.5);
					g2d.draw(boundsLine);
				}
			} // for
		} // if
		
		// draw name if appropriate
		if (name != null){
			GlyphVector glyphVector = renderSettings.font.createGlyphVector(g2d.getFontRenderContext(), name);
			// The white backing and highlight apply only when the name lies outside the shape:
			// OVER mode, or BEFORE mode when it was not clamped onto the shape.
			if (highLight && (renderSettings.nameMode == FeatureNameMode.OVER || (renderSettings.nameMode == FeatureNameMode.BEFORE && !keptOnFeatureShape))){
				Rectangle2D bounds = glyphVector.getLogicalBounds();
				AffineTransform tx = g2d.getTransform();
				// Logical bounds are relative to the glyph origin, so the backing rectangle is
				// drawn at the name position.
				g2d.translate(nameX, nameY);
				g2d.setColor(Color.WHITE);
				g2d.fill( bounds );
				
				HighlightTools.highlight(g2d, bounds);
				
				g2d.setTransform(tx);
			}
			g2d.setColor(nameColor);
			g2d.drawGlyphVector(glyphVector, nameX, nameY);
		} //if
		
		// we are finished with the offset
		
		g2d.setTransform(t);
   
	} // drawFeature
	
	private Color getOutlineColor(Color fillColor){
		return ColorTools.getOutlineColor(fillColor);
	}
	
	/**
	 * Builds the parallel lists that fill and outline each interval box, plus connectors, an
	 * optional flag, and the name position. fillList, clipList and fillColorList always grow
	 * together.
	 */
	private void setLists( float startPos, float endPos, FontRenderContext frc, double offset, List<Double> selectionLines, Region region, Color color, String featureName ) {
		fillList.clear();
		clipList.clear();
		fillColorList.clear();
		drawList.clear();
		drawColorList.clear();
		drawStrokeList.clear();
		
		name = null;

		final float start = (float)featureBoxTool.getStartCoordinate(region);
		final float end = (float)featureBoxTool.getEndCoordinate(region);
		final float mid = (start + end) / 2;

		// Create paint
		Paint paint1 = null;
		Paint paint2 = null;
		// The gradient runs from lighter at start to the base colour at mid, then to darker at
		// end. paint2 is non-null only here.
		if (!simple && renderSettings.gradient){
			paint1 = new GradientPaint(start, 0, 
					getColor(ColorTools.getLighter(color)), mid, 0, getColor(color));
			paint2 = new GradientPaint(mid, 0, getColor(color),
					end, 0,
					getColor(ColorTools.getDarker(color)));
		} else {
			paint1 = getColor(color);
		} // if..else

		float firstX = (float)0, lastX = (float)0;
		
		Interval previousInterval = null;
		boolean first = true;
		
		Stroke stroke1 = BASIC_STROKE_1;
		Stroke stroke2 = BASIC_STROKE_2;

		// if feature has many intervals, reduce it temporarily
		// for the connecting lines it is enough to draw the first and the last, since the line would have collapsed anyway
        
        if (1 < region.numIntervals() && end - start < 2 * region.numIntervals()) {
            // Many intervals in little space collapse into one box from first to last position.
            // Example: 10 intervals over 15 pixels (15 < 20) draw as one box.
            region = new Region(region.getFirstPos(), region.getLastPos(), region.getStrand());
        } // if
        
		// Add the feature boxes
		
		Iterator<Interval> i = region.getIntervalIterator();
		while( i.hasNext() ){
			Interval interval = i.next();
			
			// The box tool getters used below (start/end X, extra shape) are read after this call
			// for the current interval, so they must stay after it.
			Shape shape = featureBoxTool.getFeatureBox(interval, region.getStrand(), first, !i.hasNext(), selectionLines);
			
			if (paint2 == null){
				fillColorList.add(paint1);
				fillList.add(shape);
				clipList.add(null);
			} else if (offset - 10000 < mid && mid < offset + 10000){
				fillColorList.add(paint1);
				fillList.add(shape);
				clipList.add(new Rectangle2D.Double(mid - 100000, -100, 100000, 200));
				fillColorList.add(paint2);
				fillList.add(shape);
				clipList.add(new Rectangle2D.Double(mid, -100, 100000, 200));
			} else if (mid < offset){ 
				fillColorList.add(paint2);
				fillList.add(shape);
				clipList.add(null);
			} else {
				fillColorList.add(paint1);
				fillList.add(shape);
				clipList.add(null);
			}
			
			// Configure outline
			
			if (renderSettings.isSelection){
				drawColorList.add(SelectionTools.getSelectionFrameColor(drawingContext));
			} else {
				Color outlineColor = getOutlineColor(color);
				drawColorList.add(outlineColor);
			} // if..else
			drawStrokeList.add(stroke1);
			drawList.add(shape);
			
			shape = featureBoxTool.getExtraShape();
			if (shape != null){
				// add the same paint as the last rectangle
				drawColorList.add(drawColorList.get(drawColorList.size()-1));
				drawStrokeList.add(stroke1);
				drawList.add(shape);
			} // if
			
			if (!first){
                // add the same paint as the last rectangle
                drawColorList.add(drawColorList.get(drawColorList.size() - 1));
                drawStrokeList.add(stroke2);
				if (renderSettings.connect){
					// Check whether the drawn feature is discontinuous and on another row
					if (lastX > featureBoxTool.getEndX() && previousInterval != null && !interval.isIntersecting(previousInterval)){
						// the feature is discontinuous and on another row
						// add the same paint as the last rectangle
						drawColorList.add(drawColorList.get(drawColorList.size()-1));
						drawStrokeList.add(stroke2);
						// The previous box ended to the right of this one and they do not overlap,
						// so the feature wrapped to another row. Two connectors are drawn: one to
						// the end of the previous row, and one from the start of this row.
						drawList.add(drawConnect(lastX, featureBoxTool.getLastCoordinate(), drawMinus));
						drawList.add(drawConnect(featureBoxTool.getStartPosition(), featureBoxTool.getStartX(), drawMinus));
					} else {
						drawList.add(drawConnect(lastX, featureBoxTool.getStartX(), drawMinus));
					}// if..else
				} // if 
			} else {
				// firstX is set only by the first interval. lastX ends as the end of the last box.
				firstX = featureBoxTool.getStartX();
			} // if..else
			lastX = featureBoxTool.getEndX();
			first = false;
			
			previousInterval = interval;
		} // while
		
		// should we add a feature name?
		
		boolean showName = renderSettings.nameMode != FeatureNameMode.NONE && renderSettings.nameMode != FeatureNameMode.STACKED;
		boolean reverse = region.getStrand() == Region.STRAND_MINUS;
		if (showName){
			name = StringTools.truncate(featureName, 35);
			
			// first set y
			GlyphVector gv = renderSettings.font.createGlyphVector(frc, "X");
			// OVER places text past halfWidth, above the shape or below it when drawing the minus
			// side. Other modes centre the text on the shape's centre line.
			float y = 0;
			if (renderSettings.nameMode == FeatureNameMode.OVER){ 
				if (drawMinus){
					y = (float)-gv.getLogicalBounds().getMinY() + renderSettings.halfWidth;
				} else { 
					y = (float)-gv.getLogicalBounds().getMaxY() - renderSettings.halfWidth;
				}
			} else {
                y = -(float) gv.getLogicalBounds().getCenterY();
			}
			
			// then set x
			gv = renderSettings.font.createGlyphVector(frc, name);
			float width = (float)gv.getLogicalBounds().getWidth();

			
			boolean toLeft = false;
			if (renderSettings.nameMode == FeatureNameMode.BEFORE){ 
				toLeft = true;
			} // if
			// The minus strand mirrors placement. BEFORE starts right of lastX; other modes end at
			// lastX. On the plus strand, BEFORE ends before firstX and other modes start after it.
			toLeft ^= reverse;
			final float d = 1;
			float x;
			if (toLeft){
				x = -width - d;
			} else {
				x = d;
			} // if..else

			if (reverse){
				x += lastX;
			} else {
				x += firstX;
			} // if..else

			// keep the feature name within the visible range, i.e. on the feature shape
			
			keptOnFeatureShape = false;

			if (x + width + d > endPos){
				x = endPos - width - d;
				keptOnFeatureShape = true;
			} // if
			// This clamp runs last, so a name wider than the visible range stays aligned to
			// startPos.
			if (x - d < startPos){
				x = startPos + d;
				keptOnFeatureShape = true;
			} // if
			
			/* FLAG CODE */
			
			if (renderSettings.nameMode == FeatureNameMode.FLAG){
				// The flag box spans y -15 to -30 beside the name, and a curve joins its lower
				// corner to the feature edge at x1. All of it is mirrored when drawing the minus
				// side.
				float x1 = Math.max(firstX, startPos);
				float x2 = x - d;
				float x3 = x + width + d;
				
				// in case of reverse, switch positions
				if (reverse){
					x1 = Math.min(lastX, endPos);
					float tmp = x2;
					x2 = x3;
					x3 = tmp;
				} // if
				
				// the flag height parameters
				float y1 = -renderSettings.halfWidth;
				float y2 = -15;
				float y3 = -30;
				if (drawMinus){
					// turn the parameters around
					y1 = -y1;
					y2 = -y2;
					y3 = -y3;
				} // if
				
				GeneralPath gp = new GeneralPath();
				gp.moveTo(x2, y2);
				gp.lineTo(x3, y2);
				gp.lineTo(x3, y3);
				gp.lineTo(x2, y3);
				gp.lineTo(x2, y2);
				fillColorList.add(getPaleColor(color));
				// The fill gets a copy of the closed box, because the same path is then extended
				// with the curve for the outline.
				fillList.add((Shape)gp.clone());
				clipList.add(null);
				gp.curveTo(x2, y1, x1, y2, x1, y1);
				drawList.add(gp);
				// The flag outline takes the first box's outline colour.
				drawColorList.add(drawColorList.get(0));
				drawStrokeList.add(stroke1);
				// adjust name y
				y += (y2+y3)/2;
			}
			
			/* END FLAG CODE */
			
			nameX = x;
			nameY = y;
			
			if (renderSettings.nameMode == FeatureNameMode.OVER || renderSettings.nameMode == FeatureNameMode.FLAG){
				// Names in OVER and FLAG modes sit off the feature, so they are black. Other modes
				// use the first box's outline colour.
				nameColor = Color.BLACK;
			} else {
				nameColor = drawColorList.get(0);
			} // if..else
		} // if 
		
	} // setLists
	
	///////////////////////////////////////////////////////////
	// special methods
	 
	private Shape drawConnect(float startPos, float endPos, boolean drawMinus){
		// A chevron from startPos to endPos peaks at the midpoint, topDist beyond the box edge. It
		// bends upward unless drawing the minus side.
		GeneralPath gp = new GeneralPath();
		if (drawMinus){
			gp.moveTo(startPos, renderSettings.halfWidth);
			gp.lineTo((startPos + endPos)/2, renderSettings.halfWidth + renderSettings.topDist);
			gp.lineTo(endPos, renderSettings.halfWidth);
		} else {
			gp.moveTo(startPos, -renderSettings.halfWidth);
			gp.lineTo((startPos + endPos)/2, -renderSettings.halfWidth - renderSettings.topDist);
			gp.lineTo(endPos, -renderSettings.halfWidth);
		}// if..else
		return gp;
	} // drawConnect
	
	public void setDrawMinus(boolean drawMinus) {
        this.drawMinus = drawMinus;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public void setPale(boolean isPale) {
        this.isPale = isPale;
    }

    /**
     * Sets the render settings for the feature.
     * @param renderSettings
     */
    
    public void setRenderSettings(FeatureRenderSettings renderSettings){
    	this.renderSettings = renderSettings;
    } // setRenderSettings
    
	///////////////////////////////////////////////////////////
	// HELPER METHODS
    
    private Color getColor(Color color){
        // Transparency below 1 replaces the colour's own alpha instead of combining with it.
        if (renderSettings.transparency < 1.0) {
            float[] rgb = color.getRGBColorComponents(null);
            color = new Color(rgb[0], rgb[1], rgb[2], renderSettings.transparency);
        }
        if (isPale){
            return getPaleColor(color); 
        } else {
            return color;
        }	
    } // getColor
    
    private Color getPaleColor(Color color){
    	float[] rgba = color.getRGBComponents(null);
    	// Each channel maps to 0.7 + 0.3c, and alpha is kept. Example: pure red becomes (1.0, 0.7,
    	// 0.7).
    	return new Color(0.7f + 0.3f * rgba[0], 0.7f + 0.3f * rgba[1], 0.7f + 0.3f * rgba[2], rgba[3]);
    } // getPaleColor

    
} // class
