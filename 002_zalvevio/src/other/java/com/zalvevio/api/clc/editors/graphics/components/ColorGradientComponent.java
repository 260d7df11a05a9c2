/*
 * Paints a horizontal strip of a ColorGradient, one vertical line per pixel column between the
 * margins, then draws a border and two marker lines. Each column is mapped to a value t that runs
 * from -offset to 1+offset. The start and end limits then rescale t into the parameter passed to
 * the gradient. The markers sit where t is 0 and where t is 1. The setters for start, end,
 * gradient and border color each repaint at once.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.components.ColorGradient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.JLabel;

/**
 * A component for visualizing a two colors gradient.
 * 
 */
public class ColorGradientComponent extends JLabel {
	private static final long serialVersionUID = 5192923156814700329L;

	private ColorGradient gradient;
	private Color borderColor;
	private float start;
	private float end;
	private int margin;
	private float offset = 0f;

	public ColorGradientComponent(ColorGradient gradient) {
		this(gradient,0,Color.BLACK);
	}

	public ColorGradientComponent(ColorGradient gradient, int margin) {
		this(gradient,margin,Color.BLACK);
	}

	public ColorGradientComponent(ColorGradient gradient, Color borderColor) {
		this(gradient,0,borderColor);
	}

	public ColorGradientComponent(ColorGradient gradient, int margin, Color borderColor) {
		this.gradient = gradient;
		this.margin = margin;
		this.borderColor = borderColor;
		start = 0f;
		end = 1f;
		setPreferredSize(new Dimension(100,15));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		Color color;
		Graphics2D g2 = (Graphics2D)g;
		int w = getWidth();
		int h = getHeight();
		// With width 102, margin 1 and offset 0, columns 1 to 100 give t from 0 to 1. With offset
		// 0.5, the same columns span -0.5 to 1.5.
		float s,t;
		// fill in the colors
		GeneralPath p1 = new GeneralPath();
		// This one-pixel vertical line at x 0 is redrawn after each column translation.
		p1.moveTo(0f,0);
		p1.lineTo(0f,h-1);
		g2.translate(margin,0);
		if (Platform.getCurrentPlatform()==Platform.MAC) {
			g2.translate(0.d,0.5d);
		}
		for (int i = margin ; i < w-margin ; i++) {
			t = ((float)(i-margin)/ (float)(w-margin*2-1))*(1+2*offset)-offset;
			// When start equals end, the ratio would divide by zero, so the gradient becomes a
			// hard step. Columns with t below the limit take the color at 0, and the rest take the
			// color at 1.
			if (end==start) {
				if (t < start) {
					s = 0;
				} else {
					s = 1;
				}
			} else {
				s = (t-start)/(end-start);
			}
			color = gradient.getColor(s);
			g2.setPaint(color);
			g2.draw(p1);
			g2.translate(1,0);
		}
		// The loop shifted the origin by margin plus one pixel per column, w-margin in all. This
		// undoes that shift so the border is drawn in component coordinates.
		g2.translate(-w+margin,0);
		// draw border
		GeneralPath p2 = new GeneralPath();
		p2.moveTo(margin,0);
		p2.lineTo(margin,h-1);
		p2.lineTo(w-margin-1,h-1);
		p2.lineTo(w-margin-1,0);
		p2.closePath();
		// Each marker is drawn at margin plus norm times the fraction where t is 0 or 1. With
		// width 102, margin 1 and offset 0.5, norm is 99 and the first marker falls at x 25.75.
		float norm = w-1-margin*2;
		p2.moveTo(margin+norm*offset/(1+2*offset),0);
		p2.lineTo(margin+norm*offset/(1+2*offset),h-1);
		p2.moveTo(margin+norm*(1+offset)/(1+2*offset),0);
		p2.lineTo(margin+norm*(1+offset)/(1+2*offset),h-1);
		g2.setColor(borderColor);
		g2.draw(p2);
	}

	public void setStart(float start) {
		this.start = start;
		repaint();
	}

	public void setEnd(float end) {
		this.end = end;
		repaint();
	}

	public void setGradient(ColorGradient gradient) {
		this.gradient = gradient;
		repaint();
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		repaint();
	}

	/**
	 * Unlike the other setters, this does not repaint; the new offset appears on the next paint.
	 */
	public void setOffset(float offset) {
		this.offset = offset;
	}
}
