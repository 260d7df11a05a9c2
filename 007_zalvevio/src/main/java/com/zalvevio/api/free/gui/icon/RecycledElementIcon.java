/*
 * Decorates another icon by painting it first, then blanking its top-right area in white and
 * drawing a red X there. The width and height are taken from the wrapped icon.
 */
package com.zalvevio.api.free.gui.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;

public class RecycledElementIcon implements Icon
{
	private final Icon originalIcon;

	public RecycledElementIcon(Icon originalIcon)
	{
		this.originalIcon = originalIcon;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{ 
		originalIcon.paintIcon(c, g, x, y); 
		Graphics2D g2d = (Graphics2D)g;
    Stroke stroke = g2d.getStroke();
    Object oldRend = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setColor(new Color(255, 255, 255));
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // For a 16-pixel icon, this fills a white rectangle starting at x+8 and y that is 10 wide
    // (16*2/3) and 9 tall (16/2+1).
    g2d.fillRect(x + getIconWidth() / 2, y, getIconWidth() * 2 / 3, getIconHeight() / 2 + 1);
		g2d.setColor(new Color(177, 17, 22));
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setStroke(new BasicStroke(2.0F));
    // For a 16-pixel icon, the two strokes run from (x+10, y+6) to (x+16, y+1) and from (x+10,
    // y+1) to (x+16, y+6), forming the X.
    g2d.drawLine(x + getIconWidth() * 2 / 3, y + getIconHeight() / 3 + 1, x + getIconWidth(), y + 1);
    g2d.drawLine(x + getIconWidth() * 2 / 3, y + 1, x + getIconWidth(), y + getIconHeight() / 3 + 1);
    // The stroke and antialiasing hint are restored so that later painting with the same Graphics
    // is not affected.
    g2d.setStroke(stroke);
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRend);
	}

	public int getIconWidth()
	{ 
		return originalIcon.getIconWidth(); 
	}

	public int getIconHeight() 
	{ 
		return originalIcon.getIconHeight(); 
	}
	
}
