/*
 * Holds the font settings of one side-panel section (size, bold, italic, font name with its list
 * index, and color), plus factory defaults to reset to. The view reads and writes it through the
 * FontView wrapper interfaces, and each real change calls fireModelChanged. The change setters
 * return early when the value is unchanged, which stops the view's listeners and the model from
 * echoing updates back and forth. Saving writes all five settings, while loading only overwrites
 * the keys it finds.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.awt.Font;

public class FontModel extends SidePanelModel implements FontView.FontEditWrapper, FontView.FontEditColorWrapper {
    private static final String KEY_SIZE = "fontSize", KEY_BOLD = "isBold", KEY_ITALIC = "isItalic";
    private static final String KEY_FONT_NAME = "fontName";
    private static final String KEY_COLOR = "fontColor";
    private final String title;
    /**
     * Factory values affect the current settings only on the next setToFactory call.
     */
    private int factorySize;
    private String factoryFontName;
    private boolean factoryIsBold;
    private boolean factoryIsItalic;
    private Color factoryColor;
    private int size;
    private boolean isBold;
    private boolean isItalic;
    private String fontName;
    /**
     * Index of fontName in FontSettings.fontNames, kept in step by setFontName and setFontIndex.
     */
    private int fontIndex;
    private Color color;

    public FontModel(String title) {
        super(title);
        this.title = title;
        this.factorySize = 12;
        this.factoryFontName = "SansSerif";
        this.factoryIsBold = false;
        this.factoryIsItalic = false;
        this.factoryColor = Color.BLACK;
        setToFactory();
    }

    public void setFactorysize(int fontSize) {
        factorySize = fontSize;
    }

    public void setFactoryFontName(String fontName) {
        this.factoryFontName = fontName;
    }

    public void setFactoryIsBold(boolean isBold) {
        this.factoryIsBold = isBold;
    }

    public void setFactoryIsItalic(boolean isItalic) {
        this.factoryIsItalic = isItalic;
    }

    public void setFactoryColor(Color color) {
        factoryColor = color;
    }

    public void setToFactory() {
        this.isBold = factoryIsBold;
        this.isItalic = factoryIsItalic;
        this.size = factorySize;
        // Goes through setFontName so that a factory name missing from the font list falls back to
        // the first listed font.
        setFontName(factoryFontName);
        this.color = factoryColor;
        fireModelChanged();
    }

    /**
     * Each setting is applied only when the state returns a value for its key, and one change
     * event is fired at the end in any case.
     */
    protected void loadModel(State state) {
        Integer i = (Integer) state.get(KEY_SIZE, Integer.class);
        if (i != null) {
            this.size = i;
        }
        Boolean b = (Boolean) state.get(KEY_BOLD, Boolean.class);
        if (b != null) {
            this.isBold = b;
        }
        b = (Boolean) state.get(KEY_ITALIC, Boolean.class);
        if (b != null) {
            this.isItalic = b;
        }
        String s = (String) state.get(KEY_FONT_NAME, String.class);
        // A saved name that is no longer in the font list is ignored, and the current font is
        // kept.
        if (s != null && FontSettings.fontNames.contains(s)) {
            setFontName(s);
        }
        Color c = (Color) state.get(KEY_COLOR, Color.class);
        if (c != null) {
            this.color = c;
        }
        fireModelChanged();
    }

    protected State saveModel() {
        State state = new State();
        state.put(KEY_SIZE, this.size);
        state.put(KEY_BOLD, this.isBold);
        state.put(KEY_ITALIC, this.isItalic);
        state.put(KEY_FONT_NAME, this.fontName);
        state.put(KEY_COLOR, this.color);
        return state;
    }

    @Override
    public String getId() {
        // Every non-alphanumeric character becomes an underscore, so the title "Node labels" gives
        // "Font_Node_labels".
        return "Font_" + title.replaceAll("[^a-zA-Z0-9]", "_");
    }
    public String getFontName() {
        return fontName;
    }
    public void setFontName(String fontName) {
        boolean isValidFont = FontSettings.fontNames.contains(fontName);
        // Only a valid, unchanged name returns early. An invalid name is replaced by entry 0 and
        // fires a change, even if entry 0 is already selected.
        if (isValidFont && Null.equals(fontName, this.fontName)) {
            return;
        }
        if(!isValidFont) {
            this.fontName = FontSettings.fontNames.get(0);
            this.fontIndex = 0;
        } else {
            this.fontName = fontName;
            this.fontIndex = FontSettings.fontNames.indexOf(fontName);
        }
        fireModelChanged();
    }
    public Font getFont() {
        return FontSettings.getFont(isBold, isItalic, fontName, size);
    }

    @Override
    public int getFontSize() {
        return size;
    }

    @Override
    public boolean getIsBold() {
        return isBold;
    }

    @Override
    public boolean getIsItalic() {
        return isItalic;
    }

    @Override
    public int getFontIndex() {
        return fontIndex;
    }

    @Override
    public void setFontSize(int size) {
        if(size == this.size) {
            return; // Circular event prevention
        }
        this.size = size;
        fireModelChanged();
    }

    @Override
    public void setBold(boolean bold) {
        if(isBold == bold) {
            return; // Circular event prevention
        }
        isBold = bold;
        fireModelChanged();
    }

    @Override
    public void setItalic(boolean italic) {
        if(italic==isItalic) {
            return; // Circular event prevention
        }
        isItalic = italic;
        fireModelChanged();
    }

    @Override
    public void setFontIndex(int index) {
        if(index == fontIndex) {
            return; // Circular event prevention
        }
        // The index must lie within fontNames, otherwise List.get throws
        // IndexOutOfBoundsException.
        fontName = FontSettings.fontNames.get(index);
        fontIndex = index;
        fireModelChanged();
    }

    public void setColor(Color c) {
        // Skips the change event when Null.equals finds the color unchanged, as the other setters
        // do.
        if(Null.equals(c, this.color))
            return;
        this.color = c;
        fireModelChanged();
    }
    public Color getColor() {
        return color;
    }
}
