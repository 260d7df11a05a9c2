/*
 * Shows one color picker per value group of a metadata category, each reading and writing that
 * group's color on an AbstractMetadataLayoutModel, inside a scroll pane of fixed preferred size.
 * The group list is read once at construction, so groups added later get no picker; modelChanged
 * only refreshes the colors of the existing pickers.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SettingsPanelColorPicker extends SidePanelModelViewSynchronizer.Panel {
	private static final long serialVersionUID = 1L;
	private final String category;
	private final List<SidePanelModelViewSynchronizer> colorPickerSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private AbstractMetadataLayoutModel model;
	/**
	 * Label shown for a null group; the picker for that row still passes null as the group to the
	 * model.
	 */
	private final static String EMPTY_CATEGORY_GROUP_NAME_HTML = "<html><i>Unknown</i></html>";
	private final static int METADATA_SELECTION_WIDTH = 240;
	private final static int METADATA_GROUP_VALUES_PANE_HEIGHT = 100;
	
	public SettingsPanelColorPicker(AbstractMetadataLayoutModel model, String category) {
		this.category = category;
		this.model = model;
		createUI();
	}
	
	private void createUI() {
		List<String> groups = model.getCategoryGroups(category);
		JPanel colorPanel = new JPanel();
		// Zero rows with one column stacks the pickers vertically, one per group, however many
		// there are.
		colorPanel.setLayout(new GridLayout(0, 1));
		for(final String group : groups) {
			SidePanelModelViewSynchronizer.ColorPicker picker = new SidePanelModelViewSynchronizer.ColorPicker("Choose the color for this value") {
				private static final long serialVersionUID = 1L;
				@Override
				public void modelChanged() {
					this.setColor(model.getColor(category, group));
				}
				@Override
				public void componentChanged() {
					model.setColor(category, group, this.getColor());
				}
			};
			// Loads the current color straight away, before any outside call to modelChanged.
			picker.modelChanged();
			colorPickerSynchronizers.add(picker);
			colorPanel.add(NodeSettingsView.createColorComponent(picker, new JLabel(group == null ? EMPTY_CATEGORY_GROUP_NAME_HTML : group)));
		}
		JScrollPane scrollPane = new JScrollPane(colorPanel);
		scrollPane.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, METADATA_GROUP_VALUES_PANE_HEIGHT));
		// Scrolls 16 pixels per wheel or arrow step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		this.add(scrollPane);
		setPreferredWidth(this, METADATA_SELECTION_WIDTH);
	}
	
	@Override
	public void modelChanged() {
		for(SidePanelModelViewSynchronizer colorSync : colorPickerSynchronizers)
			colorSync.modelChanged();
	}
	
	@Override
	public void componentChanged() {
	}
	
	private void setPreferredWidth(JComponent component, int width) {
		// Keeps the current preferred height and only fixes the width.
		component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
	}
}
