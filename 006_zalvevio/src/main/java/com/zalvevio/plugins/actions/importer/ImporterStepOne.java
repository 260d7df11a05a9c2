/*
 * Wizard step that lets the user choose where the import runs: workbench, server, or grid with a
 * named preset. getUI builds the controls once from the environment saved in ImporterData.
 * updateUI adjusts enabled and visible state from login status, local policy and the grid presets
 * offered. The shared item listener marks the model commitable or not and shows a red message when
 * the server cannot take jobs. commit writes the choice and the remember flag back to ImporterData
 * and reports whether the selection is usable.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class ImporterStepOne extends ClcWizardStepView {
	private StandardLayout stepPanel;
	private JRadioButton workbench;
	private JRadioButton server;
	private JCheckBox checkSaveChoice;
	private final ImporterData data;
	private JRadioButton grid;
	private JComboBox<Object> gridPreset;

	private JLabel errorLabel;

	private final ImporterModel model;
	private Object lastStateChange;

	ImporterStepOne(ImporterModel model, ImporterData data) {
		super(model);
		this.data = data;
		this.model = model;
	}

	/**
	 * The data is stored even when the result is false; for example, grid with no preset selected
	 * (index -1) fails, as does server when it cannot execute.
	 */
	public boolean commit() {
		storeData();
		return (server.isSelected() && ServerImportExecuterManager.getExecuter().isServerAbleToExecute()) || workbench.isSelected() || 
				(grid.isSelected() && gridPreset.getSelectedIndex() > -1);
	}

	public void updateUI() {
		// When logged out, only the workbench is usable, so it is forced on and the preset list is
		// hidden.
		if (!ServerImportExecuterManager.getExecuter().isLoggedIn()) {
			server.setEnabled(false);
			server.setToolTipText("Log in to a server to use this Execution Environment");
			grid.setEnabled(false);
			grid.setToolTipText("Log in to a server to use this Execution Environment");
			workbench.setSelected( true );
			workbench.setToolTipText(null);
			gridPreset.setVisible(false);
			
		} else {
			// If local policy forbids workbench runs while a server is available, the workbench
			// button is disabled and a workbench selection moves to server.
			boolean allowIfServerIsAvailable = Policy.getInstance().getPolicyEntryAllowed("run_on_workbench_when_server_is_available");
			if (!allowIfServerIsAvailable) {
				workbench.setEnabled(false);
				workbench.setToolTipText("Log out of CLC Server to enable this option (local policy).");
				if( workbench.isSelected() ) {
					server.setSelected( true );
				}
			} 
			server.setEnabled(true);
			server.setToolTipText(null);
			grid.setToolTipText(null);
			gridPreset.setVisible(false);
			// Grid is hidden until the preset list is known, then shown only when at least one
			// preset exists.
			grid.setVisible(false);
			List<String> namesOfGridPresets = ServerImportExecuterManager.getExecuter().getGridPresets();
			if (namesOfGridPresets != null) {
				Collections.sort(namesOfGridPresets);
				gridPreset.removeAllItems();
				for (String name : namesOfGridPresets) {
					gridPreset.addItem( makeObject(name));
					if (data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID && name.equals(data.getGridPresetName())) {
						// Reselects the preset saved from an earlier grid choice; itemCount-1 is
						// the item just added.
						gridPreset.setSelectedIndex(gridPreset.getItemCount()-1);
					}
				}
				grid.setVisible( namesOfGridPresets.size() > 0 );
				gridPreset.setVisible(namesOfGridPresets.size() > 0 );
			}// if
		}// else
	}

	public JComponent getUI() {
		// Controls are built once and reused on later calls.
		if (stepPanel == null) {
			stepPanel = new StandardLayout();
			errorLabel = new JLabel();
			workbench = new JRadioButton("Workbench");
			workbench.addItemListener(getChangeListener());
			server = new JRadioButton("CLC Server");
			server.addItemListener(getChangeListener());
			grid = new JRadioButton("Grid");
			grid.addItemListener(getChangeListener());
			ButtonGroup environmentChooser = new ButtonGroup();
			environmentChooser.add(workbench);
			environmentChooser.add(server);
			environmentChooser.add(grid);
			gridPreset = new JComboBox<Object>();
			checkSaveChoice = new JCheckBox("Remember setting and skip this step");
			checkSaveChoice.setToolTipText("<html>Next time you run this analysis, you will go directly to step 2. <br> To change this later on, just click the <b>Previous</b> button.</html>");

			data.setCanFinish(false);
			server.setSelected(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.SERVER);
			workbench.setSelected( data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.LOCAL);
			// A saved grid choice is kept only while presets exist; otherwise it falls back to
			// server.
			if (ServerImportExecuterManager.getExecuter().getGridPresets().size()>0) {
				grid.setSelected(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID);
			} else if (data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID) {
				server.setSelected(true);
			} 
			checkSaveChoice.setSelected(data.getSkipEnvironment());
			server.setVisible( ServerImportExecuterManager.getExecuter().isServerPluginAvailable() );
			// When no server plugin is available, the server button is hidden and a server
			// selection falls back to workbench.
			if( !ServerImportExecuterManager.getExecuter().isServerPluginAvailable() && server.isSelected()) {
				workbench.setSelected( true );
			}
			stepPanel.addComp(errorLabel);
			stepPanel.addComp(workbench);
			stepPanel.addComp(server);
			stepPanel.addComp(grid);
			// This local panel wraps the preset combo box in a flow layout.
			JPanel grid = new JPanel();
			grid.setLayout(new FlowLayout());
			grid.add(gridPreset);
			stepPanel.addComp(grid);
			stepPanel.addComp(checkSaveChoice);

			stepPanel.revalidate();
		}
		return stepPanel;
	}

	private Object makeObject(final String presetName) {
		// Presets are stored as objects whose toString gives the name, which storeData reads back
		// as the preset name.
		return new Object() {
			public String toString() {
				return presetName;
			}
		};
	}

	private ItemListener getChangeListener() {
		return new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				// Consecutive events from the same button are handled once; only a change of
				// source updates the state.
				if (lastStateChange != event.getSource()) {
					lastStateChange = event.getSource();
					if (ServerImportExecuterManager.getExecuter().isLoggedIn()) {
						if(grid.isSelected()) {
							gridPreset.setEnabled(true);
						} else {
							gridPreset.setEnabled(false);
						}
						if (server.isSelected() &&  !ServerImportExecuterManager.getExecuter().isServerAbleToExecute()) {
							errorLabel
									.setText("<html>Your CLC Server does not accept jobs directly." + "<br>"
											+ "Please talk to your server administrator for more details.</html>");
							errorLabel.setForeground(Color.RED);
							// A server that cannot take jobs makes the step uncommitable and shows
							// the message in red.
							model.setCommitable(false);
						} else {
							// The message is hidden by painting it in the panel's background
							// colour rather than clearing its text.
							errorLabel.setForeground(stepPanel.getBackground());
							model.setCommitable(true);
						}
					}
					model.fireModelChanged();
				}
			}
		};
	}

	private void storeData() {
		if (server.isSelected()) {
			data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.SERVER);
			data.setGridPresetName(null);
		} else if (grid.isSelected()) {
			data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.GRID);
			data.setGridPresetName(gridPreset.getSelectedItem().toString());
		} else {
			data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);
			data.setGridPresetName(null);
		}
		// A server that cannot execute never has its step skipped next time, even when the
		// remember box is ticked.
		if (server.isSelected() && !ServerImportExecuterManager.getExecuter().isServerAbleToExecute()
				&& checkSaveChoice.isSelected()) {
			data.setSkipEnvrionment(false);
		} else {
			data.setSkipEnvrionment(checkSaveChoice.isSelected());
		}
	}

}
