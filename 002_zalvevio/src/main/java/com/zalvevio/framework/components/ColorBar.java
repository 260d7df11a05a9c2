package com.zalvevio.framework.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 *
 * Creates a colored bar to be used with a progress bar.
 * It paints a bar with your chosen color and fills it as part of the total width
 * depending on your current step and steps total.
 *
 */
class ColorBar extends JPanel {


	private static final long serialVersionUID = -989534855626636879L;

	private final int maxValue;

	private int value;

	protected Color color;
	
	protected int barHeight = 1;
	/**
	 * 
	 * Constructor. Colors the bar of the given size to the color given.
	 * 
	 * @param size The max size of the bar
	 * @param color the color of the bar
	 * @param bg the background color of the bar panel
	 */
	ColorBar(int size, Color color, Color bg) {
		this.color = color;
		setBackground(bg);
		maxValue = size;
		// Starts with one step filled, not zero.
		value = 1;
	}
	/**
	 * 
	 * Sets value for this color bar
	 * 
	 * @param value the value for this progressbar
	 */
	public void setValue(int value) {
		this.value = value;
	}

	private int filledWidth() {
		// Width is divided as a double before multiplying, then truncated. Example: width 200,
		// maxValue 8, value 3 gives 75 pixels.
		return (int) (getBounds().getWidth() / maxValue * value);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(color);
		g.fillRect(0, 0, filledWidth(), barHeight);
	}

	@Override
	public Dimension getPreferredSize() {
		// Preferred width 0 leaves the width to the layout. Only the height, barHeight, is asked
		// for.
		return new Dimension(0, barHeight);
	}

}
