/*
 * Builds the label settings side panel once, pairing each Swing control with the label settings
 * model through synchronizer objects. Each synchronizer copies model values into its control in
 * modelChanged and writes user edits back to the model in componentChanged. Every synchronizer is
 * kept in one list, so updateUI can refresh all controls after the model changes. The label color
 * picker is placed inside the font selector's panel rather than on a row of its own, and its panel
 * consults the editor's metadata layout model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Side panel view for label settings
 */
public class LabelSettingsView extends SidePanelView {

	private static final long serialVersionUID = 3477228242490662306L;
	private final LabelSettingsModel labelSettingsModel;
	/**
	 * Read only by the label color panel, to decide whether a metadata category is shadowing the
	 * fixed label color.
	 */
	private final TreeMetadataLayoutModel metadataLayoutModel;
	/**
	 * Every control that must follow the model goes in this list; a control added to the panel but
	 * not registered here would never be refreshed by updateUI.
	 */
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	/**
	 * Stays null until createUI runs, and getComponent returns whatever this holds.
	 */
	private ParameterPanel panel = null;

	/**
	 * Side panel view for label settings
	 */
	public LabelSettingsView(LabelSettingsModel model) {
		super(model);
		labelSettingsModel = model;
		// Must be assigned before createUI, because the shadowing check built there reads this
		// field.
		metadataLayoutModel = model.getEditor().getMetadataLayoutModel();
		createUI();
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	private void createUI() {

		// Guard so that a repeated call cannot build duplicate controls or register duplicate
		// synchronizers.
		if(panel != null) {
			return;
		}

		panel = new ParameterPanel();
		
		/* ---------------------------------------- Font settings and label color ----------------------------------------*/
		SidePanelModelViewSynchronizer.FontSelector fontView = new SidePanelModelViewSynchronizer.FontSelector(labelSettingsModel, "Label font settings");
		// Registered so that updateUI pushes model font values into the font selector.
		modelSynchronizers.add(fontView);
		panel.addPair(fontView);

		SidePanelModelViewSynchronizer.ColorPicker labelColorFixedColor = new SidePanelModelViewSynchronizer.ColorPicker("Choose the label color") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setColor(labelSettingsModel.getNameColor());
			}
			@Override
			public void componentChanged() {
				// Writes the picked color straight to the model; modelChanged does the reverse
				// when the model is refreshed.
				labelSettingsModel.setNameColor(getColor());
			}
		};
		modelSynchronizers.add(labelColorFixedColor);
		// The picker is wrapped in a shadower that is itself registered as a synchronizer;
		// metadataIsShadowing returns true whenever the metadata layout has a label text color
		// category, and false when that category is null.
		NodeSettingsView.MetadataShadower labelColorFixedColorPanel = new NodeSettingsView.MetadataShadower(NodeSettingsView.createColorComponent(labelColorFixedColor, new JLabel("Label color"))) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelTextColorCategory() != null;
			}
		};
		modelSynchronizers.add(labelColorFixedColorPanel);

		// These constraints make the color row fill the remaining columns of the font panel's grid
		// and take all extra horizontal space.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		// Added to the font selector's own panel, not to the parameter panel, so label color
		// appears inside the font group.
		fontView.getPanel().add(labelColorFixedColorPanel, c);

		/* ---------------------------------------- Hide overlapping labels ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox hideOverlaps = new SidePanelModelViewSynchronizer.CheckBox("Hide overlapping labels") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getHideOverlappingLabels());
			}
			@Override
			public void componentChanged() {
				// The checkbox state goes straight to the model; the remaining checkboxes below
				// follow the same two-way pattern.
				labelSettingsModel.setHideOverlappingLabels(isSelected());
			}
		};
		modelSynchronizers.add(hideOverlaps);
		panel.addPair(hideOverlaps);
		
		/* ---------------------------------------- Show internal node labels ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox showInternalNodeLabels = new SidePanelModelViewSynchronizer.CheckBox("Show internal node labels") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.showInternalNodeLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setShowInternalNodeLabels(isSelected());
			}
		};
		modelSynchronizers.add(showInternalNodeLabels);
		panel.addPair(showInternalNodeLabels);

		/* ---------------------------------------- Show leaf node labels ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox showLeafNodeLabels = new SidePanelModelViewSynchronizer.CheckBox("Show leaf node labels") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getShowLeafLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setShowLeafLabels(isSelected());
			}
		};
		modelSynchronizers.add(showLeafNodeLabels);
		panel.addPair(showLeafNodeLabels);
		
		/* ---------------------------------------- Rotate subtree labels ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox rotateSubtreeLabels = new SidePanelModelViewSynchronizer.CheckBox("Rotate subtree labels") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getRotateSubtreeText());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setRotateSubtreeText(isSelected());
			}
		};
		modelSynchronizers.add(rotateSubtreeLabels);
		panel.addPair(rotateSubtreeLabels);

		/* ---------------------------------------- Align labels ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox alignLabels = new SidePanelModelViewSynchronizer.CheckBox("Align labels") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getAlignLabels());
				// The checked state always comes from getAlignLabels, but the box is disabled
				// whenever mustAlignLabels is true, so the user cannot turn alignment off then.
				setEnabled(!labelSettingsModel.mustAlignLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setAlignLabels(isSelected());
			}
		};
		modelSynchronizers.add(alignLabels);
		panel.addPair(alignLabels);

		/* ---------------------------------------- Connect labels to nodes ----------------------------------------*/
		SidePanelModelViewSynchronizer.CheckBox connectLabelsToNodes = new SidePanelModelViewSynchronizer.CheckBox("Connect labels to nodes") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getConnectLabels());
				// Enabled only while labels are aligned; for example, with alignment off the box
				// still shows the stored value but cannot be changed.
				setEnabled(labelSettingsModel.getAlignLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setConnectLabels(isSelected());
			}
		};
		modelSynchronizers.add(connectLabelsToNodes);
		panel.addPair(connectLabelsToNodes);

	}

	/**
	 * Ignores the model argument and re-reads labelSettingsModel through each synchronizer, in the
	 * order they were added in createUI.
	 */
	public void updateUI(SidePanelModel model) {
		for(SidePanelModelViewSynchronizer modelSynchronizer: modelSynchronizers) {
			modelSynchronizer.modelChanged();
		}
	}

}
