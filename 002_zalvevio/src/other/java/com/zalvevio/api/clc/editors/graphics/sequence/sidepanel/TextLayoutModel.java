/*
 * Holds text formatting settings for a side panel: a bold flag, a font chosen by index into the
 * loaded font names, and a text size chosen by index into a fixed list of sizes. Setters notify
 * listeners only when a value actually changes. A Font built from the bold flag and the font name
 * is cached until either of them changes. saveModel and loadModel persist the three settings in a
 * State under string keys, with the size kept as an index rather than in points.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.FontLoader;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

public class TextLayoutModel extends SidePanelModel {

	private static final String KEY_IS_BOLD = "isBold";

	private static final String KEY_FONT_NAME = "fontName";

	private static final String KEY_TEXT_SIZE_INDEX = "textSizeIndex";

	/**
	 * getFont always uses this point size; the chosen text size reaches callers through
	 * getFontSize and getZoomFactorToGetFontSize instead.
	 */
	public static final int sizeOfReturnedFont = 12;
	
	private static final List<Integer> TEXT_SIZES = Arrays.asList(7,8,9,10,11,12,14,16,18,24);
	/**
	 * Filled by the static block in the same order as TEXT_SIZES, so combo index i shows
	 * TEXT_SIZES.get(i).
	 */
	private static final String[] TEXT_SIZE_NAMES = new String[TEXT_SIZES.size()];
	private static final int DEFAULT_SELECTED_FONT_SIZE = 12;
	
	private Font cachedFont = null;

	private boolean isBold;
	private List<String> fontNames;
	/**
	 * Index into fontNames.
	 */
	private int selectedFont;
	/**
	 * Index into TEXT_SIZES, not a point size; for example, index 5 means 12 points.
	 */
	private int textSize;

	static{
		for ( int i = 0; i < TEXT_SIZES.size(); i++ ) {
			TEXT_SIZE_NAMES[i] = TEXT_SIZES.get(i).toString();
		}
	}
	
	public TextLayoutModel() {
		super("Text format");
		fontNames = FontLoader.getFontNames();
		setToFactory();
	}
	
	/**
	 * Each key is optional, and a missing one leaves the current value in place. The cache is
	 * cleared and listeners are notified once at the end.
	 */
	public void loadModel(State state) {
		Boolean b = (Boolean) state.get(KEY_IS_BOLD, Boolean.class);
		if ( null != b ) {
			isBold = b.booleanValue();
		} 
		String fontName = (String) state.get(KEY_FONT_NAME, String.class);
		if ( null != fontName ) {
			// A saved font name that is not among the loaded names is ignored by setFontName, so
			// the current font stays.
			setFontName(fontName);
		}
		Integer i = (Integer) state.get(KEY_TEXT_SIZE_INDEX, Integer.class);
		if ( null != i ) {
			textSize = i.intValue();
		}
		
		cachedFont = null;
		fireModelChanged();
	}
	
	public State saveModel() {
		State s = new State();
		s.put(KEY_IS_BOLD, isBold);
		s.put(KEY_FONT_NAME, getFontName());
		s.put(KEY_TEXT_SIZE_INDEX, textSize);
		return s;
	}

	public boolean isBold() {
		return isBold;
	}
	
	public void setBold(boolean b) {
		if ( b == isBold ) return;
		isBold = b;
		cachedFont = null;
		fireModelChanged();
	}

	public String[] getFontNames() {
		return (String[]) fontNames.toArray(new String[0]);
	}
	
	public int getFontNumber() {
		return selectedFont;
	}

	public void setFontNumber(int f) {
		if ( selectedFont == f ) return;
		selectedFont = f;
		cachedFont = null;
		fireModelChanged();
	}
	
	/*
	 * Returns the name of the font.
	 */
	public String getFontName(){	
		return (String) fontNames.get(selectedFont);		
	}
		
	public void setFontName(String font){
		// indexOf gives -1 for an unknown name, and that case is skipped.
		int i = fontNames.indexOf(font);
		if(0 <= i ){
			setFontNumber(i);
		}
	}
	
	public Font getFont() {
		if ( null == cachedFont ) {
			int style = Font.PLAIN;
			if (isBold) style |= Font.BOLD;
			cachedFont = new Font(getFontName(), style, sizeOfReturnedFont);
		}
		return cachedFont;
	}
	
	public String[] getTextSizeNames() {
		return TEXT_SIZE_NAMES;
	}
	
	public int getTextSize() {
		return textSize;
	}

	/**
	 * The cached Font does not need clearing here because it is built at the fixed
	 * sizeOfReturnedFont.
	 */
	public void setTextSize(int ts) {
		if ( textSize == ts ) return;
		textSize = ts;
		fireModelChanged();
	}
	
	public float getFontSize() {
		return TEXT_SIZES.get(textSize).intValue();
	}
	
	/**
	 * Index 8 (18 points) gives 18 / 12 = 1.5; the default index gives 1.0.
	 */
	public double getZoomFactorToGetFontSize() {
		return getFontSize() / (double) DEFAULT_SELECTED_FONT_SIZE;
	}

	
	public String getId() {
		return "TextLayoutModel";
	}


	public void setToFactory() {
		isBold = false;
		// indexOf(12) gives index 5.
		textSize = TEXT_SIZES.indexOf(DEFAULT_SELECTED_FONT_SIZE);
		selectedFont = 0;
		cachedFont = null;
		setExpanded(false);
		// If "SansSerif" is not among the loaded names, the index 0 set above remains.
		setFontName("SansSerif");
	}

	protected void fireModelChanged() {
		super.fireModelChanged();
	}
}
