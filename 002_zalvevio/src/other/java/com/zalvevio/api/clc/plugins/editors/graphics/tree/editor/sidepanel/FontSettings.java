/*
 * Shared font data: the font names loaded once from FontLoader when the class initializes, a fixed
 * list of selectable sizes as strings, and a helper that builds a Font.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.framework.FontLoader;

import java.awt.Font;
import java.util.List;

public class FontSettings {
    final static String[] POSSIBLE_SIZES = new String[]{"6","8","10","12","14","16","18","20","24","28","32","36"};
    public final static List<String> fontNames = FontLoader.getFontNames();
    
    public static String[] getFontNames() {
        // Returns a new array on each call.
        return fontNames.toArray(new String[fontNames.size()]);
    }
    
    /**
     * Style flags are OR'ed together, so bold and italic give Font.BOLD | Font.ITALIC, and neither
     * gives 0, the plain style.
     */
    public static Font getFont( boolean bold, boolean italic, String fontName, int size ) {
                int style = 0;
                if( bold ) {
                    style |= Font.BOLD;
                }
                if( italic ) {
                    style |= Font.ITALIC;
                }
                return new Font( fontName, style, size );
    }
}
