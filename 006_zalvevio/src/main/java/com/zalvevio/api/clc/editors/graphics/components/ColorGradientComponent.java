package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.components.ColorGradient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.JLabel;

/**
 * A component that displays a color gradient.
 */
public class ColorGradientComponent extends JLabel {
	/**
	 * Displays the gradient column by column between two border marks, with an optional offset
	 * strip drawn beyond each mark.
	 */
	private static final long serialVersionUID = 5192923156814700329L;
	/** This is the preferred height */
	public static final int HEIGHT = 15;
	/** This is the preferred size */
	public static final Dimension PREFERRED_SIZE = new Dimension(100,HEIGHT);
	
	private ColorGradient gradient;
	private Color borderColor;
	private float start, end;
	private int margin;
	/**
	 * Fraction of the inner width added beyond each end; 0 means the marked range fills the whole
	 * component.
	 */
	private float offset = 0;

	/**
	 * Constructs a new component with no margin and a black border around the 
	 * gradient.
	 * @param gradient The color gradient to draw.
	 */
	public ColorGradientComponent(ColorGradient gradient){
		this(gradient, 0, Color.BLACK);
	}

	/**
	 * Constructs a new component with specified margin and a black border around the 
	 * gradient.
	 * @param gradient 	The color gradient to draw.
	 * @param margin	The margin between the paper and the actual gradient.
	 */
	public ColorGradientComponent(ColorGradient gradient, int margin){
		this(gradient, margin, Color.BLACK);
	}

	/**
	 * Constructs a new component with no margin and a specified border color for the 
	 * gradient.
	 * @param gradient 		The color gradient to paint.
	 * @param borderColor 	The color to paint around the gradient.
	 */
	public ColorGradientComponent(ColorGradient gradient, Color borderColor){
		this(gradient, 0, borderColor);
	}

	/**
	 * Constructs a new component with specified margin the specified color for the 
	 * gradient border.
	 * @param gradient 		The color gradient to paint.
	 * @param margin		The margin between the paper and the actual gradient.
	 * @param borderColor	The color to paint around the gradient.
	 */
	public ColorGradientComponent(ColorGradient gradient, int margin, Color borderColor){
		this.gradient = gradient;
		this.margin = margin;
		this.borderColor = borderColor;
		this.start = 0;
		this.end = 1;
		setPreferredSize( PREFERRED_SIZE );
	}
	
	/**
	 * Gets the color from the gradient at the designated point in a way that is consistent with being enabled or not.
	 * @param point		The points to get a color for.
	 * @return			The color for the gradient.
	 */
	private Color getGradientColor( float point ){
		Color color = gradient.getColor( point );
		if( isEnabled() ){
			return color;
		}
		else{
			return ColorTools.getDisabled( this, color );
		}

	}

	/* (non-Javadoc)
	 * @see javax.swing.JLabel#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);

		Graphics2D g2d = (Graphics2D) g;

		/* What is the width and height */
		int width = getWidth();
		int height = getHeight();

		/* Draw the color gradient */
		java.awt.geom.GeneralPath gp = new java.awt.geom.GeneralPath();
		// A single one-pixel vertical line, redrawn once per column while the transform moves
		// right one pixel each time.
		gp.moveTo(0, 0);
		gp.lineTo(0, height-1);
		
		g2d.translate(margin, 0);		
		
		/* Compensate for the half pixel problem */
		if( Platform.getCurrentPlatform() == Platform.MAC ){
			g2d.translate(0, 0.5);
		}
		
		// Column i maps to 0..1 across the inner width; e.g. width 102, margin 1: i=1 gives 0 and
		// i=100 gives 99/99 = 1.
		for (int i = margin; i < width-margin; i++) {
			float f = (float)(i - margin)/(width-2*margin - 1);
			// Stretches the range to -offset..1+offset, so with offset 0.25 the columns cover
			// -0.25..1.25.
			f *= 1.0f+2*offset;
			f -= offset;
			// Equal start and end would divide by zero, so this becomes a hard step at start.
			if( end == start ){
				if( f < start ){
					f = 0;
				} else {
					f = 1.0f;
				}
			} else {
				// start maps to 0 and end to 1; e.g. start 0.2, end 0.6 and f 0.4 give 0.5.
				f = (f-start)/(end-start);
			}
			g2d.setPaint( getGradientColor(f) );
			g2d.draw(gp);
			g2d.translate(1, 0);
		}
		// The loop moved right margin + (width - 2*margin) = width - margin pixels in total; this
		// returns x to 0 so the border path can use component coordinates.
		g2d.translate(-width+margin, 0);
		
		/* Draw marks on the borders */
		gp = new java.awt.geom.GeneralPath();
		gp.moveTo(margin, 0);
		gp.lineTo(margin, height-1);
		gp.lineTo(width-margin-1, height-1);
		gp.lineTo(width-margin-1, 0);
		gp.closePath();

		// Marks sit where the stretched value is 0 and 1, at offset/(1+2*offset) and
		// (1+offset)/(1+2*offset) of the inner width; e.g. inner width 100 and offset 0.25 give
		// 16.7 and 83.3.
		float f = width-1-margin*2;
		gp.moveTo(margin+f*offset/(1+2*offset), 0);
		gp.lineTo(margin+f*offset/(1+2*offset), height-1);
		gp.moveTo(margin+f*(1+offset)/(1+2*offset), 0);
		gp.lineTo(margin+f*(1+offset)/(1+2*offset), height-1);
		
		
		g2d.setColor(borderColor);
		g2d.draw(gp);
		

	}

	/**
	 * Sets the starting point for the gradient.
	 * @param	start	The starting point. 
	 */
	public void setStart(float start) {
		this.start = start;
		repaint();
	}

	/**
	 * Sets the end point for the gradient.
	 * @param end	The end point.
	 */
	public void setEnd(float end) {
		this.end = end;
		repaint();
	}

	/**
	 * Sets the gradient to paint.
	 * @param gradient	The new gradient.
	 */
	public void setGradient(ColorGradient gradient) {
		this.gradient = gradient;
		repaint();
	}

	/**
	 * Sets the color of the border around the gradient.
	 * @param color		The new border color.
	 */
	public void setBorderColor( Color color ){
		this.borderColor = color;
		repaint();
	}
	
	/**
	 * Used to set the internal margin (despite its name)
	 * @param offset
	 */
	public void setOffset(float offset) {
		// Unlike the other setters this does not repaint; the new value shows on the next paint.
		this.offset = offset;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void setEnabled( boolean enabled ){
		super.setEnabled(enabled);
		repaint();
	}

	/* (non-Javadoc)
	 * @see javax.swing.JLabel#getMinimumSize()
	 */
	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		// Keeps the minimum height at HEIGHT whatever the label's own minimum is.
		return new Dimension(size.width, HEIGHT);
	}

}
