package com.zalvevio.api.base.icon;

import com.zalvevio.api.free.datatypes.AbstractClcObject;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * This lets you mix two icons into one by painting one icon on top of the other.
 * @see       IconLoader
 */
public class MixedIcon implements Icon
{
    private Icon top, bot;
    
    /**
     * Constructor to hold and paint the two icons
     * @param bot   This is painted first (at the bottom)
     * @param top   This is painted on top of the other
     */
    public MixedIcon(Icon bot, Icon top)
    {
        this.top = top;
        this.bot = bot;
    }

    /**
     * Implement the Icon interface by letting the two icons paint themselves
     */
    public void paintIcon(Component c, Graphics g, int x, int y) 
    {
        boolean flag = IconLoader.iconFlag;
        // The bottom icon is painted first so the top one overdraws it at the same origin;
        // swapping the two calls would hide the top icon.
        bot.paintIcon(c, g, x, y);
        top.paintIcon(c, g, x, y);
        if (AbstractClcObject.objectFlag != 0)
            IconLoader.iconFlag = !flag;
    }

    /**
     * Will return the width of one icon (assumes both have same width!)
     */
    public int getIconWidth() 
    {
        // Size comes only from the bottom icon, so a larger top icon paints outside the bounds
        // reported here.
        return bot.getIconWidth();
    }

    /**
     * Will return the height of one icon (assumes both have same height!)
     */
    public int getIconHeight() 
    {
        return bot.getIconHeight();
    }

}
