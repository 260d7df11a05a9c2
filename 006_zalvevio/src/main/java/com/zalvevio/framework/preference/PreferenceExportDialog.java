/*
 * A modal child dialog that lists every preference plugin as a checkbox through
 * PreferenceExportPanel. On Export, it writes the chosen plugins' preferences to a user-picked
 * file as one XML-encoded map keyed by class key. Both Export and Cancel dispose the dialog once
 * their work is done.
 */
package com.zalvevio.framework.preference;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JDialog;

import org.slf4j.Logger;

class PreferenceExportDialog extends JDialog {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PreferenceExportDialog");
	
	private static final long serialVersionUID = -2344964842044297887L;
	private final ConfirmButtonPanel butPanel;
	private final ClcWizardStepLayout panel;

	PreferenceExportDialog(Dialog parent, WorkbenchManager manager) {
		super(parent, "Select Preferences to Export",true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		final PreferenceExportPanel exportPanel = new PreferenceExportPanel(manager.getPreferenceManager());
		butPanel = new ConfirmButtonPanel("Export","Cancel",null) {
			private static final long serialVersionUID = -1439858038723122627L;
			
			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				// doExport runs first, with its file chooser and any messages, and the dialog is
				// disposed afterwards whatever the export's outcome.
				PreferenceExportDialog.this.doExport(exportPanel);
				PreferenceExportDialog.this.dispose();
			}

			@Override
			protected void cancelPressed() {
				super.cancelPressed();
				PreferenceExportDialog.this.dispose();
			}
			
		};
		panel = new ClcWizardStepLayout();
		// The export panel is the only component group in the wizard-style layout and is given an
		// empty title.
		panel.addComponentGroup("", exportPanel);
		getContentPane().add(panel,BorderLayout.CENTER);
		getContentPane().add(butPanel,BorderLayout.SOUTH);
		setSize(640,480);
		setLocationRelativeTo(parent);
		pack();
	}

	private void doExport(PreferenceExportPanel prefPanel) {
		Collection<PreferencePlugin> prefsToExport = prefPanel.getChosenPreferences();
		
		// The map is keyed by each plugin's class key; importSettings reads these keys back
		// through getPluginById.
		HashMap<String,Serializable> map = new HashMap<String,Serializable>();
        
		ClcFileExportChooser fileChooser = FileChooserFactory.getClcFileExportChooser("Export", null, "Preferences");
        fileChooser.addChoosableFileFilter(WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter());
        fileChooser.setFileFilter(WorkbenchManager.getSharedInstance().getPreferenceManager().getPrefFileFilter());
        // Only the preference file filter is offered, with no "all files" option.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonText("Export");
        fileChooser.showSaveDialog(prefPanel);
        // If the user cancels the chooser, nothing is saved or written.
        if (fileChooser.userApproved()) {
        	boolean res = true;
			for (PreferencePlugin preferencePlugin : prefsToExport) {
				// Because of &&, once one saveAndSetClean returns false the remaining plugins are
				// not saved, yet every chosen plugin still has its preferences put in the map. For
				// example, if the second of three fails, the third is never saved and no file is
				// written.
				res = res && preferencePlugin.saveAndSetClean();
	        	map.put(preferencePlugin.getClassKey(), preferencePlugin.getPreferences());
			}
			if(res) {
		        File file = fileChooser.getSelectedFile();
		        // The file is written only when this existence check returns true.
		        if (ClcFileExportChooser.checkForFileExistance(prefPanel, file)) {
		            XMLEncoder encoder = null;
		            try {
		                encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)));
		                // The whole map is written as one object, which matches the single
		                // readObject call in importSettings.
		                encoder.writeObject(map);
		                encoder.close();
		            } catch (FileNotFoundException e1) {
		                LOGGER.error("", e1);
		            }
		        }
			}
			else {
				ClcMessages.showInformation(this, "Preferences were not saved, since some preference values are invalid", "Cannot Export");
			}
        }
	}

}
