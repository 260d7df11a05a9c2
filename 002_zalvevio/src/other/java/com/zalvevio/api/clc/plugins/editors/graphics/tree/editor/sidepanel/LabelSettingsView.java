/*
 * Builds the label settings section as a ParameterPanel of synchronizers, each tying one control
 * to a getter and setter pair on LabelSettingsModel. In each pair, modelChanged copies the model
 * into the control and componentChanged copies the user's edit into the model. Every synchronizer
 * is kept in modelSynchronizers, and updateUI calls modelChanged on all of them to refresh the
 * view. createUI never calls modelChanged itself, so the controls show model values only after
 * updateUI has run. Two controls also set their enabled state from the model: align is disabled
 * when the model requires alignment, and connect is enabled only while labels are aligned.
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
 * Provides UI for the Labels settings section of the Tree Editor side panel.
 */
public class LabelSettingsView extends SidePanelView {
	private static final long serialVersionUID = 3477228242490662306L;

	private final LabelSettingsModel labelSettingsModel;
	/**
	 * Taken once in the constructor and read by the label color shadower each time it checks
	 * whether metadata controls the label text color.
	 */
	private final TreeMetadataLayoutModel metadataLayoutModel;
	/**
	 * Lists every control that updateUI must refresh. A control that is left out would keep its
	 * old state after the model changes.
	 */
	private final List<SidePanelModelViewSynchronizer> modelSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	/**
	 * Stays null until createUI builds the panel, and createUI relies on that to decide whether it
	 * has already run.
	 */
	private ParameterPanel panel = null;

	/**
	 * @param labelSettingsModel the model that is wrapped in this view.
	 */
	public LabelSettingsView(LabelSettingsModel labelSettingsModel) {
		super(labelSettingsModel);
		this.labelSettingsModel = labelSettingsModel;
		// Assigned before createUI runs, because the shadower created there reads this field.
		metadataLayoutModel = labelSettingsModel.getEditor().getMetadataLayoutModel();
		createUI();
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	private void createUI() {
		if (panel != null) {
			// already created
			return;
		}
		
		panel = new ParameterPanel();

		// Font
		SidePanelModelViewSynchronizer.FontSelector fontModelViewSynch = new SidePanelModelViewSynchronizer.FontSelector(labelSettingsModel, "Label font settings");
		modelSynchronizers.add(fontModelViewSynch);
		panel.addPair(fontModelViewSynch);

		//Label color
		SidePanelModelViewSynchronizer.ColorPicker labelColor = new SidePanelModelViewSynchronizer.ColorPicker("Choose the label color") {
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setColor(labelSettingsModel.getNameColor());
			}

			@Override
			public void componentChanged() {
				labelSettingsModel.setNameColor(getColor());
			}
		};
		modelSynchronizers.add(labelColor);
		// The shadower's metadataIsShadowing returns true when the metadata layout model has a
		// label text color category, meaning metadata sets the label color. The shadower is added
		// to modelSynchronizers as well, so updateUI refreshes it.
		NodeSettingsView.MetadataShadower labelColorShadower = new NodeSettingsView.MetadataShadower(NodeSettingsView.createColorComponent(labelColor, new JLabel("Label color"))){
			private static final long serialVersionUID = 1L;
			@Override
			public boolean metadataIsShadowing() {
				return metadataLayoutModel.getLabelTextColorCategory() != null;
			} };
		modelSynchronizers.add(labelColorShadower);
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		// REMAINDER puts the label color row on a full row of its own below the font controls, the
		// same way FontView lays out its rows.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.weightx = 1.0;
		fontModelViewSynch.getPanel().add(labelColorShadower, gc);

		// Hide overlapping labels
		SidePanelModelViewSynchronizer.CheckBox hideOverlappingLabels = new SidePanelModelViewSynchronizer.CheckBox("Hide overlapping labels"){
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getHideOverlappingLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setHideOverlappingLabels(isSelected());
			}
		};
		modelSynchronizers.add(hideOverlappingLabels);
		panel.addPair(hideOverlappingLabels);


		// Show/hide internal node labels
		SidePanelModelViewSynchronizer.CheckBox showInternalNodeLabels = new SidePanelModelViewSynchronizer.CheckBox("Show internal node labels"){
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

		// Show/hide leaf labels
		SidePanelModelViewSynchronizer.CheckBox showLeafLabels = new SidePanelModelViewSynchronizer.CheckBox("Show leaf node labels") {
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
		modelSynchronizers.add(showLeafLabels);
		panel.addPair(showLeafLabels);

		// Rotate subtree labels
		SidePanelModelViewSynchronizer.CheckBox rotateSubtreeText = new SidePanelModelViewSynchronizer.CheckBox("Rotate subtree labels"){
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
		modelSynchronizers.add(rotateSubtreeText);
		panel.addPair(rotateSubtreeText);

		// Align labels
		SidePanelModelViewSynchronizer.CheckBox alignLabels = new SidePanelModelViewSynchronizer.CheckBox("Align labels"){
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getAlignLabels());
				// When the model says labels must be aligned, the box is disabled, so the user
				// cannot clear it.
				setEnabled(!labelSettingsModel.mustAlignLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setAlignLabels(isSelected());
			}
		};
		modelSynchronizers.add(alignLabels);
		panel.addPair(alignLabels);

		// Connect labels to nodes, only enabled when labels are aligned
		SidePanelModelViewSynchronizer.CheckBox connectLabels = new SidePanelModelViewSynchronizer.CheckBox("Connect labels to nodes"){
			private static final long serialVersionUID = 1L;
			@Override
			public void modelChanged() {
				setSelected(labelSettingsModel.getConnectLabels());
				// This reads the model, not the align checkbox, so it does not matter in which
				// order updateUI refreshes the two boxes.
				setEnabled(labelSettingsModel.getAlignLabels());
			}
			@Override
			public void componentChanged() {
				labelSettingsModel.setConnectLabels(isSelected());
			}
		};
		modelSynchronizers.add(connectLabels);
		panel.addPair(connectLabels);
	}

	/**
	 * The model argument is not used, and every control refreshes from labelSettingsModel instead.
	 */
	public void updateUI(@SuppressWarnings("unused") SidePanelModel model) {
		for (SidePanelModelViewSynchronizer modelViewSynchronizer : modelSynchronizers) {
			modelViewSynchronizer.modelChanged();
		}
	}
}
