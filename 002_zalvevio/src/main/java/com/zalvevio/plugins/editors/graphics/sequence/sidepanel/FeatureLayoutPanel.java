/*
 * Builds a side panel of checkboxes and combo boxes that controls how sequence features are drawn.
 * Each control's item listener writes its value straight into the FeatureLayoutModel, and updateUI
 * runs the other way, pushing model state back into the controls. The combo boxes are filled from
 * mode lists the model supplies; updateUI rebuilds the position and name combos when the model's
 * lists change, while the spread combo keeps the list it was built with. When features are hidden,
 * every setting except the show-annotations box is disabled.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A sidebar panel for controlling the layout of features in a sequence view.
 */
public class FeatureLayoutPanel extends SidePanelView {

	private static final long serialVersionUID = 5874788838210993999L;
	
	private ParameterPanel panel;
	/**
	 * Created at declaration, so it already exists when the constructor body attaches its
	 * listener.
	 */
	private JCheckBox showAnnotationsBox = new JCheckBox("Show annotations");
	private JCheckBox arrowsBox;
	private JCheckBox gradientsBox;
	private JComboBox<FeatureSpreadMode> spreadCombo;
	private JComboBox<FeaturePositionMode> positionCombo;
	private JComboBox<FeatureNameMode> nameCombo;
	private ParameterPair offsetPair;
	private ParameterPair positionPair;
	private ParameterPair labelPair;
	/**
	 * nameModes and positionModes keep the lists last used to fill their combos, so updateUI can
	 * detect a change with equals.
	 */
	private List<FeatureNameMode> nameModes;
	private List<FeaturePositionMode> positionModes;
	
	public FeatureLayoutPanel(final FeatureLayoutModel layoutModel) {
		super(layoutModel);
		
		// The checkbox listeners run on both selection and deselection and forward the current
		// state; a setSelected call in updateUI that changes the box also fires them, writing back
		// the value just read from the model.
		showAnnotationsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				layoutModel.setShowFeatures(showAnnotationsBox.isSelected());
			}
		});
		
		arrowsBox = new JCheckBox("Show arrows");
		arrowsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				layoutModel.setShowArrows(arrowsBox.isSelected());
			}
		});
		gradientsBox = new JCheckBox("Use gradients");
		gradientsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				layoutModel.setShowGradients(gradientsBox.isSelected());
			}
		});
		// Filled once from the model's spread modes; updateUI only reselects an item and never
		// refreshes this list.
		spreadCombo = new JComboBox<FeatureSpreadMode>(layoutModel.getFeatureSpreadModes().toArray(new FeatureSpreadMode[0]));
		spreadCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one, so only the new item is passed to the model.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					layoutModel.setFeatureSpread((FeatureSpreadMode) e.getItem());
				}
			}
		});
		positionModes = layoutModel.getFeaturePositionModes();
		positionCombo = new JComboBox<FeaturePositionMode>(positionModes.toArray(new FeaturePositionMode[0]));
		positionCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					layoutModel.setFeaturePositionMode((FeaturePositionMode) e.getItem());
				}
			}
		});
		nameModes = layoutModel.getFeatureNameModes();
		nameCombo = new JComboBox<FeatureNameMode>(nameModes.toArray(new FeatureNameMode[0]));
		nameCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					layoutModel.setFeatureNameMode((FeatureNameMode) e.getItem());
				}
			}
		});
		
		// The order of addPair calls fixes the top-to-bottom order of controls in the panel.
		panel = new ParameterPanel();
		panel.addPair(showAnnotationsBox);
		positionPair = new ParameterPair("Position", positionCombo);
		panel.addPair(positionPair);
		offsetPair = new ParameterPair("Offset", spreadCombo);
		panel.addPair(offsetPair);
		labelPair = new ParameterPair("Label", nameCombo);
		panel.addPair(labelPair);
		panel.addPair(arrowsBox);
		panel.addPair(gradientsBox);
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	public void updateUI(SidePanelModel model) {
		// The model argument is not used; state is read from getModel(), which must be a
		// FeatureLayoutModel.
		FeatureLayoutModel layoutModel = (FeatureLayoutModel) getModel();
		showAnnotationsBox.setSelected(layoutModel.showFeatures());
		arrowsBox.setSelected(layoutModel.showArrows());
		gradientsBox.setSelected(layoutModel.showGradients());
		spreadCombo.setSelectedItem(layoutModel.getFeatureSpread());
		// If the model now offers a different list of position modes, the combo gets a fresh
		// DefaultComboBoxModel before the current mode is selected, so the selection always refers
		// to an item in the new list.
		if (!layoutModel.getFeaturePositionModes().equals(positionModes)) {
			positionModes = layoutModel.getFeaturePositionModes();
			positionCombo.setModel(new DefaultComboBoxModel<FeaturePositionMode>(positionModes.toArray(new FeaturePositionMode[0])));
		}
		positionCombo.setSelectedItem(layoutModel.getFeaturePositionMode());
		if (!layoutModel.getFeatureNameModes().equals(nameModes)) {
			nameModes = layoutModel.getFeatureNameModes();
			nameCombo.setModel(new DefaultComboBoxModel<FeatureNameMode>(nameModes.toArray(new FeatureNameMode[0])));
		}
		nameCombo.setSelectedItem(layoutModel.getFeatureNameMode());
		// These controls only make sense while features are shown, so they follow showFeatures;
		// the show-annotations box stays enabled so features can be turned back on.
		arrowsBox.setEnabled(layoutModel.showFeatures());
		gradientsBox.setEnabled(layoutModel.showFeatures());
		offsetPair.setEnabled(layoutModel.showFeatures());
		positionPair.setEnabled(layoutModel.showFeatures());
		labelPair.setEnabled(layoutModel.showFeatures());
	}
}
