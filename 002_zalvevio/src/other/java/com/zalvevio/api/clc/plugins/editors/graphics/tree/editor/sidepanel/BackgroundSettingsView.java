/*
 * Builds a parameter panel with a label-background checkbox and a background color picker, each
 * bound to BackgroundSettingsModel through a synchronizer. Each control is wrapped in a
 * MetadataShadower that reports shadowing whenever the metadata layout model has a label
 * background color category. Every synchronizer goes into one list, so updateUI can push model
 * values into all components in the order they were created.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class BackgroundSettingsView extends SidePanelView {
	private static final long serialVersionUID = 3477228242490662306L;

	private final BackgroundSettingsModel backgroundSettingsModel;
	private final TreeMetadataLayoutModel metadataLayoutModel;

	/**
	 * Holds the checkbox, the picker and both shadowers; updateUI calls modelChanged on each of
	 * them.
	 */
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private ParameterPanel panel = null;

	public BackgroundSettingsView(BackgroundSettingsModel backgroundSettingsModel) {
		super(backgroundSettingsModel);
		this.backgroundSettingsModel = backgroundSettingsModel;
		this.metadataLayoutModel = backgroundSettingsModel.getEditor().getMetadataLayoutModel();
		createUI();
	}
	@Override
	public JComponent getComponent() {
		return panel;
	}

	@SuppressWarnings("serial")
	private void createUI() {
		// This guard keeps a second call from replacing the panel and duplicating the
		// synchronizers.
		if(panel!=null) return; // ui already created

		panel = new ParameterPanel();

		SidePanelModelViewSynchronizer.CheckBox showBackgroundComponent = new SidePanelModelViewSynchronizer.CheckBox("Show label background") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(backgroundSettingsModel.getShowBackground());
			}
			@Override
			public void componentChanged() {
				backgroundSettingsModel.setShowBackground(isSelected());
			}
		};
		modelSynchronizers.add(showBackgroundComponent);

		// The shadower, not the bare checkbox, goes into the panel, so both are registered for
		// model updates.
		NodeSettingsView.MetadataShadower metadataShadower1 = new NodeSettingsView.MetadataShadower(showBackgroundComponent) {
			private static final long serialVersionUID = 1L;

			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelBackgroundColorCategory() != null;
			}
		};
		modelSynchronizers.add(metadataShadower1);
		panel.addPair(metadataShadower1);

		SidePanelModelViewSynchronizer.ColorPicker colorPicker = new SidePanelModelViewSynchronizer.ColorPicker("Choose the background color") {
			private static final long serialVersionUID = 1L;

			@Override
			public void modelChanged() {
				setColor(backgroundSettingsModel.getBackgroundColor());
			}

			@Override
			public void componentChanged() {
				backgroundSettingsModel.setBackgroundColor(getColor());
				// Choosing a color explicitly clears the metadata color category, so both
				// shadowers stop reporting shadowing on their next check.
				backgroundSettingsModel.getEditor().getMetadataLayoutModel().setLabelBackgroundColorCategory(null);
			}
		};
		modelSynchronizers.add(colorPicker);
		NodeSettingsView.MetadataShadower metadataShadower2 = new NodeSettingsView.MetadataShadower(NodeSettingsView.createColorComponent(colorPicker, new JLabel("Background color")
		)) {
			private static final long serialVersionUID = 1L;

			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelBackgroundColorCategory() != null;
			}
		};
		modelSynchronizers.add(metadataShadower2);
		panel.addPair(metadataShadower2);
	}

	public void updateUI(SidePanelModel sidePanelModel) {
		// Pulls the current model values into every component; the model passed in is not read.
		for(SidePanelModelViewSynchronizer synchronizer : modelSynchronizers) synchronizer.modelChanged();
	}
}
