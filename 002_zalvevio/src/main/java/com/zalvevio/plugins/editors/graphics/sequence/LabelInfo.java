/*
 * Holds what is needed to draw one text label: its text, horizontal alignment, foreground and
 * background colours, font and x/y offsets, plus two arbitrary objects it relates to. Every value
 * is set once in the constructor and then only read through getters.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;

import java.awt.Color;
import java.awt.Font;

public final class LabelInfo
{

    private final HorizontalAlignment alignment;
    private final Color foreground, background;
    /**
     * These are untyped, and nothing here uses them beyond returning them and toString.
     */
    private final Object primary, secondary;
    private final Font font;
    private final String text;
    /**
     * These are not final, but none of the members shown changes them after construction.
     */
    private double xOffset, yOffset;

    public LabelInfo(Object primary, Object secondary, String text,
                     HorizontalAlignment alignment, Color foreground, Color background,
                     Font font, double xOffset, double yOffset)
    {
        this.primary = primary;
        this.secondary = secondary;
        this.text = text;
        this.alignment = alignment;
        this.foreground = foreground;
        this.background = background;
        this.font = font;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public Object getPrimary()
    {
        return primary;
    }

    public Object getSecondary()
    {
        return secondary;
    }

    public String getText()
    {
        return text;
    }

    public HorizontalAlignment getAlignment()
    {
        return alignment;
    }

    public Font getFont()
    {
        return font;
    }

    public Color getForeground()
    {
        return foreground;
    }

    public Color getBackground()
    {
        return background;
    }

    public double getXOffset()
    {
        return xOffset;
    }

    public double getYOffset()
    {
        return yOffset;
    }

    /**
     * Lists every field except background.
     */
    @Override
    public String toString()
    {
        return "LabelInfo[" + primary + ", " + secondary + ", " + text + ", " +
               alignment + ", " + foreground + ", " + font + ", " + xOffset +
               ", " + yOffset + "]";
    }

}
