/*
 * Swing view for the background settings, laid out on a ParameterPanel with a "Show label
 * background" check box and a background color picker. Each control is a synchronizer:
 * componentChanged writes the user's choice into the BackgroundSettingsModel, and modelChanged
 * reads it back. Each control is wrapped in a NodeSettingsView.MetadataShadower that reports
 * shadowing whenever the tree metadata layout model has a label background color category.
 * updateUI refreshes the controls and their wrappers through modelSynchronizers.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class BackgroundSettingsView extends SidePanelView{

	private static final long serialVersionUID = 3477228242490662306L;

	private final BackgroundSettingsModel backgroundSettingsModel;

	private final TreeMetadataLayoutModel metadataLayoutModel;

	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();

	private ParameterPanel panel = null;

	/**
	 * Constructor. Creates a new {@link BackgroundSettingsView} for presenting
	 * the background settings in a {@code TreeEditor}
	 *
	 * @param model the model containing the settings to use for the view
	 */
	public BackgroundSettingsView(BackgroundSettingsModel model) {
		super(model);

		this.backgroundSettingsModel = model;
		// Read once from the editor and kept so both shadowers can ask it for the label background
		// color category.
		metadataLayoutModel = backgroundSettingsModel.getEditor().getMetadataLayoutModel();

		// Both fields are assigned before the UI is built, so the anonymous classes created there
		// never read an unset field.
		createUI();
	}

	@Override
	public JComponent getComponent() {
		// Non-null after construction, since the constructor always calls createUI.
		return panel;
	}

	private void createUI() {
		// Makes createUI run at most once, so a second call cannot add duplicate controls to the
		// panel or to modelSynchronizers.
		if(panel != null){
			return;
		}

		panel = new ParameterPanel();

		SidePanelModelViewSynchronizer.CheckBox showLabelBackground = new SidePanelModelViewSynchronizer.CheckBox("Show label background") {
			private static final long serialVersionUID = 1L;

			@Override
			public void modelChanged() {
				this.setSelected(backgroundSettingsModel.getShowBackground());
			}

			@Override
			public void componentChanged() {
				backgroundSettingsModel.setShowBackground(this.isSelected());
			}
		};
		// Registered so that updateUI pushes the model value into the check box.
		modelSynchronizers.add(showLabelBackground);

		NodeSettingsView.MetadataShadower showLabelBackgroundPanel = new NodeSettingsView.MetadataShadower(showLabelBackground) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelBackgroundColorCategory() != null;
			}
		};
		// The wrapper is a synchronizer as well and is registered after the check box it wraps;
		// only the wrapper is added to the panel.
		modelSynchronizers.add(showLabelBackgroundPanel);
		panel.addPair(showLabelBackgroundPanel);

		SidePanelModelViewSynchronizer.ColorPicker backgroundColorFixedColor = new SidePanelModelViewSynchronizer.ColorPicker("Choose the background color") {
			private static final long serialVersionUID = 1L;

			@Override
			public void modelChanged() {
				this.setColor(backgroundSettingsModel.getBackgroundColor());
			}

			@Override
			public void componentChanged() {
				backgroundSettingsModel.setBackgroundColor(this.getColor());
				// Choosing a fixed color sets the label background color category to null, which
				// is the value both metadataIsShadowing checks test against.
				backgroundSettingsModel.getEditor().getMetadataLayoutModel().setLabelBackgroundColorCategory(null);
			}
		};
		modelSynchronizers.add(backgroundColorFixedColor);

		NodeSettingsView.MetadataShadower backgroundColorFixedColorPanel = new NodeSettingsView.MetadataShadower(NodeSettingsView.createColorComponent(
				backgroundColorFixedColor, new JLabel("Background color"))) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelBackgroundColorCategory() != null;
			}
		};
		modelSynchronizers.add(backgroundColorFixedColorPanel);
		panel.addPair(backgroundColorFixedColorPanel);
	}

	/**
	 * The model argument is not used; every synchronizer re-reads backgroundSettingsModel, in the
	 * order it was registered.
	 */
	public void updateUI(final SidePanelModel model) {
		for (SidePanelModelViewSynchronizer modelSynchronizer : this.modelSynchronizers) {
			modelSynchronizer.modelChanged();
		}
	}

}
