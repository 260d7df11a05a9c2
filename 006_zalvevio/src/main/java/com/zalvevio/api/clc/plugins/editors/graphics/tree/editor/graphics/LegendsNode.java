/*
 * Lets callers address legend categories by caption string. Each string overload resolves the
 * caption to a category, then hands it to the matching category-based method of
 * MultipleCategoryLegendNode, which uses the environment built from the editor in the constructor.
 * A caption that is null or not found returns an empty list, placeholder text, no change or false,
 * instead of an error.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.legend.LegendCategory;
import com.zalvevio.api.clc.graphics.legend.LegendItem;
import com.zalvevio.api.clc.graphics.legend.MultipleCategoryLegendNode;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.LegendDisplayEditorModel;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LegendsNode extends MultipleCategoryLegendNode {

	public LegendsNode(LegendDisplayEditorModel editor) {
		super(new LegendDisplayEditorModelAsLegendNodeEnvironment(editor));
	}

	protected List<String> getCategoryGroups(String category) {
		LegendCategory cat = findCategory(category);
		if (cat != null) {
			List<? extends LegendItem> items = getItems(cat);
			return LegendItem.getCaptions(items);
		}
		return Collections.emptyList();
	}

	protected String getLegendDisplayAsText(String category) {
		LegendCategory cat = findCategory(category);
		if (cat != null) return getLegendDisplayAsText(cat);
		// For example, a missing caption "Host" returns "-not found: Host-".
		return "-not found: " + category + "-";
	}

	protected void stickToEdges(String category, Rectangle2D.Float r, double width, double height) {
		LegendCategory cat = findCategory(category);
		if (cat != null) stickToEdges(cat, r, width, height);

	}

	protected void updateStickToEdges(String s, Rectangle2D.Float r, double width, double height) {
		LegendCategory cat = findCategory(s);
		if (cat != null) updateStickToEdges(cat, r, width, height);
	}

	protected boolean categoryDefinesColors(String s) {
		LegendCategory cat = findCategory(s);
		if (cat != null) return categoryDefinesColors(cat);

		return false;
	}

	/**
	 * Searches a freshly fetched category list from the start, and the first category whose
	 * caption equals the argument wins, so duplicate captions resolve to the earliest one.
	 */
	private LegendCategory findCategory(String category) {
		if (category == null) return null;
		Collection<? extends LegendCategory> categories = getCategories();
		for (LegendCategory cat : categories) {
			if (category.equals(cat.getCaption())) return cat;
		}

		return null;
	}

	protected List<String> getActiveLegends() {
		List<? extends LegendCategory> categories = getVisibleCategories();
		return LegendCategory.getCaptions(categories);
	}

}
