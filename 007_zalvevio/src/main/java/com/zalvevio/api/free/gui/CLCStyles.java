package com.zalvevio.api.free.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Common fonts, colors and HTML snippets for the user interface.
 * <p/>
 */
public class CLCStyles
{

    //Basic Fonts
    public static final Font FONT_DEFAULT = (new JLabel()).getFont();
    /**
     * These fonts derive from a label's default font when the class loads. A look-and-feel change
     * made afterwards is not picked up.
     */
    public static final Font FONT_STRONG = FONT_DEFAULT.deriveFont(Font.BOLD);
    /**
     * deriveFont(float) sets the point size, so FONT_SMALL is 11 pt whatever the default size is.
     */
    public static final Font FONT_SMALL = FONT_DEFAULT.deriveFont(11F);
    public static final Font FONT_HEADLINE = FONT_DEFAULT.deriveFont(Font.BOLD).deriveFont(16F);

    //Basic colors for backgrounds and text
    public static final Color COLOR_BASE = Color.WHITE;
    public static final Color COLOR_HOVER = new Color(240, 240, 240);
    public static final Color COLOR_LINE = Color.GRAY;
    public static final Color COLOR_ERROR = Color.RED;

    //Basic settings for text
    public static final String HTML_HEADER = "<html><body>";
    public static final String HTML_FOOTER = "</body></html>";
    public static final String HTML_P_START = "<p><font face='arial, sans-serif' size='3'>";
    public static final String HTML_P_END = "</font></p>";

    //Colors for tables
    public static final Color COLOR_TABLE_BACKGROUND_1 = new Color(255, 255, 255);
    public static final Color COLOR_TABLE_BACKGROUND_2 = new Color(240, 240, 240);
    public static final Color COLOR_TABLE_SELECTED = new Color(61, 128, 223);
    public static final Color COLOR_TABLE_SELECTED_INACTIVE = new Color(192, 192, 192);
    public static final Color COLOR_TABLE_LINE = new Color(217, 217, 217);

    /**
     * Returns a pale version of the current selection color
     *
     * @return
     */
    public static Color getPaleSelectionColor()
    {
        // The look and feel must define Table.selectionBackground; UIManager.getColor returns null
        // for a missing key.
        Color color = UIManager.getColor("Table.selectionBackground");
        float[] hsbColor = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        // Only the hue of the selection color is kept. A blue selection becomes the same hue at
        // 20% saturation and 95% brightness.
        float s = 0.2f; // A color's saturation
        float b = 0.95f; // A color's brightness

        // Handle grayscale edge case
        if (hsbColor[1] == 0) {
            s = 0f;
            b = 0.8f;
        }

        return Color.getHSBColor(hsbColor[0], s, b);
    }

}
