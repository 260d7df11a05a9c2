/*
 * Panel background colour from the look and feel, plus two colours derived from it with offsets of
 * -20 and -180 per channel; all are fixed when the class loads.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.tools.ColorTools;

import java.awt.Color;

import javax.swing.UIManager;

public class ColorToolsInternal {

    public static final Color GENERIC_BACKGROUND_COLOR = UIManager.getColor("Panel.background");
    public static final Color GENERIC_INACTIVE_BACKGROUND_COLOR = ColorTools.deriveColor(GENERIC_BACKGROUND_COLOR, -20, -20, -20);
    public static final Color GENERIC_INACTIVE_FOREGROUND_COLOR = ColorTools.deriveColor(GENERIC_BACKGROUND_COLOR, -180, -180, -180);

}
