/*
 * Holds fixed product colors plus four colors read once from product_colors.properties on the
 * context class loader in a static initializer. Twelve red, green and blue integers are parsed
 * from the file. Each getter builds a new Color from three of them. If the file is not found, a
 * warning is logged and every channel stays 0, so each getter returns black.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

public final class ProductColors
{
    private static final Logger LOGGER                   = ClcLogger.getLogger(ClcLogger.UserInterface, "ProductColors");

    /**
     * These two constants are fixed and do not depend on the properties file.
     */
    public static final Color TOOLBAR_BUTTON_HIGHLIGHT_COLOR = new Color(0, 113, 188);
    public static final Color TITLE_TEXT_COLOR = new Color(57, 57, 57);

    private static Properties                   colors            = new Properties();
    private static int                          topTopRed;
    private static int                          topTopGreen;
    private static int                          topTopBlue;
    private static int                          topBottomRed;
    private static int                          topBottomGreen;
    private static int                          topBottomBlue;
    private static int                          bottomTopRed;
    private static int                          bottomTopGreen;
    private static int                          bottomTopBlue;
    private static int                          bottomBottomRed;
    private static int                          bottomBottomGreen;
    private static int                          bottomBottomBlue;


    private ProductColors()
    {
    }

    /**
     * Each of the twelve keys must be present and parse as an int. A missing key gives parseInt a
     * null, and the NumberFormatException escapes, because only IOException is caught, so class
     * initialization fails.
     */
    static
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try
        {
            InputStream colorsProperties =  cl.getResourceAsStream("product_colors.properties");
            if (colorsProperties != null)
            {
                colors.load(colorsProperties);
                topTopRed = Integer.parseInt((String)colors.get("top_top_red"));
                topTopGreen = Integer.parseInt((String)colors.get("top_top_green"));
                topTopBlue = Integer.parseInt((String)colors.get("top_top_blue"));
                topBottomRed = Integer.parseInt((String)colors.get("top_bottom_red"));
                topBottomGreen = Integer.parseInt((String)colors.get("top_bottom_green"));
                topBottomBlue = Integer.parseInt((String)colors.get("top_bottom_blue"));
                bottomTopRed = Integer.parseInt((String)colors.get("bottom_top_red"));
                bottomTopGreen = Integer.parseInt((String)colors.get("bottom_top_green"));
                bottomTopBlue = Integer.parseInt((String)colors.get("bottom_top_blue"));
                bottomBottomRed = Integer.parseInt((String)colors.get("bottom_bottom_red"));
                bottomBottomGreen = Integer.parseInt((String)colors.get("bottom_bottom_green"));
                bottomBottomBlue = Integer.parseInt((String)colors.get("bottom_bottom_blue"));
            }
            else
            {
                LOGGER.warn("Could not load product_colors.properties");
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Problem initializing", e);
        }
    }

    /**
     * Builds a new Color on every call; a channel outside 0 to 255 makes the Color constructor
     * throw IllegalArgumentException here, not when the file loads.
     */
    public static Color top_top_Color() {
        return new Color(topTopRed, topTopGreen, topTopBlue);
    }
    public static Color top_bottom_Color() {
        return new Color(topBottomRed, topBottomGreen, topBottomBlue);
    }
    public static Color bottom_top_Color() {
        return new Color(bottomTopRed, bottomTopGreen, bottomTopBlue);
    }
    public static Color bottom_bottom_Color() {
        return new Color(bottomBottomRed, bottomBottomGreen, bottomBottomBlue);
    }

}
