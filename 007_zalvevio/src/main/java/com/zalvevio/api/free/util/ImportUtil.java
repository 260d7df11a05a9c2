/*
 * Imports a single file by choosing an import plugin, asks the user when no plugin or several
 * plugins match (unless silent), then runs the import under a busy dialog and adds an origin
 * history entry to each resulting object. importFile shares three pieces of state between the
 * dialogs' confirmPressed overrides and the background runnables through atomic holders: the
 * chosen plugin, whether to keep the file as external, and the imported objects. Both dialogs list
 * plugins wrapped in ImportPluginObject so their combo boxes show plugin names.
 */
package com.zalvevio.api.free.util;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcXml;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.help.HelpBroker;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.slf4j.Logger;

/**
 * Utility class to handle import of files based on plugins and prompting the
 * user for missing information.
 */
public class ImportUtil {
	
	   private static final  Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"ImportUtil");
	
	public static final String IMPORT_ACTION_GROUP_ID = "import_action_group";
	public static final String STANDARD_IMPORT_ACTION_GROUP_ID = "standard_import_action_group";
	
	/**
	 * Offered when no plugin recognizes the file: a radio choice between keeping the file as
	 * external and importing it with any installed plugin picked from a combo box.
	 */
	public static class ImportDialog extends ClcDialog {

		private static final long serialVersionUID = 1L;
		private ButtonGroup bg;
		private JComboBox<ImportPluginObject> pluginBox;
		private JRadioButton fileBut;
		private JRadioButton pluginBut;

		public ImportDialog(WorkbenchManager manager, String infoString) {
			super(manager.getCurrentMainFrame(), infoString, "Cancel", "Help");
		
			JLabel descLabel = new JLabel("<html>Some of the formats for the chosen files could not be recognized."+
					"<BR>How do you wish to "+
					infoString.toLowerCase()+
					" unrecognized file(s)?</html>");
			
			setTitle(infoString);
			
			bg = new ButtonGroup();
			fileBut = new JRadioButton(infoString+" as external file(s)");
			pluginBut = new JRadioButton(infoString+" with ");
			
			bg.add(fileBut);
			bg.add(pluginBut);
			// External file is the default, so confirming without changes gives useExternalFile
			// true and getSelectedPlugin null.
			fileBut.setSelected(true);
			
			DefaultComboBoxModel<ImportPluginObject> cModel = new DefaultComboBoxModel<ImportPluginObject>();
			List<ImportPlugin> plugins = manager.getImportPluginManager().getAllImportPlugins(manager);
			for (ImportPlugin importPlugin : plugins) {
				ImportPluginObject iplO = new ImportPluginObject(importPlugin);
				cModel.addElement(iplO);
			}
			pluginBox = new JComboBox<ImportPluginObject>(cModel);
			// Picking a combo entry also selects the plugin radio button, so choosing a plugin
			// implies using it.
			pluginBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pluginBut.setSelected(true);
				}
			});
			
			// The label spans two columns on row 1, the external radio button sits on row 2, and
			// row 3 holds the plugin radio button in column 0 with the combo box in column 1.
			GridBagConstraints gc = new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0);
			JPanel comp = new JPanel(new GridBagLayout());
			comp.add(descLabel, gc);
			
			gc.gridy++;
			comp.add(fileBut, gc);
			
			gc.gridwidth=1;
			gc.gridy++;
			comp.add(pluginBut, gc);
			
			gc.gridx++;
			comp.add(pluginBox, gc);
			
			setComponent(new JScrollPane(comp));
			setModal(true);
			if ( Platform.getCurrentPlatform() == Platform.MAC )
			{
				// Just a little larger (same sized fonts and icons, but wider 
				// label of the text and you see more of the dialog) 
				setSize(480, 300);            	
			}
			else
			{            	
				setSize(400, 300);
			}
			
			setLocationRelativeTo(manager.getCurrentMainFrame());
			// The Help button is wired to the import help topic only when a help broker is
			// available.
			HelpBroker broker = manager.getHelpBroker();
			if (broker != null) {
				broker.enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference("import_parse"), broker.getHelpSet());
			}
		}

		/**
		 * Builds only the bare dialog with title and buttons; none of the choice components above
		 * are created.
		 */
		public ImportDialog(WorkbenchManager manager) {
			super(manager.getCurrentMainFrame(), "Import", "Cancel", "Help");

		}
		
		/**
		 * Null means the user chose the external file; otherwise returns the plugin behind the
		 * selected combo entry.
		 */
		public ImportPlugin getSelectedPlugin() {
			if (fileBut.isSelected())
				return null;
			return ((ImportPluginObject) pluginBox.getSelectedItem()).getPlugin();
		}
		
		public boolean useExternalFile() {
			return fileBut.isSelected();
		}
	}
	
	/**
	 * Shown when several plugins match. It lists only those plugins and has no Help button.
	 */
	public static class SelectPluginDialog extends ClcDialog {

		private static final long serialVersionUID = 1L;

		private JComboBox<ImportPluginObject> pluginBox;

		public SelectPluginDialog(WorkbenchManager manager, List<ImportPlugin> plugins) {
			super(manager.getCurrentMainFrame(), "Import", "Cancel", null);
		
			JLabel descLabel = new JLabel("<html>Multiple methods for importing specified files were found."+
					"<BR>How do you wish to import the files?</html>");
			
			DefaultComboBoxModel<ImportPluginObject> cModel = new DefaultComboBoxModel<ImportPluginObject>();
			for (ImportPlugin importPlugin : plugins) {
				ImportPluginObject iplO = new ImportPluginObject(importPlugin);
				cModel.addElement(iplO);
			}
			pluginBox = new JComboBox<ImportPluginObject>(cModel);
			
			GridBagConstraints gc = new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0);
			JPanel comp = new JPanel(new GridBagLayout());
			comp.add(descLabel, gc);
			
			gc.gridy++;
			comp.add(pluginBox, gc);
			
			setComponent(new JScrollPane(comp));
			setModal(true);
			setSize(400, 300);
			setLocationRelativeTo(manager.getCurrentMainFrame());
		}

		
		public ImportPlugin getSelectedPlugin() {
			// DefaultComboBoxModel selects the first element added, so an entry is selected even
			// if the user never touches the combo box.
			return ((ImportPluginObject) pluginBox.getSelectedItem()).getPlugin();
		}
	}

	/**
	 * Wraps a plugin so the combo box renders it by its name through toString.
	 */
	public static class ImportPluginObject {
	
		private ImportPlugin plugin;
		
		public ImportPluginObject(ImportPlugin plugin) {
			this.plugin = plugin;
		}
	
		@Override
		public String toString() {
			return plugin.getName();
		}
		
		public ImportPlugin getPlugin() {
			return plugin;
		}
	}
	
    public static ClcObject[] importFile(final File file, final WorkbenchManager manager, final String infoString, boolean silent) throws ImportException {
        if (file == null) {
            return null;
        }

        // Prepare for import
        final AtomicReference<ClcObject[]> clcObjectsRef = new AtomicReference<ClcObject[]>(null);

        final AtomicReference<ImportPlugin> pluginRef = new AtomicReference<ImportPlugin>(null);
        final AtomicBoolean externalFileRef = new AtomicBoolean(false);
        
        // The same property map, holding the file under "file", is passed to every doImport call
        // below.
        final Map<String,Object> properties = new HashMap<String, Object>();
        properties.put("file", file);
        final List<ImportPlugin> suitablePlugins = manager.getImportPluginManager().findSuitablePlugins(manager, new File[]{file});
        if (Null.isEmpty(suitablePlugins)) {
        	LOGGER.info("No suitable plugin is found");
        	// There is no plugin for the file
        	if (!silent) {
                // Modal, so setVisible blocks until the dialog closes. Only confirming records a
                // choice; on cancel both holders keep their initial values, which leads to the
                // ImportException further down.
                ImportDialog d = new ImportDialog(manager, infoString){
    				private static final long serialVersionUID = 1L;
    				@Override
    				protected void confirmPressed() {
    					super.confirmPressed();
    					pluginRef.set(getSelectedPlugin());
    					externalFileRef.set(useExternalFile());
    				}
    			}; 			
                d.setVisible(true);        		
        	} else {
        		// In silent mode an unrecognized file is treated as external, so the method
        		// returns null.
        		externalFileRef.set(true);
        	}

        } else if (suitablePlugins.size() > 1) {
            if (!silent) {
                // Records only the plugin; the external flag stays false, so cancelling also ends
                // in ImportException.
                SelectPluginDialog sd = new SelectPluginDialog(manager, suitablePlugins) {
    				private static final long serialVersionUID = 1L;
    				@Override
    				protected void confirmPressed() {
    					super.confirmPressed();
    					pluginRef.set(getSelectedPlugin());
    				}
    			};
    			sd.setVisible(true);
            } else {
            	// Just pick one that works
            	BusyDialog.showBusyMessage("Preparing...", manager.getCurrentMainFrame(), true,
        				new Runnable() {
        					@Override
        					public void run() {
        						boolean success = false;
        						// Tries the matching plugins in list order. The first one that
        						// returns without throwing supplies both the objects and the
        						// plugin; any Throwable moves on to the next. If none succeed, the
        						// file is marked external and the method returns null.
        						for (ImportPlugin importPlugin : suitablePlugins) {
        							try {
        								clcObjectsRef.set(importPlugin.doImport(file, file.getName(), ClcXml.class, properties, new ProgressMeasurer()));
										success = true;
										pluginRef.set(importPlugin);
										break;
        							} catch (Throwable e) {
        								continue;
        							}
								}
        						if (!success) {
        							externalFileRef.set(true);
        						}
        					}
        				}, false);
            }
		} else {
			// If there is plugin for the file
			pluginRef.set(suitablePlugins.get(0));
		}

        // For example, silent with no match gives plugin null and external true, so the method
        // returns null. A cancelled dialog leaves plugin null and external false, so it throws.
        if (pluginRef.get() == null && externalFileRef.get()) {
        	return null;
        } else if (pluginRef.get() == null && !externalFileRef.get()) {
        	throw new ImportException("no");
        }
        
        // Import file
        if (clcObjectsRef.get() == null) {
			// Skipped when the silent trial loop has already produced objects.
			BusyDialog.showBusyMessage("Loading...", manager.getCurrentMainFrame(), true,
					new Runnable() {
						@Override
						public void run() {
							try {
								// If doImport throws one of these exceptions or returns null, the
								// holder stays null and the check below raises ImportException.
								clcObjectsRef.set(pluginRef.get().doImport(file, file.getName(), ClcXml.class, properties, new ProgressMeasurer()));
							} catch (IOException e) {
							} catch (PersistenceException e) {
							} catch (ParseException e) {
							} catch (InterruptedException e) {}
						}
					}, false);
        }
        
		ClcObject[] clcObjects = clcObjectsRef.get();        
        if (clcObjects == null) {
        	throw new ImportException("Not able to import");
        }
		
		// Add origin to object
		for (int i = 0; i < clcObjects.length; i++) {
			// Each imported object gets its origin entry between startNoUndoBlock and
			// endNoUndoBlock on that same object.
			ClcObject clcObject = clcObjects[i];
			clcObject.startNoUndoBlock();
			ImportUtils.addOriginHistoryEntry(file, clcObject, manager);
			clcObject.endNoUndoBlock();
		}

		return clcObjects;
    }
    
	public static class ImportException extends Exception {
		private static final long serialVersionUID = 1L;

		public ImportException(String string) {
			super(string);
		}
	}
    
    public static class OutOfMemoryException extends Exception {
		private static final long serialVersionUID = 1L;
    }
}
