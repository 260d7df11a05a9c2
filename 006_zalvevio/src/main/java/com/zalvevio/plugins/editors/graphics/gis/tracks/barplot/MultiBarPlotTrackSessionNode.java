/*
 * Draws a multi-bar track onto the g2d canvas inherited from the positional base node: a
 * background, a scale, and stacked bars. Each bar grows upward from y = 0 toward negative y, so
 * setMaxBarHeight must size the canvas by moving its minimum y. Each nonzero height becomes one
 * segment in the matching color, and each segment starts where the previous one ended. The
 * reusable box and line shapes are overwritten on every call.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.BackgroundStamp;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public final class MultiBarPlotTrackSessionNode
		extends AbstractPositionalTrackSessionNode<MultiBarPlotTrackSessionRenderer>
		implements MultiBarPlotTrackSessionRenderer
{
	private final Rectangle2D box = new Rectangle2D.Double();
	private final Line2D line = new Line2D.Double();
	private final ScaleStamp scaleStamp = new ScaleStamp();
	private final BackgroundStamp backgroundStamp = new BackgroundStamp();

	public MultiBarPlotTrackSessionNode( MultiBarPlotTrackSessionRendererPresentationModel model, RendererConfiguration config ) {
		super(model, config);
	}
	
	
						
	@Override
	public boolean hasScales() {
		return true;
	}
	
	/**
	 * The stacks reach y = -maxBarHeight, so the minimum y is set one unit beyond that; for
	 * example, a height of 40 gives a minimum y of -41.
	 */
	public void setMaxBarHeight( double maxBarHeight ) {
		setMinY( -maxBarHeight - 1.0 );
	}


	public void drawBackground( Color foreground, Color background ) {
		backgroundStamp.stampDataArea( g2d, this, start, end, offset, foreground, background );
		
	}
	
	public void drawScale( String lowerLabel, String upperLabel ) {
		scaleStamp.stamp( g2d, this, lowerLabel, upperLabel );		
	}


	/**
	 * The margin is converted to canvas units and trimmed from both sides, so with x1 = 10, x2 =
	 * 20 and a canvas margin of 2 the bar spans 12 to 18. colors must be at least as long as
	 * heights, because both are indexed by i. Highlighting covers the whole stack from 0 to the
	 * accumulated y0.
	 */
	public void drawMultiBar( int start, int end, double margin, double[] heights, Color[] colors, boolean highlight ) {
		double mleft = length2Canvas( margin );
		double x1 = pos2Canvas( start, RenderPosition.DIRECTION_FORWARD );
		double x2 = pos2Canvas( end, RenderPosition.DIRECTION_BACKWARD );
		x1 += mleft;
		x2 -= mleft;
		// When the trimmed width is one canvas unit or less, a filled box would be invisible, so a
		// single thick line is drawn at the middle position instead.
		if( x2 - x1 <= 1.0 ) {
			// The area to draw is very small
			// Use the central position instead
			final double x = pos2Canvas( (start + end) / 2, RenderPosition.DIRECTION_NO );
			// The stroke is as wide as the whole interval on the canvas, which makes the line
			// cover the interval the box would have covered.
			final double lineWidth = length2Canvas( end - start );			
			g2d.setStroke( new BasicStroke( (float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL ));
			double y0 = 0.0;			
			for( int i=0; i < heights.length; ++i ) {
				if( heights[i] != 0.0 ) {
					line.setLine( x, y0-heights[i], x, y0   );
					g2d.setColor( colors[i] );
					g2d.draw( line );
					y0 -= heights[i];
				}					
			}										
			if( highlight ) {
				line.setLine( x, 0.0, x, y0 );
				HighlightTools.highlight( g2d, line );
			}						
		}
		else {
			double y0 = 0.0;			
			for( int i=0; i < heights.length; ++i ) {
				if( heights[i] != 0.0 ) {
					box.setFrame( x1, y0-heights[i], x2-x1, heights[i] );
					g2d.setColor( colors[i] );
					g2d.fill( box );
					y0 -= heights[i];
				}					
			}
			if( highlight ) {
				// y0 is negative after stacking, so -y0 is the total positive height of the stack.
				box.setFrame( x1, y0, x2-x1, -y0 );
				HighlightTools.highlight( g2d, box );
			}
		}
	}
	
	
}
