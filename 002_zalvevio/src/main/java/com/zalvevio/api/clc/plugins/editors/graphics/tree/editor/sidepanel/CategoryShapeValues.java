package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;

/**
 * Shape value storage for metadata categories. Default values are inspected to select the best available shape.
 */
final class CategoryShapeValues extends CategoryStringValues {
	public CategoryShapeValues(AbstractMetadataLayoutModel model) {
		super(model);
	}

	/**
	 * Candidate names in ShapesTools order. Among equally unused shapes, the earlier one is
	 * chosen.
	 */
	protected Iterable<String> getValues() {
		return ShapesTools.getShapeNames();
	}

	@Override
	protected String getDefaultValue() {
		// The first shape name is the fallback when no candidate is left.
		return (String)ShapesTools.getShapeNames().get(0);
	}
}
