/*
 * Runs a modal dialog that lists preferences in a PreferenceExportPanel and exports the chosen
 * ones. Export runs exportPreferences and then disposes the dialog. Cancel only disposes it.
 * exportPreferences asks for a target file, saves each chosen plugin, and builds a map from class
 * key to preferences. It writes that map as XML only if every save succeeded, and otherwise tells
 * the user nothing was exported.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.preference.PreferenceExportPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;

import lombok.SneakyThrows;

import org.slf4j.Logger;

class PreferenceExportDialog extends JDialog {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core,"PreferenceExportDialog");

    private static final long serialVersionUID = -2344964842044297887L;
    private final ConfirmButtonPanel buttonPanel;
    private final ClcWizardStepLayout stepLayout;
    
    PreferenceExportDialog(Dialog owner, WorkbenchManager wm) {
        super(owner, "Select Preferences to Export", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        final PreferenceExportPanel selectionPanel = new PreferenceExportPanel(wm.getPreferenceManager());
        
        buttonPanel = new ConfirmButtonPanel("Export", "Cancel", null) {
            private static final long serialVersionUID = -1439858038723122627L;

            @Override
            protected void confirmPressed() {
                super.confirmPressed();
                // The export, including its file chooser, finishes before dispose, so the dialog
                // closes even if the user cancels the file chooser.
                exportPreferences(selectionPanel);
                PreferenceExportDialog.this.dispose();
            }

            @Override
            protected void cancelPressed() {
                super.cancelPressed();
                PreferenceExportDialog.this.dispose();
            }
        };

        stepLayout = new ClcWizardStepLayout();
        stepLayout.addComponentGroup("", selectionPanel);

        getContentPane().add(stepLayout, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        setSize(640, 480);
        setLocationRelativeTo(owner);

        // pack resizes the dialog to its preferred size, replacing the 640x480 set above.
        this.pack();
    }

    @SneakyThrows
    private void exportPreferences(PreferenceExportPanel selectionPanel) {
        Collection pluginsToExport = selectionPanel.getChosenPreferences();
        boolean ok = true;
        HashMap m = new HashMap();
        ClcFileExportChooser fc = FileChooserFactory.getClcFileExportChooser("Export", null, "Preferences");

        fc.addChoosableFileFilter(WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter());
        fc.setFileFilter(WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter());
        fc.setAcceptAllFileFilterUsed(false);
        fc.setApproveButtonText("Export");

        fc.showSaveDialog(selectionPanel);
        // If the chooser is not approved, no plugin is saved and nothing is written.
        if(fc.userApproved()) {
            Iterator it = pluginsToExport.iterator();
            while(it.hasNext()) {
                PreferencePlugin pluginToExport = (PreferencePlugin)it.next();

                {
                    // && short-circuits: once one plugin's saveAndSetClean returns false, later
                    // plugins are not saved. Their preferences still go into the map, which is
                    // then not written.
                    ok = ok && pluginToExport.saveAndSetClean();
                }
                // Keyed by class key, so two plugins sharing a key leave only the later one's
                // preferences.
                m.put(pluginToExport.getClassKey(), pluginToExport.getPreferences());
            }

            if(ok) {
                File file = fc.getSelectedFile();
                // The file is written only when checkForFileExistance returns true.
                if(fc.checkForFileExistance(selectionPanel, file)) {
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(file);
                        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fos));
                        // The whole map is encoded as one XML object; close flushes the buffered
                        // stream and closes the file. If the file cannot be opened, the error is
                        // only logged and the user sees no message.
                        encoder.writeObject(m);

                        encoder.close();
                    } catch(FileNotFoundException e) {
                        logger.error("", e);
                    }
                }
            } else {
                ClcMessages.showInformation(this, "Preferences were not saved, since some preference values are invalid", "Cannot Export");
            }
        }
    }
}
