/*
 * Adapts a LegendDisplayEditorModel to the environment a MultipleCategoryLegendNode reads its data
 * from, and answers each query by forwarding it to the editor or to the editor's metadata layout
 * model. Categories and items cross the boundary as strings. Category names from the model are
 * wrapped into DefaultLegendCategory objects, and LegendCategory and LegendItem arguments are
 * turned back into strings with asString before the model is asked. The only state kept is the
 * editor, so every answer reflects the editor's state at the time of the call.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.legend.DefaultLegendCategory;
import com.zalvevio.api.clc.graphics.legend.DefaultLegendItem;
import com.zalvevio.api.clc.graphics.legend.LegendCategory;
import com.zalvevio.api.clc.graphics.legend.LegendDisplayModel;
import com.zalvevio.api.clc.graphics.legend.LegendItem;
import com.zalvevio.api.clc.graphics.legend.MultipleCategoryLegendNode;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.LegendDisplayEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.CategoryAttachment;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LegendDisplayEditorModelAsLegendNodeEnvironment implements MultipleCategoryLegendNode.Environment {
	private final LegendDisplayEditorModel editor;

	public LegendDisplayEditorModelAsLegendNodeEnvironment(LegendDisplayEditorModel editor) {
		this.editor = editor;
	}

	public Font getFont() {
		return editor.getMetadataLayoutModel().getFont();
	}

	public double getContainerHeight() {
		return editor.getEditorHeight();
	}

	public double getContainerWidth() {
		return editor.getEditorWidth();
	}

	public LegendDisplayModel getLegendDisplayModel() {
		return editor.getMetadataLayoutModel();
	}

	public List<DefaultLegendCategory> getCategories() {
		AbstractMetadataLayoutModel m = editor.getMetadataLayoutModel();
		Set<String> cats = m.getCategories();
		return DefaultLegendCategory.fromStrings(cats);
	}

	public List<DefaultLegendItem> getItems(LegendCategory category) {
		AbstractMetadataLayoutModel md = editor.getMetadataLayoutModel();
		String s = DefaultLegendCategory.asString(category);
		List<CategoryAttachment> categoryAttachments = md.getCategoryAttachments(s);
		categoryAttachments.remove(TreeMetadataLayoutModel.PhyloCategoryAttachment.LABEL_TEXT);
		if (categoryAttachments.size() == 0) return Collections.emptyList();
		// A category whose attachments consist only of the label text returns no legend items,
		// even when it has groups.
		List<String> groups = md.getCategoryGroups(s);

		// Item captions are the category's groups, in the order the model returns them.
		return DefaultLegendItem.fromStrings(groups);
	}

	/**
	 * The view's upper-left corner comes from the editor's horizontal and vertical view positions,
	 * not from the container size.
	 */
	public double getMinX() {
		return editor.getHorizontalViewPosition();
	}

	public double getMinY() {
		return editor.getVerticalViewPosition();
	}

	/**
	 * This is the scroll pane width, as opposed to the full editor width returned by
	 * getContainerWidth.
	 */
	public double getVisibleWidth() {
		return editor.getScrollPaneWidth();
	}

	public boolean isShowCategory(LegendCategory category) {
		String s = DefaultLegendCategory.asString(category);
		return editor.getLegendHelper().isDisplayed(s);
	}

	public double getZoomFactor() {
		return editor.getZoomFactor();
	}

	/**
	 * Returns true as soon as any attachment carries COLOR values, and false for a category with
	 * no attachments.
	 */
	public boolean isCategoryDefinesColor(LegendCategory category) {
		String s = DefaultLegendCategory.asString(category);
		List<CategoryAttachment> attachments = editor.getMetadataLayoutModel().getCategoryAttachments(s);
		for (CategoryAttachment attachment : attachments) {
			if (attachment.getValueType() == AbstractMetadataLayoutModel.CategoryValueType.COLOR) return true;
		}

		return false;
	}

	public Color getColor(LegendCategory category, LegendItem item) throws UnsupportedOperationException {
		String categoryName = DefaultLegendCategory.asString(category);
		String group = DefaultLegendItem.asString(item);
		AbstractMetadataLayoutModel m = editor.getMetadataLayoutModel();
		return m.getColor(categoryName, group);
	}

	/**
	 * Produces one caption per attachment, in the model's order. Unlike getItems, this does not
	 * filter out the label text attachment.
	 */
	public List<String> getAdditionalDescriptions(LegendCategory category) {
		String categoryName = DefaultLegendCategory.asString(category);
		AbstractMetadataLayoutModel m = editor.getMetadataLayoutModel();
		List<CategoryAttachment> categoryAttachments = m.getCategoryAttachments(categoryName);
		List<String> captions = new ArrayList<String>(categoryAttachments.size());
		for (CategoryAttachment categoryAttachment : categoryAttachments) {
			captions.add(categoryAttachment.getCaption());
		}
		return captions;
	}

	public MouseMode getMouseMode() {
		return editor.getMouseMode();
	}

	public void setMouseMode(MouseMode mouseMode) {
		editor.setMouseMode(mouseMode);
	}

}
