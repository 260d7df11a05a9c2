package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.FontLoader;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

/**
 * Side panel model holding the font, text size and bold setting to use when drawing text.
 */
public class TextLayoutModel extends SidePanelModel
{
    /**
     * The size of the font to be returned if no size is specified.
     */
    public final static int sizeOfReturnedFont = 12;
    /**
     * 12 is at index 5 of TEXT_SIZES, so setToFactory sets textSize to 5. Without 12 in the list,
     * indexOf gives -1 and getFontSize would throw.
     */
    private final static int DEFAULT_SELECTED_FONT_SIZE = sizeOfReturnedFont;
    private final static String KEY_IS_BOLD = "isBold";
    private final static String KEY_FONT_NAME = "fontName";
    private final static String KEY_TEXT_SIZE_INDEX = "textSizeIndex";

    /**
     * textSize holds an index into this list, not a point size: index 6 means 14 pt. The index is
     * what gets saved, so reordering the list changes what saved settings mean.
     */
    private static final List<Integer> TEXT_SIZES = Arrays.asList(7, 8, 9, 10, 11, 12, 14, 16, 18, 24);
    
    /**
     * Combo box labels in the same order as TEXT_SIZES, so a combo box index equals a textSize
     * index.
     */
    private final static String[] TEXT_SIZE_NAMES;

    static {
        final int length = TEXT_SIZES.size(); 
        TEXT_SIZE_NAMES = new String[length];
        for (int i = 0; i < TEXT_SIZES.size(); i++) {
            TEXT_SIZE_NAMES[i] = TEXT_SIZES.get(i).toString();
        }
    }
    
    private final static String UKEY = "TextLayoutModel";
    /**
     * cachedFont is the font at 12 pt. cachedSizedFont is the font at the selected size. Font and
     * bold changes clear only cachedFont, and getSizedFont() rebuilds whenever either cache is
     * null.
     */
    private Font cachedFont = null;
    private Font cachedSizedFont = null;
    private boolean isBold;
    private int selectedFont;
    /**
     * Null means getFont returns the 12 pt font.
     */
    private FontSizeMode fontSizeMode;
    private int textSize;
    public void setFontSizeMode(FontSizeMode fontSizeMode) {
        this.fontSizeMode = fontSizeMode;
    }
    /**
     * selectedFont is an index into this list.
     */
    private List<String> fontNames = FontLoader.getFontNames();

    public TextLayoutModel() {
        super("Text format");
        setToFactory();
    }

    /**
     * Load the settings from a state.
     *
     * @param model the state settings are loaded from.
     */
    @Override
    public void loadModel(State model) {
        // Keys missing from the state keep their current values. A font name not in the list is
        // ignored.
        Boolean b = (Boolean) model.get(KEY_IS_BOLD, Boolean.class);
        if (b != null) {
            isBold = b;
        }
        String s = (String) model.get(KEY_FONT_NAME, String.class);
        if (s != null) {
            setFontName(s);
        }
        Integer i = (Integer) model.get(KEY_TEXT_SIZE_INDEX, Integer.class);
        if (i != null) {
            textSize = i;
        }
        cachedFont = null;
        fireModelChanged();
    }

    @Override
    public State saveModel() {
        State model = new State();
        model.put(KEY_IS_BOLD, isBold);
        model.put(KEY_FONT_NAME, getFontName());
        model.put(KEY_TEXT_SIZE_INDEX, textSize);
        return model;
    }

    /**
     * Save the model to an editor state.
     *
     * @param editorState the state to save to.
     */
    public void saveTo(State editorState) {
        // Stored as a child under UKEY, and loadFrom reads back the same key.
        State state = save();
        editorState.put(UKEY, state);
    }

    /**
     * Load the model from an editor state.
     *
     * @param editorState the state to load from.
     */
    public void loadFrom(State editorState) {
        State state = (State) editorState.getChild(UKEY);
        load(state);
    }

    public boolean isBold() {
        return isBold;
    }

