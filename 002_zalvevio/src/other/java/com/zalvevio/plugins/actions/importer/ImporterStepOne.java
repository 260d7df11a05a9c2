/*
 * Wizard view for choosing where an import runs (Workbench, server or grid) and whether to skip
 * this choice next time, reading and writing the shared ImporterData. getUI builds the controls
 * once and preselects them from the saved environment, updateUI refreshes enablement and grid
 * presets from the login state, and the item listener toggles the preset box, shows an error for a
 * server that cannot execute and marks the model commitable. commit writes the choice back through
 * storeData and reports whether the selection can be used.
 */
package com.zalvevio.plugins.actions.importer;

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
    private JRadioButton choiceWorkbench;
    private JRadioButton choiceServer;
    private JCheckBox checkSaveChoice;
    private final ImporterData data;
    private JRadioButton choiceGrid;
    /**
     * Holds wrapper objects from makeObject whose toString is the preset name, which storeData
     * reads back.
     */
    private JComboBox<Object> gridComboBox;
    private JLabel errorLabel;
    private final ImporterSaveFolderStepModel model;
    /**
     * Events whose source equals the last handled one are ignored, so the handler reacts once per
     * change of source.
     */
    private Object lastStateChangeFiredFrom;

    public void updateUI() {
        // Without a login, server and grid are disabled and the Workbench choice is forced.
        if(!ServerImportExecuterManager.getExecuter().isLoggedIn()) {
            choiceServer.setEnabled(false);
            choiceServer.setToolTipText("Log in to a server to use this Execution Environment");
            choiceGrid.setEnabled(false);
            choiceGrid.setToolTipText("Log in to a server to use this Execution Environment");
            choiceWorkbench.setSelected(true);
            gridComboBox.setVisible(false);
        } else {
            choiceServer.setEnabled(true);
            choiceServer.setToolTipText(null);
            choiceGrid.setToolTipText(null);
            // Grid controls stay hidden unless the server reports at least one preset.
            gridComboBox.setVisible(false);
            choiceGrid.setVisible(false);
            List presets = ServerImportExecuterManager.getExecuter().getGridPresets();
            if(presets != null) {
                Collections.sort(presets);
                gridComboBox.removeAllItems();
                for(String preset : (List<String>) presets) {
                    gridComboBox.addItem(makeObject(preset));
                    // Reselects the saved preset: with sorted presets a and b and a saved GRID
                    // choice of b, index 1 ends up selected.
                    if(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID && preset.equals(this.data.getGridPresetName())) {
                        gridComboBox.setSelectedIndex(gridComboBox.getItemCount() - 1);   
                    }
                }
                choiceGrid.setVisible(presets.size() > 0);
                gridComboBox.setVisible(presets.size() > 0);
            }
        } 
    }

    ImporterStepOne(ImporterSaveFolderStepModel model, ImporterData data) {
        super(model);
        this.data = data;
        this.model = model;
    }

    public boolean commit() {
        storeData();
        // Workbench is always usable, server only when it can execute jobs, grid only when a
        // preset is selected.
        return ((choiceServer.isSelected() && ServerImportExecuterManager.getExecuter().isServerAbleToExecute()) || choiceWorkbench.isSelected() || (choiceGrid.isSelected() && gridComboBox.getSelectedIndex() > -1));
    }


    public JComponent getUI() {
        if(stepPanel == null) {
            stepPanel = new StandardLayout();

            errorLabel = new JLabel();
            choiceWorkbench = new JRadioButton("Workbench");
            choiceWorkbench.addItemListener(getChangeListener());

            choiceServer = new JRadioButton("CLC Server");
            choiceServer.addItemListener(getChangeListener());

            choiceGrid = new JRadioButton("Grid");        
            choiceGrid.addItemListener(getChangeListener());

            ButtonGroup group = new ButtonGroup();
            group.add(choiceWorkbench);
            group.add(choiceServer);
            group.add(choiceGrid);

            gridComboBox = new JComboBox<Object>();

            checkSaveChoice = new JCheckBox("Remember setting and skip this step");
            checkSaveChoice.setToolTipText("<html>Next time you run this analysis, you will go directly to step 2. <br> To change this later on, just click the <b>Previous</b> button.</html>");

            // Finishing stays disabled while this step is shown; the folder step listener in
            // ImporterAction turns it back on.
            data.setCanFinish(false);
            choiceServer.setSelected(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.SERVER);
            choiceWorkbench.setSelected(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.LOCAL);
            // A saved GRID choice with no presets falls back to the server button.
            if(ServerImportExecuterManager.getExecuter().getGridPresets().size() > 0) {
                choiceGrid.setSelected(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID);
            } else if(data.getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID) {
                choiceServer.setSelected(true);
            }
            checkSaveChoice.setSelected(data.getSkipEnvironment());


            // deactivate server if there is no server
            choiceServer.setVisible(ServerImportExecuterManager.getExecuter().isServerPluginAvailable());
            // A server choice is dropped in favour of Workbench when the server plugin is missing.
            if(!ServerImportExecuterManager.getExecuter().isServerPluginAvailable() && choiceServer.isSelected()) {
                choiceWorkbench.setSelected(true);
            }

            stepPanel.addComp(errorLabel);
            stepPanel.addComp(choiceWorkbench);
            stepPanel.addComp(choiceServer);
            stepPanel.addComp(choiceGrid);
            JPanel gridBox = new JPanel();
            gridBox.setLayout(new FlowLayout());
            gridBox.add(gridComboBox);
            stepPanel.addComp(gridBox);
            stepPanel.addComp(checkSaveChoice);
            stepPanel.revalidate();

        }
        return stepPanel;
    }

    private Object makeObject(String presetName){

        final String preset = presetName;
        Object object = new Object() {

            @Override
            public String toString() {
                return preset;
            }

        };
        return object;
    }

    private ItemListener getChangeListener(){
        return new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(lastStateChangeFiredFrom != e.getSource()) {
                    lastStateChangeFiredFrom = e.getSource();
                    // Control states are only adjusted when logged in, but the model is notified
                    // in every handled case.
                    if(ServerImportExecuterManager.getExecuter().isLoggedIn()) { 
                        if(choiceGrid.isSelected()) {
                            gridComboBox.setEnabled(true);
                        } else {
                            gridComboBox.setEnabled(false);
                        }
                        if(choiceServer.isSelected() && !ServerImportExecuterManager.getExecuter().isServerAbleToExecute()) {
                            errorLabel.setText("<html>Your CLC Server does not accept jobs directly.<br>Please talk to your server administrator for more details.</html>");
                            errorLabel.setForeground(Color.RED);
                            model.setCommitable(false);
                        } else {
                            // The error is hidden by painting the label in the panel's background
                            // colour, keeping its space in the layout.
                            errorLabel.setForeground(stepPanel.getBackground());
                            model.setCommitable(true);
                        }
                    }
                    model.fireModelChanged();
                }
            
            }
        };
    }

    private void storeData(){
        if(choiceServer.isSelected()) {
            data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.SERVER);
            data.setGridPresetName(null);
        } else if (choiceGrid.isSelected()){
            data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.GRID);
            // The grid preset is taken from the selected item's toString.
            data.setGridPresetName(gridComboBox.getSelectedItem().toString());
        } else {
            data.setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);
            data.setGridPresetName(null);

        }
        // The skip setting is not saved for a server that cannot execute, so the environment step
        // appears again next time.
        if(choiceServer.isSelected() && !ServerImportExecuterManager.getExecuter().isServerAbleToExecute() && checkSaveChoice.isSelected()) {
            data.setSkipEnvrionment(false);

        } else {
            data.setSkipEnvrionment(checkSaveChoice.isSelected());

        }
    }
}
