/*
 * Binds the color picker panel to one metadata category of an AbstractMetadataLayoutModel. The
 * values are the category's groups, and colors are read and stored per category and group.
 * Reordering is switched off.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.Color;
import java.util.List;

public class SettingsPanelColorPicker extends SettingsPanelColorAndOrderPicker {
	private static final long serialVersionUID = 1L;
	public SettingsPanelColorPicker(AbstractMetadataLayoutModel model, String category) {
		super(new MetadataLayoutModelSettingsPanelColorAndOrderPickerStrategy(model, category));
	}

	/**
	 * This strategy does not support reorder of values since the values defined
	 * by the metadata category
	 * @see SettingsPanelColorAndOrderPicker
	 */
	private static class MetadataLayoutModelSettingsPanelColorAndOrderPickerStrategy implements Strategy {
		/**
		 * The model and category are fixed per instance, so every lookup and write goes to the
		 * same category.
		 */
		private final AbstractMetadataLayoutModel model;
		private final String category;

		public MetadataLayoutModelSettingsPanelColorAndOrderPickerStrategy(AbstractMetadataLayoutModel model, String category) {
			this.model = model;
			this.category = category;
		}

		@Override
		public List<String> getValues() {
			// Read by the base constructor and again by the list widget. Groups that appear in the
			// category later have no picker row.
			return model.getCategoryGroups(category);
		}

		@Override
		public void setValuesInOrder(List<String> values) {
			// Any reorder request fails with an exception. isReorderSupported returning false
			// tells the list widget that reordering is off.
			throw new UnsupportedOperationException("Did not expect ordering to be modified");
		}

		@Override
		public void setColor(String value, Color color) {
			model.setColor(category, value, color);
		}

		@Override
		public Color getColor(String value) {
			return model.getColor(category, value);
		}

		@Override
		public boolean isReorderSupported() {
			return false;
		}
	}
}
