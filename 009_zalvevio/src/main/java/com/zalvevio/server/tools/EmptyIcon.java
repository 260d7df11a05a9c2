/*
 * Swing icon that reports a fixed 16 by 16 size and draws nothing, so it can fill an icon slot
 * while leaving it blank.
 */
package com.zalvevio.server.tools;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon of a fixed size that paints nothing.
 */
public final class EmptyIcon implements Icon
{
    private int iconSize;
    
    public EmptyIcon()
    {
        this.iconSize = 16;
    }
    
    public int getIconHeight() 
    {
        return this.iconSize;
    }

    public int getIconWidth() 
    {
        return this.iconSize;
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) 
    {
    }
}
