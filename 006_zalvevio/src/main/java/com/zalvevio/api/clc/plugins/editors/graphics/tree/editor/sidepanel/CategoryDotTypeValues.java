/*
 * String values for metadata categories, limited to visible dot shapes. The offered values are the
 * names of DotType.VISIBLE_DOTS, and the default is DOT. getNewValue keeps the parent class's
 * choice only if it parses to a visible dot type, and otherwise falls back to DOT.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.editors.graph.DotType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class CategoryDotTypeValues extends CategoryStringValues {

	/**
	 * Filled once in the constructor, in the iteration order of VISIBLE_DOTS.
	 */
	private List<String> values = new LinkedList<String>();

	public CategoryDotTypeValues(AbstractMetadataLayoutModel model) {
		super(model);
		for(DotType dt : DotType.VISIBLE_DOTS){
			values.add(dt.toString());
		}
	}

	@Override
	protected Iterable<String> getValues() {
		return values;
	}

	@Override
	protected String getDefaultValue() {
		return DotType.DOT.toString();
	}
	
	@Override
	protected String getNewValue(String category, String group, Map<String, String> otherGroupsValues) {
		String newValue = super.getNewValue(category, group, otherGroupsValues);
		DotType dt = DotType.tryGetFromString(newValue);
		if(dt != null && DotType.VISIBLE_DOTS.contains(dt)){
			return newValue;
		}
		return getDefaultValue();
	}

}
