package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.Color;
import java.util.Map;

/**
 * Color value storage for metadata categories. Values are set automatically when a character of a category is selected
 * for the first time. The algorithm used to selected colors should result in well-spaced, easily distinguishable
 * colors.
 */
public final class CategoryColorValues extends CategoryValue<Color> {
	public CategoryColorValues(AbstractMetadataLayoutModel model) {
		super(model);
	}

	public Object saveValueToModel(Color value) {
		return value;
	}

	public Color loadValueFromModel(Object state) {
		return (Color)state;
	}

	private static final float GOLDEN_RATIO_CONJUGATE = 0.618034f;
	
	/**
	 * A null character gets black. Otherwise the hue starts from the low 16 bits of the category
	 * hash, scaled to 0..1, and moves on by the golden ratio conjugate for each character already
	 * coloured. getHSBColor keeps only the fractional part of the hue, so a third character (size
	 * 2) lands 1.236, that is 0.236, around the wheel.
	 */
	protected Color getNewValue(String category, String character, Map<String, Color> characterToColor) {
		Color color;
		if (character == null) {
			color = Color.black;
		}
		else {
			int categoryHash = (category.hashCode() & 65535);
			float tonalValue = (float)categoryHash / 65535 + GOLDEN_RATIO_CONJUGATE * (float)characterToColor.size();
			color = Color.getHSBColor(tonalValue, 0.95f, 0.85f);
		}
		return color;
	}
}
