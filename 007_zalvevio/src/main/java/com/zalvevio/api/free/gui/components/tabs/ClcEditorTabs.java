/*
 * Builds a preferences panel with a list of editors on the left and, on the right, the settings
 * component registered for the one selected editor, above a row with Export and Import buttons.
 * registerEditor feeds both the component map and the list, and each selection change in the list
 * rebuilds the right-hand view. Export asks ExportViewSettings for a State and writes it as XML
 * with XMLEncoder to a .vsf file. Import reads such a file back, turns a decoded HashMap into a
 * State, and either replaces or merges the editor manager's view sheet maps before calling the
 * subclass's update(). The file field is shared between each file chooser and the busy-window task
 * that later reads or writes it.
 */
package com.zalvevio.api.free.gui.components.tabs;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.sidepanel.ExportViewSettings;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public abstract class ClcEditorTabs extends JPanel {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ClcEditorTabs");
		
	private EditorList editorList;
	private JPanel editorView;
	private JPanel buttonPanel;

    // file filter for view settings files
    private ClcFileFilter settingsFilter = new ClcFileFilter(new String[] { "vsf" },
            "View settings file (.vsf)");
    private WorkbenchManager manager;
    
	// map of all editors
    private Map<String, Component> editorMap = new HashMap<String, Component>();
    /**
     * Set by whichever chooser ran last and read afterwards inside the busy-window task, so it
     * must hold the chosen path when that task runs.
     */
    private File file;
    private JButton importBut;
    private JButton exportBut;

	public ClcEditorTabs(WorkbenchManager workbenchManager) {
				
		manager = workbenchManager;
		// the list where editors are displayed
		editorList = new EditorList(workbenchManager){
			@Override
			public void editorsSelected(List<Editor> editors) {
				// The view is emptied on every change; a component is added back only when exactly
				// one registered editor is selected, so with two selected the centre stays blank
				// while Export remains enabled.
				editorView.removeAll();
				if(editors.size() == 1) {
					Editor editor = editors.get(0);
					if(editorMap.containsKey(editor.getClassKey())){
						editorView.add(editorMap.get(editor.getClassKey()),BorderLayout.CENTER);	
					}
					
				}
				// removeAll also took the button row off, so it has to be added again every time.
				editorView.add(buttonPanel,BorderLayout.SOUTH);
				exportBut.setEnabled(editors.size() > 0);
				editorView.revalidate();
				editorView.repaint();

			}
		};
		
		// Created after the list's anonymous subclass but before any selection can fire, because
		// editorsSelected reads editorView, buttonPanel and exportBut when it runs.
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		
		exportBut = new JButton("Export...");
		exportBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportSettings(editorList.getSelectedEditors());
			}
		});
		exportBut.setToolTipText("Exports selected settings to a file on your computer");
		
		importBut = new JButton("Import...");
		importBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importSettings();
			}
		});
		importBut.setToolTipText("Imports settings from a file on your computer");

		buttonPanel.add(exportBut);
		buttonPanel.add(importBut);
		
		
		// the panel where the settings are displayed
		editorView = new JPanel();
		
        editorView.setLayout(new BorderLayout());
		setLayout(new GridBagLayout());
		
		// put the editor list in a side panel
		JPanel editorListPanel = new JPanel();
		editorListPanel.setLayout(new BorderLayout());
		editorListPanel.add(editorList,BorderLayout.CENTER);
		editorListPanel.setBorder(BorderFactory.createTitledBorder("Available Editors"));
		
		editorView.add(buttonPanel,BorderLayout.SOUTH);

		// the export button stays disabled until an editor is selected
		exportBut.setEnabled(false);
		// The list column has weightx 0 and fill NONE, while the view column has weightx 1 and
		// fill BOTH, so the view takes all the spare width.
		add(editorListPanel,new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		add(editorView,new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		
	}
	
	
	/**
	 * register an editor to show in the preferences
	 * @param editorID
	 * @param component
	 */
	public void registerEditor(String editorID, Component component) {
		// The list resolves a sample editor from the same ID, so the ID must be one the editor
		// manager knows.
		editorMap.put(editorID,component);
		editorList.addEditor(editorID);
	}
	
	public Collection<Component> getComponentsCollection() {
		// HashMap.values() is a live view backed by the map, in no fixed order.
		return editorMap.values();
	}
	
	
    private void exportSettings(final List<Editor> editorList) {
    	// A null or empty State means there is nothing to export, so no file dialog is shown.
    	final State settings = ExportViewSettings.showExportDialog(editorList, manager);

        if ((settings != null) && (!settings.isEmpty())) {
            // pick where to save the stuff
        	JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setMultiSelectionEnabled(false);
            chooser.addChoosableFileFilter(settingsFilter);
            chooser.setFileFilter(settingsFilter);

            int option = chooser.showDialog(editorView, "Export");
            // Assigned even when the dialog is cancelled; it is only used further on when the user
            // approved.
            file = chooser.getSelectedFile();
            if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
                String path = file.getAbsolutePath();

                // The check is case-sensitive: "styles" becomes "styles.vsf", and "styles.VSF"
                // becomes "styles.VSF.vsf".
                if (!path.endsWith(".vsf")) { // view settings file
                    path += ".vsf";
                    file = new File(path);
                }
                // The cast requires the panel's window to be a JDialog; in any other window type
                // it throws ClassCastException.
                BusyWindow.showBusyMessage("Exporting", (JDialog) SwingUtilities.windowForComponent(editorView), new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	OutputStream stream = new FileOutputStream(file);
                        	XMLEncoder encoder = new XMLEncoder(stream);                        	
                        	encoder.writeObject(settings.asSerializable());
                        	encoder.close();
                        } catch (FileNotFoundException e) {
                            LOGGER.error("Problem exporting editor settings",e);
                        }
                    }
                });
            }
        }
    }

    private void importSettings() {
    	JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().setReadOnly(true).done();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText("Import");
        chooser.addChoosableFileFilter(settingsFilter);
        chooser.setFileFilter(settingsFilter);

        int option = chooser.showOpenDialog(editorView);
        file = chooser.getSelectedFile();
        if ((file != null) && (option == JFileChooser.APPROVE_OPTION)) {
            // The decision is read as an int array: ans[0] equal to 1 goes ahead with the import,
            // and ans[1] then picks between the two listed options.
            final int[] ans = ClcMessages.showDecision(SwingUtilities.windowForComponent(editorView),
                    "How do you want to import?", "Merge or Overwrite",
                    new String[] { "Merge into existing styles", "Overwrite existing styles" });
            if (ans[0] == 1) {
                BusyWindow.showBusyMessage("Importing", (JDialog) SwingUtilities.windowForComponent(editorView), new Runnable() {

                    @Override
                    public void run() {
                        try {
                        	InputStream stream = new FileInputStream(file);
                        	XMLDecoder decoder = new XMLDecoder(stream);
                        	Object o = decoder.readObject();
                        	decoder.close();
                        	// A decoded object that is not a HashMap is dropped without any
                        	// message or update.
                        	if (o instanceof HashMap) {
                        		State state = State.fromSerializable((Serializable)o);
                                // ans[1] equal to 1, the second option, replaces all view sheet
                                // maps; any other value merges into the existing ones.
                                if (ans[1] == 1) {
                                	manager.getEditorManager().setAllViewSheetMaps(state);
                                } else {
                                	manager.getEditorManager().mergeViewSheetMaps(state, false);
                                }
                                // Lets the subclass refresh its own components from the changed
                                // maps before the view is revalidated and repainted.
                                update();
                                // update Visualization
                                editorView.revalidate();
                                editorView.repaint();
                            }
                        } catch (FileNotFoundException e) {
                            LOGGER.error("Problem importing editor settings",e);
                        }
                    }
                });
            }
        }
    }
    
    
    /**
     * Called only after a file was imported successfully.
     */
    protected abstract void update();
	
}
