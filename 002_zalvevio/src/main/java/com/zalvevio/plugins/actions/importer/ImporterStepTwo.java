/*
 * Wizard view that asks whether the import files are local or reachable by the server, and stores
 * the answer as the remote-files flag of the shared ImporterData. getUI builds the radio buttons
 * once and picks the default from the execute-on-server flag. If the server forbids binary upload,
 * the local choice is disabled and the server choice is forced. Every button change calls commit,
 * so the flag follows the selection at once. updateUI restores the buttons from the flag and needs
 * getUI to have run first.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.client.thin.model.ServerInformation;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 
 * Displays a choice between local and remote files.
 * 
 */
class ImporterStepTwo extends ClcWizardStepView {

    private ClcWizardStepLayout stepPanel;

    private final ImporterData dataStore;

    private JRadioButton localFile;

    private JRadioButton serverFile;
    private final boolean uploadAllowed;

    ImporterStepTwo(ImporterStepModel model, ImporterData dataStore) {
        super(model);
        this.dataStore = dataStore;
        ServerInformation information = LoginManagerImpl.getManager().getServerInformation();
        // When no server information is available, upload counts as allowed. Otherwise the
        // server's binary-upload setting decides.
        uploadAllowed = information == null || information.isBinaryUploadAllowed();
    }

    public boolean commit() {
        // commit can run before the view has been shown, so the panel is built first to make sure
        // both buttons exist.
        if (stepPanel == null) {
            getUI();
        }
        
        dataStore.setRemoteFiles(serverFile.isSelected());
        
        // The step passes only when one of the two buttons is selected.
        return serverFile.isSelected() || localFile.isSelected();

    }

    public void updateUI() {
        dataStore.setCanFinish(false);
        // The selection comes from the stored flag, not from the defaults chosen in getUI. So a
        // choice made earlier survives leaving and re-entering the step.
        if (dataStore.isRemoteFiles()) {
            serverFile.setSelected(true);
        } else {
            localFile.setSelected(true);
        }

    }

    public JComponent getUI() {
        if (stepPanel == null) {

            stepPanel = new ClcWizardStepLayout();

            Box box = Box.createVerticalBox();

            localFile = new JRadioButton("On my local disk or a place I have access to");
            serverFile = new JRadioButton("On the server or a place the server has access to");

            box.add(localFile);
            if (uploadAllowed) {
                localFile.setSelected(!dataStore.isExecuteOnServer());
                // A ChangeListener also fires on hover and press, so commit may run often. It only
                // copies the selection into the flag.
                localFile.addChangeListener(getChangeListener());
                serverFile.setSelected(dataStore.isExecuteOnServer());
            } else {
                // With upload forbidden, the files must come from the server, so the local button
                // is disabled and the server button is preselected.
                localFile.setEnabled(false);
                localFile.setSelected(false);
                serverFile.setSelected(true);
                box.add(new JLabel("<html>The chosen execution environment does not allow file transfer.<br>To change this, contact your server administrator.</html>"));
            }
            serverFile.addChangeListener(getChangeListener());

            // The group makes the two buttons mutually exclusive, so selecting one clears the
            // other and fires both buttons' change listeners.
            ButtonGroup group = new ButtonGroup();
            group.add(localFile);
            group.add(serverFile);

            box.add(serverFile);

            stepPanel.addComponentGroup("Where are the files located?", box);

        }

        return stepPanel;
    }

    private ChangeListener getChangeListener() {
        return new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                ImporterStepTwo.this.commit();

            }
        };
    }
}
