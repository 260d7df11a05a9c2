package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.framework.FontLoader;

import java.awt.Font;
import java.util.List;

/**
 * Class to Setup Font edit.
 */
public class FontSettings {

    /**
     * Provide a list of Strings containing the possible values.
     */
    final static String[] POSSIBLE_SIZES = {"6", "8", "10", "12", "14", "16", "18", "20", "24", "28", "32", "36"};

    /**
     * Read once when the class loads. FontModel's fontIndex and FontView's font combo box both
     * index into this list, so they share its order.
     */
    public static final List<String> fontNames = FontLoader.getFontNames();
    /**
     * Returns a new array on every call.
     */
    public static String[] getFontNames() {
        return fontNames.toArray(new String[fontNames.size()]);
    }

    /**
     * The static method to get font.
     *
     * @param bold     is		bold
     * @param italic   is		Italic
     * @param fontName the  name of font
     * @param size     the	size of font
     * @return font
     */
    public static Font getFont(boolean bold, boolean italic, String fontName, int size) {

        // Set up font style

        int style = Font.PLAIN;
        // The flags are combined with OR, so bold plus italic gives Font.BOLD | Font.ITALIC.
        if (bold) {
            style |= Font.BOLD;
        }
        if (italic) {
            style |= Font.ITALIC;
        }

        // the Return font

        return new Font(fontName, style, size);
    }
}
