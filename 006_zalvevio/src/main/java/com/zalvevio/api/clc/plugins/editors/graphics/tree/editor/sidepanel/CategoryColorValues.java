/*
 * Colour values for metadata category groups. Colours save and load as the same Color object. A
 * null group gets black; otherwise RandomColorUtils picks a colour from the category name and the
 * number of groups already coloured.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.graphics.graph.RandomColorUtils;

import java.awt.Color;
import java.util.Map;

public final class CategoryColorValues extends CategoryValue<Color> {


	public CategoryColorValues(AbstractMetadataLayoutModel model) {
		super(model);
	}

	@Override
	public Object saveValueToModel(Color value) {
		return value;
	}

	@Override
	public Color loadValueFromModel(Object object) {
		return (Color) object;
	}
	
	@Override
	protected Color getNewValue(String category, String group, Map<String, Color> otherGroupsValues) {
		if (group == null)
			return Color.BLACK;
		Color color = RandomColorUtils.getRandomColor(category, otherGroupsValues.size());
		return color;
	}
}
