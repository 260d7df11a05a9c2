/*
 * An icon wrapper that paints the wrapped icon and then a red cross on a white patch near its top
 * right. It takes its size from the wrapped icon. The graphics stroke and antialiasing hint it
 * changes are put back after painting.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;

/**
 * Used to overlay icons of recycled objects with a marker to indicate that they are recycled.
 */
final class RecycledIconOverlay implements Icon {

	final Icon icon;
	
	RecycledIconOverlay(Icon icon) {
		this.icon = icon;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		
		icon.paintIcon(c, g, x, y);
		Graphics2D g2d = (Graphics2D)g;
	    // The stroke and hint are saved because the same Graphics object goes on to paint the rest
	    // of the cell.
	    Stroke currentStroke = g2d.getStroke();
	    Object currentRenderingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		
		g2d.setColor(new Color(255, 255, 255));
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// For a 16 by 16 icon this patch starts 8 pixels in and is 10 wide and 9 high.
		g2d.fillRect(x + (getIconWidth()) / 2, y, (2*getIconWidth())/3, (getIconHeight()) / 2 + 1);
		
		g2d.setColor(new Color(177, 17, 22));
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(2.0f));
		// For a 16 by 16 icon the two lines run from (10, 7) to (16, 1) and from (10, 1) to (16,
		// 7), relative to x and y, and form the cross.
		g2d.drawLine(x + (2*getIconWidth())/3, y + (getIconHeight()) / 3 + 1, x + getIconWidth(), y + 1);
		g2d.drawLine(x + (2*getIconWidth())/3, y + 1, x + getIconWidth(), y + (getIconHeight()) / 3 + 1);
	
		g2d.setStroke(currentStroke);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, currentRenderingHint);
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
