package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.tools.ColorTools;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * These colors are read once, when the class loads, so a later look-and-feel change is not
 * reflected. If Panel.background is not set, the base color is null.
 */
public class ColorToolsInternal {

    /**
     * The default panel background color.
     */
    public static final Color GENERIC_BACKGROUND_COLOR = UIManager.getColor("Panel.background");

    /**
     * The default background color for inactive text components. (Slightly changed from {@link #GENERIC_BACKGROUND_COLOR})
     *
     * @see #GENERIC_BACKGROUND_COLOR
     */
    public static final Color GENERIC_INACTIVE_BACKGROUND_COLOR = ColorTools.deriveColor(GENERIC_BACKGROUND_COLOR, -20, -20, -20);

    /**
     * The default foreground color for inactive text components.
     *
     * @see #GENERIC_BACKGROUND_COLOR
     */
    public static final Color GENERIC_INACTIVE_FOREGROUND_COLOR = ColorTools.deriveColor(GENERIC_BACKGROUND_COLOR, -100, -100, -100);
}
