package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.editors.graph.DotType;

import java.util.LinkedList;
import java.util.List;

/**
 * Dot type value storage for metadata categories. Default values are inspected to select the best available dot.
 */
public final class CategoryDotTypeValues extends CategoryStringValues {
	/**
	 * Candidate names in DotType.VALUES order. Among equally unused dots, the earlier one in this
	 * list is chosen.
	 */
	private List<String> values = new LinkedList<String>();
	
	public CategoryDotTypeValues(AbstractMetadataLayoutModel model) {
		super(model);
		for (DotType value : DotType.VALUES) {
			values.add(value.toString());
		}
	}
	
	protected Iterable<String> getValues() {
		return values;
	}

	@Override
	protected String getDefaultValue() {
		// Fallback used only when no candidate remains after "None" is removed.
		return DotType.NONE.toString();
	}
}