    /**
     * Sets if bold and fires a change event if necessary.
     */
    public void setBold(boolean b) {
        if (b == isBold) {
            return;
        }
        isBold = b;
        cachedFont = null;
        fireModelChanged();
    }

    public String[] getFontNames() {
        return fontNames.toArray(new String[0]);
    }

    public int getFontNumber() {
        return selectedFont;
    }

    /**
     * @return The name of the selected font. No size. Just the name.
     */
    public String getFontName() {
        return fontNames.get(selectedFont);
    }

    /**
     * Sets the font to the number given and fires a change event if necessary.
     */
    public void setFontNumber(int number) {

        // Setting the value it already has fires nothing. The view's listeners call these setters
        // whenever updateUI selects the current values, so this check stops extra events.
        if (selectedFont == number) {
            return;
        }

        selectedFont = number;
        cachedFont = null;
        fireModelChanged();
    }

    public void setFontName(String s) {
        int fontNumber = fontNames.indexOf(s);
        if (0 <= fontNumber) {
            setFontNumber(fontNumber);
        }
    }

    /**
     * Get a font with a given size and the style set in this dialog.
     *
     * @param size the size of the font returned.
     * @return the font of the given size.
     */
    private Font getSizedFont(int size) {
        // Style 0 is Font.PLAIN.
        int style = 0;
        if (isBold) {
            style |= Font.BOLD;
        }
        return new Font(getFontName(), style, size);
    }

    /**
     * Get a font suitable for drawing with. The size depends on the setting of FontSizeMode and may
     * just be the unsized font
     *
     * @return the font selected at this panel.
     */
    public Font getFont() {
        
        // In ZOOM mode the 12 pt font is returned, and the selected size has to come from
        // getZoomFactorToGetFontSize. In DONT_ZOOM mode the font is already at the selected size.
        if (fontSizeMode != null) {
            switch (fontSizeMode) {
                case ZOOM:
                    return getUnsizedFont();
                case DONT_ZOOM:
                    return getSizedFont();
                default:
                    throw new IllegalArgumentException("Unexpected font size");
            }
        }
        return getUnsizedFont();
    }

    /**
     * Get a font suitable for drawing without the size adjusting.
     *
     * @return the selected font at the default size.
     */
    public Font getUnsizedFont() {
        if (cachedFont == null) {
            cachedFont = getSizedFont(sizeOfReturnedFont);
        }
        return cachedFont;
    }

    /**
     * Get a font suitable for drawing with the selected size.
     *
     * @return the font selected at this panel that also respects the selected size.
     */
    public Font getSizedFont() {
        if (cachedSizedFont == null || cachedFont == null) {
            cachedSizedFont = getSizedFont(getFontSize());
        }
        return cachedSizedFont;
    }

    public String[] getTextSizeNames() {
        return TEXT_SIZE_NAMES;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int s) {
        if (textSize == s) {
            return;
        }
        textSize = s;
        cachedSizedFont = null;
        fireModelChanged();
    }

    /**
     * @return the font size from the list of font sizes selected.
     */
    public int getFontSize() {
        return TEXT_SIZES.get(textSize);
    }

    /**
     * @return the zoom factor needed to make the font size returned if you put in sizeOfReturnedFont.
     */
    public double getZoomFactorToGetFontSize() {
        float fontSize = getFontSize();
        // Selected size over 12 pt: index 9 (24 pt) gives 2.0, and index 0 (7 pt) gives about
        // 0.583.
        final double factorToGetFontSize = fontSize / (double) sizeOfReturnedFont;
        return factorToGetFontSize;
    }

    @Override
    public String getId() {
        return "TextLayoutModel";
    }

    public void setToFactory() {
        isBold = false;
        textSize = TEXT_SIZES.indexOf(DEFAULT_SELECTED_FONT_SIZE);

        // Falls back to the first font if SansSerif is not available.
        selectedFont = 0;
        cachedFont = null;
        setExpanded(false);

        // The selection changes only if "SansSerif" is in the list. Otherwise index 0, set above,
        // stays.
        setFontName("SansSerif");
    }

    @Override
    protected void fireModelChanged() {
        super.fireModelChanged();
    }
}
