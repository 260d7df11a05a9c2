/*
 * Holds default colours and the frame width for table display, and picks striped row backgrounds
 * with even rows dark and odd rows light.
 */
package com.zalvevio.api.clc.graphics.table;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;

public class DefaultTableDisplayConstants {
    public static final Color HEADER_BACKGROUND = new Color(208, 214, 223);
    public static final Color ROW_BACKGROUND_LIGHT = null;
    public static final Color ROW_BACKGROUND_DARK = new Color(238, 240, 244);
    public static final Color FRAME_COLOR = null;
    public static final LineWidth FRAME_WIDTH = LineWidth.EXTRA_WIDE;
    
    private static boolean isDark(int rowIndex) {
        // Rows 0 and 2 are dark and row 1 is light; a negative odd index gives -1 from %, so it
        // counts as light.
        if (rowIndex % 2 == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static Color getRowBackground(int rowIndex, int columnIndex) {
        // Only the row index matters; odd rows get ROW_BACKGROUND_LIGHT, which is null.
        if (isDark(rowIndex)) {
            return ROW_BACKGROUND_DARK;
        } else {
            return ROW_BACKGROUND_LIGHT;
        }
    }    
    public static Color getRowBackgroundGivenColor(int rowIndex, int columnIndex, Color color) {
        // Keeps the given colour on odd rows and darkens it through ColorTools on even rows,
        // following the same striping as getRowBackground.
        if (isDark(rowIndex)) {
            return ColorTools.getDarker(color);
        } else {
            return color;
        }
    }
    
    public static void assertOnlyVerticalFrameWhenInvisible() {
        // intentionally empty
    }
    
    public static void assertTrailingFrameWithHeaderColor() {
        // intentionally empty
    }
}
