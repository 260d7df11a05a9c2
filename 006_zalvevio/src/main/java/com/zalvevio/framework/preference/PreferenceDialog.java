/*
 * Builds the modal preferences window: each preference group that has preferences becomes a
 * vertical tab holding a scrolled column of titled plugin views, with OK, Cancel, Help, Export and
 * Import buttons below. While the tabs are built, three maps are filled: group to scroll pane,
 * group to tab index, and plugin to panel. After construction, navigateToPreferencePlugin uses
 * them to select a tab and scroll to one plugin. OK saves through the preference manager, writes
 * user settings, cleans the plugins and may ask for a restart. Import decodes an XML map from a
 * file and pushes each entry into the matching plugin, marking it dirty so a later OK persists it.
 */
package com.zalvevio.framework.preference;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.preferences.PreferenceVisitor;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.gui.components.tabs.VerticalTab;
import com.zalvevio.api.free.gui.components.tabs.VerticalTabs;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.ClcPreferenceImportChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Main dialog for a navigation in workbench preferences.
 *
 */
public class PreferenceDialog extends JDialog {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PreferenceDialog.class);
    private static final long serialVersionUID = 6379937715711665515L;

    /**
     * Instance of the workbench manager 
     */
    private WorkbenchManager manager;

    /** Container for the tab panels of preferences */
    private VerticalTabs content;
    
    /**
     * Key passed to HelpFetcher to resolve the help target that the Help button opens.
     */
    private static final String HELP_PROPERTY_ID = "preference_help";
    

    /**
     * These maps are filled only while init builds the tabs and are read only by
     * navigateToPreferencePlugin. Groups with no preferences and plugins with no view never get an
     * entry.
     */
    private final Map<PreferencePlugin, JPanel> preferencePluginToPanel = new HashMap<PreferencePlugin, JPanel>();
    private final Map<PreferenceGroup, JScrollPane> preferenceGroupToScrollPane = new HashMap<PreferenceGroup, JScrollPane>();
    /**
     * Holds only the positions of tabs that were actually added, so a skipped group takes no
     * index: for groups A (empty), B and C, B maps to 0 and C to 1.
     */
    private final Map<PreferenceGroup, Integer> preferenceGroupToTabIndex = new HashMap<PreferenceGroup, Integer>();

    
    /**
     * Create new dialog
     * 
     * @param manager instance of the workbench manager
     */
    public PreferenceDialog(WorkbenchManager manager) {
    	// The dialog is modal and owned by the manager's current main frame, so it blocks that
    	// frame while open.
    	super(manager.getCurrentMainFrame(), "Preferences", true);
    	this.manager = manager; 
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // init reads the manager field, so the assignment above must come first.
        init();
    }
    
    /**
     * Ask the user whether to restart and, if confirmed, exit the application
     */
	private void exitApp() {
		int res = ClcMessages.showConfirm(this, "Do you want to restart the workbench now for changes to take effect?",
                "Restart", JOptionPane.YES_NO_OPTION);
		if(res==3) {
			// The restart is carried out by firing the action registered as "exit_action" in the
			// action manager, with this dialog as the event source.
			manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this,2,""));
		}
	}
    
    /**
     * Initialize dialog.
     */
    private void init() {
       
    	// Minimum size of the dialog window
    	setMinimumSize(new Dimension(680,470));

        Container pane = getContentPane();        

        pane.setLayout(new BorderLayout());
 
        content = new VerticalTabs();

        ConfirmButtonPanel butPanel = new ConfirmButtonPanel("OK", "Cancel", "Help") {
			private static final long serialVersionUID = 8121923150218699773L;
            	
              @Override
			protected void confirmPressed() {
                  // The base behaviour runs before the save logic.
                  super.confirmPressed();
                  // Whether any plugin needs a restart is read before the save and cleanup calls
                  // below run.
                  final boolean requiresRestart = manager.getPreferenceManager().doesAnyPluginRequireRestart();
            	  // If saving fails, the dialog stays open with the user's edits still in place.
            	  // Only a successful save writes user settings, cleans the plugins and closes the
            	  // dialog.
            	  if(manager.getPreferenceManager().savePrefererences()) {                    
                 	 manager.getUserSettingsManager().writeSettings();
                 	 manager.getPreferenceManager().cleanAllPlugins();
                 	 dispose();
                 	 if(requiresRestart) {
                 		 
                 		 // Ask for the restart after the dialog has been disposed
                 		 SwingUtilities.invokeLater(new Runnable() {
							public void run() {
	                 			exitApp();
							}
						});
                 		
                 	 }
                  }
              }
              @Override
			protected void cancelPressed() {
			    super.cancelPressed();
			    // Cancel skips saving entirely, cleans every plugin through the manager and then
			    // closes.
			    manager.getPreferenceManager().cleanAllPlugins();
			    dispose();
			}
        };
        
        HelpBroker broker = manager.getHelpBroker();
        // The JavaHelp broker opens the topic found under HELP_PROPERTY_ID when the Help button is
        // pressed.
        broker.enableHelpOnButton(butPanel.getHelpButton(), HelpFetcher.fetchHelpReference(HELP_PROPERTY_ID), broker.getHelpSet());

        JButton exportButton = new JButton("Export");
        exportButton.setToolTipText("Export whole or parts of the preferences");
        butPanel.addButton(exportButton);
        exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The export dialog is modal and parented to this dialog, so this window stays
				// open underneath it.
				PreferenceExportDialog exportDialog = new PreferenceExportDialog(PreferenceDialog.this, manager);
				exportDialog.setVisible(true);
			}
		});
        
        JButton importButton = new JButton("Import");
        importButton.setToolTipText("Import and apply");
        butPanel.addButton(importButton);
        importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importSettings();
			}
		});
        
        

        Collection<PreferenceGroup> prefGroups = manager.getPreferenceManager().getPreferenceGroups();
        int tabIndex = 0;
        for (PreferenceGroup preferenceGroup : prefGroups) {
        	// An empty group would produce a blank tab, so it is skipped and does not advance
        	// tabIndex.
        	if (preferenceGroup.getPreferences().isEmpty()) {
        		continue;
        	}
            JComponent groupComponent = getGroupComponent(preferenceGroup);
            
			JScrollPane scroller = new JScrollPane(groupComponent);
			ScrollPaneTools.speedUpVerticalScrolling(scroller);
			ScrollPaneTools.speedUpHorizontalScrolling(scroller);

			preferenceGroupToScrollPane.put(preferenceGroup, scroller);
			// The index is stored before addTab and incremented only after it, so it matches the
			// tab's position in content.
			preferenceGroupToTabIndex.put(preferenceGroup, tabIndex);

			VerticalTab tab = new VerticalTab(scroller, preferenceGroup
					.getIcon(), preferenceGroup.getTitle(), true,
					6);
			content.addTab(tab);
            
			tabIndex++;
        }
        // The first tab is shown initially; navigateToPreferencePlugin can change the selection
        // afterwards.
        content.select(0);
        
        pane.add(content, BorderLayout.CENTER);
        pane.add(butPanel, BorderLayout.SOUTH);
        // Pressing Enter triggers the OK button, which runs confirmPressed.
        getRootPane().setDefaultButton(butPanel.getConfirmButton());
        mapEscape();


        // ensure that we have read out the components now and attached the dirty listeners
        manager.getPreferenceManager().visitAllPreferences(new PreferenceVisitor() {
            public void visit(PreferencePlugin plugin) {
                plugin.getViewAndAddDirtyListeners();
                plugin.updateUI();
            }
        });
    }

    /**
     * Lets the user pick a preference file and applies its contents to the live plugins without
     * saving them. The imported values become permanent only when OK saves the dirty plugins.
     */
    private void importSettings() {
        ClcPreferenceImportChooser fileChooser = new ClcPreferenceImportChooser("Import and apply");
        fileChooser.setFileFilter(manager.getPreferenceManager().getPrefFileFilter());
        int ans = fileChooser.showOpenDialog(this);
        File file = fileChooser.getSelectedFile();

        // Nothing happens if the chooser was cancelled or returned no file.
        if (file == null || ans != JFileChooser.APPROVE_OPTION) return;

        // The file is accepted only if its path ends with the first extension of the manager's
        // filter. Any other file gets an error message and nothing is decoded.
        if (file.getPath().endsWith(manager.getPreferenceManager().getPrefFileFilter().getFileExtension()[0])) {
            XMLDecoder decoder = null;
            try {

                decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
                // The file must hold a single XML-encoded object. If that object is not a Map, no
                // plugin changes and no message is shown.
                Object value = decoder.readObject();
                decoder.close();
                boolean showCompError = false;
                boolean showMissingError = false;
                if (value instanceof Map<?,?>) {
                    Map<?,?> prefs = (Map<?,?>) value;

                    Set<?> keys = prefs.keySet();
                    Iterator<?> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        Object key = iterator.next();
                        // A key that is not a String cannot name a plugin, so it is marked as
                        // incompatible and skipped while the remaining entries are still applied.
                        if (!(key instanceof String)) {
                            showCompError = true;
                            continue;
                        }
                        PreferencePlugin plugin = manager.getPreferenceManager().getPluginById((String) key);
                        if (plugin != null) {
                            // The value is cast to Serializable and handed to the plugin. Marking
                            // the plugin dirty makes OK save it, and updateUI refreshes its
                            // visible view.
                            plugin.setPreferences((Serializable) prefs.get(key));
                            plugin.setDirty(true);
                            plugin.updateUI();
                        }
                        else {
                            // A key with no matching plugin is ignored; only a flag is set, so the
                            // warning appears once however many keys are unknown.
                            showMissingError = true;
                        }
                    }

                    // Subscribers are notified once, after all entries have been applied.
                    manager.getPreferenceManager().notifyAllSubscribers(null);
                    // The two messages are independent, so a file with both kinds of problem shows
                    // both, one after the other.
                    if (showCompError) {
                        ClcMessages.showInformation(this, "The preference data is not compatible with this version of the workbench", "Not Compatible");
                    }
                    if (showMissingError) {
                        ClcMessages.showInformation(this, "Some of the stored preferences no longer exist in the workbench. These will be ignored", "Missing Preferences");
                    }
                }
            } catch (FileNotFoundException e) {
                ClcMessages.showError(this, "Import Error", "Preference file not found", e, BugSubmission.CLC_URL);
            }
        }
        else {
            ClcMessages.showError(this, "Import Error", "File not existing or wrong format");
        }
    }

    /**
     * Escape is bound on the root pane for any focused descendant. Its action disposes the dialog
     * directly, without going through cancelPressed.
     */
    private void mapEscape() {
        InputMap map = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        ActionMap actionMap = getRootPane().getActionMap();
        Action close = new AbstractAction() {
			private static final long serialVersionUID = 7442249632640435108L;
			
			public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        };
        actionMap.put("cancel", close);
    }

    /**
     * Return the component for a preference group.
     * 
     * @param group group instance
     * @return component
     */
	private JComponent getGroupComponent(PreferenceGroup group) {
		
        // Builds a one-column GridBag panel in which each plugin that has a view gets its own row,
        // counted by y.
        JPanel pane = new JPanel();
        
        pane.setLayout(new GridBagLayout());
        Collection<PreferencePlugin> prefSets = group.getPreferences();
        int y = 0;
        for (PreferencePlugin  preferencePlugin : prefSets) {
        	
            JComponent preferenceView = preferencePlugin.getPreferenceView();
            // A plugin returning a null view gets no row and no entry in preferencePluginToPanel,
            // so navigateToPreferencePlugin logs "No panel" for it.
            if (preferenceView != null) {
                JPanel prefPane = new JPanel();
                prefPane.setLayout(new BorderLayout());
                TitlePanel titlePanel = new TitlePanel(preferencePlugin.getName(), false);
                prefPane.add(titlePanel, BorderLayout.NORTH);
                // The left-aligned FlowLayout keeps the plugin view at its preferred size instead
                // of stretching it across the row.
                JPanel preferenceViewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                preferenceViewPanel.add(preferenceView);
                prefPane.add(preferenceViewPanel, BorderLayout.CENTER);
                JPanel sep = new JPanel();
                sep.setBorder(BorderFactory.createEtchedBorder());
                // The separator keeps its preferred width but is forced to a height of 2 pixels,
                // which leaves a thin etched line under each plugin.
                Dimension dim = sep.getPreferredSize();
                dim.height = 2;
                sep.setPreferredSize(dim);
                prefPane.add(sep, BorderLayout.SOUTH);
                // With weightx 1.0 and HORIZONTAL fill, each plugin block spans the full width.
                // Its weighty of 0 keeps it at its preferred height.
                pane.add(prefPane, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
                preferencePluginToPanel.put(preferencePlugin, prefPane);
                y++;
            }
        }
        // The empty label is the only component with weighty 1.0 and takes up all leftover
        // vertical space, which keeps the plugin rows packed at the top.
        pane.add(new JLabel(), new GridBagConstraints(0, y, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        return pane;
    }

	/**
	 * Display the dialog
	 */
    public void open() {
        setVisible(true);
    }
    
    /**
     * Selects the tab of the group containing the plugin whose class key equals the argument, then
     * scrolls to that plugin's panel. It relies on the maps filled by init. An unknown key, a
     * group without a tab, or a plugin without a panel is logged as a warning and ends the call;
     * in the last case the tab has already been selected.
     */
    public void navigateToPreferencePlugin(String openPreferencePluginClassKey) {
    	PreferenceGroup preferenceGroup = null;
    	PreferencePlugin preferencePlugin = null;
		Collection<PreferenceGroup> prefGroups = manager.getPreferenceManager().getPreferenceGroups();
		for (PreferenceGroup prefGroup : prefGroups) {
			final Collection<PreferencePlugin> prefPlugins = prefGroup.getPreferences();
			for (PreferencePlugin prefPlugin : prefPlugins) {
				if (openPreferencePluginClassKey.equals(prefPlugin.getClassKey())) {
		        	preferenceGroup = prefGroup;
		        	preferencePlugin = prefPlugin;
		        	// This break leaves only the inner loop and the outer loop keeps scanning, so
		        	// a key found in several groups resolves to the last one.
		        	break;
				}
			}
		}
		if (preferenceGroup == null) {
			LOGGER.warn("No such preference plugin " + openPreferencePluginClassKey);
			return;
		}
		final Integer tabIndex = preferenceGroupToTabIndex.get(preferenceGroup);
		if (tabIndex == null) {
			LOGGER.warn("No tab with group " + preferenceGroup);
			return;
		}
		content.select(tabIndex);
		
		final JScrollPane scrollPane = preferenceGroupToScrollPane.get(preferenceGroup);
		final JPanel panel = preferencePluginToPanel.get(preferencePlugin);
		if (panel == null) {
			LOGGER.warn("No panel for " + preferencePlugin);
			return;
		}
		// The scroll is deferred with invokeLater so it runs after the events already queued by
		// the tab selection.
		SwingUtilities.invokeLater(new ScrollToRunnable(scrollPane, panel));
    }

    /**
     * Scrolls the scroll pane vertically to the position of the given panel
     *
     */
    private static class ScrollToRunnable implements Runnable {
		private final JScrollPane scrollPane;
		private final JPanel panel;

		public ScrollToRunnable(JScrollPane scrollPane, JPanel panel) {
			this.scrollPane = scrollPane;
			this.panel = panel;
		}

		public void run() {
			// The panel's y is relative to the group panel, which is the scroll pane's view, so it
			// can be used directly as a scroll bar value. For example, a panel at y=240 ends up
			// with its top at the viewport's top edge when the view is tall enough.
			scrollPane.getVerticalScrollBar().setValue(panel.getLocation().y);
		}
	}

}
