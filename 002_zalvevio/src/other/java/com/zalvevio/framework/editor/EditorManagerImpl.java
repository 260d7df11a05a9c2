package com.zalvevio.framework.editor;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorListener;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelWindow;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.ScreenUtil;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.ViewSettingsDefaultPreference;

import java.awt.KeyboardFocusManager;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Editor Manager implementation.
 */
public class EditorManagerImpl implements UserSettingsSupport, EditorManager {

    private final Map<String, EditorDescription> editorDescriptions = new LinkedHashMap<String, EditorDescription>();
    private final WorkbenchManager manager;
    private Editor currentEditor;
    private HashMap<List<String>, Long> registeredSpecificUsages = new HashMap<List<String>, Long>();
    private State preferenceSets = new State();
    private boolean showSidePanelsDefault = true;
    private final List<String> policyDeniedEditors;
    private final Collection<EditorListener> editorListeners = new ArrayList<EditorListener>();
    private SidePanelWindow sidePanelWindow;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "EditorManagerImpl");

    // User settings for sidepanel
    private int winLocX = 40, winLocY = 40;
    private int winHeigth = 600;
    private int winWidth = 160;

    public EditorManagerImpl(WorkbenchManager manager) {
        this.manager = manager;
        this.policyDeniedEditors = Policy.getInstance().getDeniedEditorClassList();
        manager.addLaunchObserver(new LaunchObserver() {

            public void launchingIsDone() {
                final Editor editor = getCurrentEditor();
                if(editor != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                            editor.getModelView().requestFocusInWindow();
                        }
                    });
                }
            }
        });
    }

    public void initSidePanelWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sidePanelWindow = new SidePanelWindow(manager.getMainFrame());
                sidePanelWindow.setLocation(winLocX, winLocY);
                sidePanelWindow.setSize(winWidth, winHeigth);
            }
        });
    }

   /**
     * The user state holds the registered editor usages, the writable view
     * settings and the bounds of the side panel window.
     * 
     * {@inheritDoc}
     */
    public Serializable getUserState() {
        State userState = new State();

        userState.put("editor_specific_usage", this.registeredSpecificUsages);

        // Only settings that aren't read-only are stored
        State sheets = new State();
        for (String sheetClass : (Set<String>) (Set) preferenceSets.keySet()) {
        	State sheet = preferenceSets.getChild(sheetClass);
        	State writableSheet = new State();
        	for (String settingName : (Set<String>) (Set) sheet.keySet()) {
        		State setting = sheet.getChild(settingName);
        		if (setting.containsKey("read_only") == false) {
	    			writableSheet.put(settingName, setting);
        		}
        	}
    		sheets.put(sheetClass, writableSheet);
        }
		userState.put("sidepanel_sheets", sheets);

        userState.put("float_x", sidePanelWindow.getLocation().getX());
        userState.put("float_y", sidePanelWindow.getLocation().getY());
        userState.put("floatheigth", sidePanelWindow.getHeight());
        userState.put("floatwidth", sidePanelWindow.getWidth());
        userState.put("new", true);
        return userState.asSerializable();
    }

	private void loadViewSettingsFiles() {
		File fSettingsDir = new File(PersistenceFactory
				.getLocalSettingsManager().getViewSettingsDir());
        if (fSettingsDir.exists()) {
            File[] files = fSettingsDir.listFiles();
        	for (int i = 0; i < files.length; i++) {
        		File f = files[i];
        		try {
        			if (f.getName().startsWith(".")) {
        				continue;
        			}
        		} finally {
        		}
        		try {
        			XMLDecoder decoder = new XMLDecoder(new BufferedInputStream( new FileInputStream(f)));
        			Object obj = null;
        			try {
        				obj = decoder.readObject();
        			} catch (Exception ex) {
        				LOGGER.error("ERROR: Corrupt view settings file: " + f.getAbsolutePath(), ex);
        			} finally {
        				decoder.close();
        			}
        			if (obj instanceof HashMap) {
        				State newSS = State.fromSerializable((Serializable) obj);
        				for (String sheetSrcName : (Set<String>) (Set) newSS.keySet()) {
        					State srcSheet = newSS.getChild(sheetSrcName);
        					for (String settingSrcName : (Set<String>) (Set) srcSheet.keySet()) {
        						// Mark every setting loaded from a file as read-only.
        						State srcSheetSetting = srcSheet.getChild(settingSrcName);
        						srcSheetSetting.put("read_only", "TRUE");
        					}
        				}
        				mergeViewSheetMaps(newSS, true);
        			} else {
        				LOGGER.error("ERROR: Corrupt view settings file (not a serialized HashMap): " + f.getAbsolutePath());
        			}
        		} catch (FileNotFoundException e) {
        			continue;
        		}
        	}
        }
	}

	public void setUserState(Serializable ss) {
        State state = State.fromSerializable(ss);

        if (state.containsKey("new")) {
        	if (state.containsKey("editor_specific_usage")) {
        		this.registeredSpecificUsages = (HashMap<List<String>, Long>) state
						.get("editor_specific_usage", HashMap.class);
        	}

            if (state.containsKey("sidepanel_sheets")) {
            	preferenceSets = state.getChild("sidepanel_sheets");
        		loadViewSettingsFiles();
            }
    		if (state.containsKey("float_x")) {
    			winLocX = (int) (double) state.get("float_x", Double.class);
    			winLocY = (int) (double) state.get("float_y", Double.class);
    			if (ScreenUtil.numberOfScreens() == 1 && (winLocX < 0 || winLocY < 0)
    				|| winLocX > ScreenUtil.getScreenSize().getWidth()
    				|| winLocY > ScreenUtil.getScreenSize().getHeight()) {
    				winLocX = 200;
    				winLocY = 200;
    			}
    		}
    		if (state.containsKey("floatheigth")) {
    			winHeigth = (int) (Integer) state.get("floatheigth", Integer.class);
    			winWidth = (int) (Integer) state.get("floatwidth", Integer.class);
    		}
        }
    }

    @Override
    public Serializable getUserStateKey() {
        return "geniematics.editorusage";
    }
    
    /**
     * Register an editor class.
     * 
     * @param editorClass The class to register.
     */
    public void registerEditorClass(Class<? extends Editor> editorClass) {
        // Make a description:
        EditorDescription editorDesc = new EditorDescription(editorClass);

        if(policyDeniedEditors.contains(editorDesc.getEditorClass().getCanonicalName())) {
            LOGGER.warn("Editor: " + editorDesc.getEditorClass().getCanonicalName() + " is denied by policy");
            return;
        }

        // Put it into the editor descriptions:
        this.editorDescriptions.put(editorClass.getName(), editorDesc);
    }

    /**
     * Unregister an editor class.
     *
     * @param key The name of the editor class to unregister.
     */
    public void removeEditorClass(String key) {
        // Look for existing registration:
        boolean foundEditor = this.editorDescriptions.containsKey(key);
        // Remove the registration if found:
        if(foundEditor) {
            // Remove it from the editor descriptions:
            this.editorDescriptions.remove(key);
            ClcLogger.LifeCycle.info("Editor: " + key + " found, and unregistered" + " because of overloading");
        }
    }
    
    /**
     * Register usage of an editor.
     * 
     * @param editor The editor to register usage of.
     * @param contentTypes The content types to use as index.
     */
    public void registerUsage(Editor editor, Class<?>[] contentTypes) {

    	// We can currently only register defaults:
    	if (editor.isDefaultEditor(contentTypes)) {
        	// Register specific usage:
    		Long time = System.currentTimeMillis();
        	this.registeredSpecificUsages.put(this.buildUsageKey(editor
                    .getClass(), contentTypes), time);
    	}
    }
    
    /**
     * Calculate a usage score for an editor / content type association.
     * 
     * @param editorClass The editor to score.
     * @param contentTypes The content type to score against.
     * @return A numerical score. The time of the registered usage if the
     *         editor has been used for the content types. Otherwise 2 points
     *         for a default editor for the content types, 1 point for a
     *         default editor, 0 points otherwise.
     */
    private long getUsageScore(Class<? extends Editor> editorClass, 
                               Class<?>[] contentTypes) {

    	// Try to get specific:
    	Long result = this.registeredSpecificUsages.get(this.buildUsageKey(
                editorClass, contentTypes));

    	// If not found, score a sample editor instead:
    	if (result == null) {
    		Editor sample = this.findSampleEditor(editorClass);

    		// Set default points if we can handle the content types directly:
    		if (sample.isDefaultEditor(contentTypes)) {
    			return 2L;
    		}

    		if (sample.isDefaultEditor()) {
    			return 1L;
    		}

    		return 0L;
    	}

    	// Found specific:
    	return result;
    }
    
    /**
     * Create a usage key.
     * 
     * @param editorClass The editor to use key on.
     * @param contentTypes The content types to use key on.
     * @return An editor usage key for the specified parameters.
     */
    private List<String> buildUsageKey(Class<? extends Editor> editorClass, 
                                       Class<?>[] contentTypes) {

    	List<String> result = new ArrayList<String>();
    	result.add(editorClass.getName());

    	for (Class<?> contentType : contentTypes) {
    		result.add(contentType.getName());
    	}

    	return result;
    }
    
    /**
     * Create a list of editors suitable for editing the specified content
     * types.
     * 
     * @param contentTypes Content types.
     * @return A list with new editor instances, or an empty list.
     */
    public List<Editor> getSuitableEditors(Class<?>[] contentTypes) {

        List<Editor> result = new ArrayList<Editor>();
        List<Class<? extends Editor>> suitableClasses = this
                .getSuitableEditorClasses(contentTypes);

        for (Class<? extends Editor> instanceClass : suitableClasses) {
        	try {
                result.add(instanceClass.newInstance());
        	} catch (Exception ex) {
                ClcMessages.showError(
                    this.manager.getCurrentMainFrame(),
                    "Editor Error",
                    "Couldn't create Editor",
                    ex,
                    BugSubmission.CLC_URL
                );
        	}
        }
        
        return result;
    }
    
    /**
     * Create an editor suitable for showing the specified content models.
     * 
     * The editor will be selected based on usage score. (@see
     * {@link #getUsageScore(Class, Class[])}.
     * 
     * @param contentTypes The content types to get an editor for.
     * @return The best Editor for the content types specified.
     */
    public Editor getDefaultEditor(Class<?>[] contentTypes) {

        List<Class<? extends Editor>> suitableClasses = this
                .getSuitableEditorClasses(contentTypes);
        
        if (suitableClasses == null || suitableClasses.size() <= 0) {
        	return null;
        }
        
        // At least one element, choose the one with highest score:
        Class<? extends Editor> resultClass = suitableClasses.get(0);
        long topScore = this.getUsageScore(resultClass, contentTypes);
        
        for (int i = 1; i < suitableClasses.size(); i++) {
        	Class<? extends Editor> testClass = suitableClasses.get(i);
        	long score = this.getUsageScore(testClass, contentTypes);
        	if (score - topScore > 0) {
        		resultClass = testClass;
        		topScore = score;
        	}
        }

        // Make an instance of the selected class:
        try {
        	if(resultClass != null) {
        		return resultClass.newInstance();
        	}
        } catch (Exception ex) {
            ClcMessages.showError(
                this.manager.getCurrentMainFrame(),
                "Editor Error",
                "Couldn't create Editor",
                ex,
                BugSubmission.CLC_URL
            );
        }
        
        return null;
    }

    public List<Class<? extends Editor>> getSuitableEditorClasses(Class<?>[] contentTypes) {
        List<Class<? extends Editor>> result = new ArrayList<Class<? extends Editor>>();
        
        for (EditorDescription desc : this.editorDescriptions.values()) {
        	Editor editorSample = desc.createSampleEditor();
        	// Get class from sample:
        	Class<? extends Editor> editorClass = desc.getEditorClass();
        	            
            if (editorSample.canEdit(contentTypes)) {
            	result.add(editorClass);
            }
        }
        
        return result;
    }

    /**
     * Get sample editor instances for all registered editor types.
     * 
     * @return A collection containing one instance of each registered editor. 
     */
    public Collection<Editor> getSampleEditorInstances() {
        List<Editor> result = new ArrayList<Editor>();
        
        for (EditorDescription editor : this.editorDescriptions.values()) {
            result.add(editor.createSampleEditor());
        }
        
        return result;
    }
    
    /**
     * Get an editor instance with its class key set.
     * 
     * @param classKey The editor class key.
     * @return The first editor instance on which getClassKey().equals(classKey)
     *         or null.
     */
    public Editor getSampleEditorInstance(String classKey) {
        for (EditorDescription editorDesc : this.editorDescriptions.values()) {
            Editor editor = editorDesc.createSampleEditor(); 
            if (editor.getClassKey().equals(classKey)) {
                return editor;
            }
        }
        
        return null;
    }
    
    /**
     * Find an editor instance of the specified class.
     * 
     * @param editorClass The class to get an editor instance from.
     * @return An editor instance, or null, if an instance of the specified
     *         class isn't among the registered editors.
     */
    private Editor findSampleEditor(Class<? extends Editor> editorClass) {
        for (EditorDescription editorDesc : this.editorDescriptions.values()) {
            Editor editor = editorDesc.createSampleEditor(); 
            if (editor.getClass() == editorClass) {
                return editor;
            }
        }
        
        return null;
    }
    
    /**
     * Get an editor class by class key.
     * 
     * @param classKey The class key to search for.
     * @return The registered class whose key matches classKey, or null.
     */
    public Class<? extends Editor> getEditorClassById(String classKey) {
        for (EditorDescription editorDesc : this.editorDescriptions.values()) {
            Editor editor = editorDesc.createSampleEditor();
            if (editor.getClassKey().equals(classKey)) {
                return editorDesc.getEditorClass();
            }
        }
        
        return null;
    }
        
    public void setCurrentEditor(Editor editor) {
    	setCurrentEditor(editor, true, true);
    }
    
    public void setCurrentEditor(Editor editor, boolean highlightOnReselect, boolean updateContainer) {
        if(updateContainer)
        {
            if(editor == null) {
                Navigator navigator =
                        manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
                manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(navigator);
            }
            else {
                if(editor.getWorkspace() != manager.getWorkspaceManager().getCurrentWorkspace()) {
                    return;
                }
                editor.getWorkspace().getCurrentContainerManager().setCurrentContainer(editor);
            }
        }

        if(editor == currentEditor) {
            return;
        }
        
        currentEditor = editor;
        if(editor != null) {
            EditorArea editorAreaForEditor = manager.getWorkspaceManager().getCurrentWorkspace().
                    getEditorAreaForEditor(editor);
            if(editorAreaForEditor != null) {
                editor.getWorkspace().setCurrentEditorArea(editorAreaForEditor);
            }
        }
        notifyCurrentEditorChanged(editor);
        if(editor != null) {
            final JComponent latestFocusOwnerInCurrentObjectsContainer =
                    manager.getMainFrame().getLatestFocusOwnerInCurrentObjectsContainer();
            if(latestFocusOwnerInCurrentObjectsContainer != null) {
                if(!latestFocusOwnerInCurrentObjectsContainer.hasFocus()) {
                    latestFocusOwnerInCurrentObjectsContainer.requestFocus();
                }
            }
            else {
                editor.getComponent().requestFocus();
            }
            manager.getActionManager().updateClipBoardActions();
        }
    }
    
    public Editor getCurrentEditor() {
        return currentEditor;
    }
    
    public void addEditorListener(EditorListener editorListener)
    {
        editorListeners.add(editorListener);
    }
    
    public void removeEditorListener(EditorListener editorListener)
    {
        editorListeners.remove(editorListener);
    }
    
    private void notifyCurrentEditorChanged(Editor currentEditor)
    {
        if(currentEditor != null) {
            EditorArea editorArea = currentEditor.getWorkspace().getEditorAreaForEditor(currentEditor);
            if(editorArea != null && editorArea != currentEditor.getWorkspace().getWorkspaceView().getEditorArea()) {
                JFrame frame = editorArea.getFrame();
                if(frame != manager.getMainFrame()) {
                    frame.setTitle(String.format("%s - %s", currentEditor.getLongTabTitle(), manager.getMainFrame().getTitle()));
                }
            }
        }
        for(EditorListener editorListener : editorListeners)
        {
            editorListener.currentEditor(currentEditor);
        }
    }
    
    /**
     * Describes an editor class.
     */
    private class EditorDescription {
        private final Class<? extends Editor> editorClass;

        public EditorDescription(Class<? extends Editor> editorClass) {
            this.editorClass = editorClass;
        }
        
        public Class< ? extends Editor> getEditorClass() {
            return editorClass;
        }

        public Editor createSampleEditor() {
            // Create a temporary instance that can be used to determine the
            // class:
        	try {
                return this.editorClass.newInstance();
        	} catch (Exception ex) {
                ClcMessages.showError(
                    manager.getCurrentMainFrame(),
                    "Editor Error",
                    "Couldn't load editor description",
                    ex,
                    BugSubmission.CLC_URL
                );
        	}
            
            return null;
        }
    }

    public void setShowDefaultSidePanel(boolean show) {
        showSidePanelsDefault = show;
    }

    public boolean getShowDefaultSidePanel() {
        return showSidePanelsDefault;
    }

	public SidePanelWindow getSidePanelWindow() {
		return sidePanelWindow;
	}

	/**
	 * Get user settings map for an editor type.
	 *
	 * Maps are created when first requested.
	 *
	 * Callers are ressponsible for updating settings in returned map.
	 *
	 * @param editorClassKey
	 *            The type associated with the user settings map to return.
	 * @return User settings map for this editor type.
	 */
	public State getSettingsMapForEditorType(String editorClassKey) {
		if (this.preferenceSets.containsKey(editorClassKey)) {
			return this.preferenceSets.getChild(editorClassKey);
		}
		State editor = new State();
		this.preferenceSets.put(editorClassKey, editor);
		return editor;
	}

	/**
	 * Get the complete user settings map.
	 *
	 * Callers are allowed to update this map.
	 *
	 * @return The complete user settings map.
	 */
	public State getAllViewSheetMaps() {
		return this.preferenceSets;
	}

	/**
	 * Remove all user setting sheets that aren't marked as read-only.
	 */
	private void removeNonReadOnlySettings() {
		for (String sheetClass : (Set<String>) (Set) preferenceSets.keySet()) {
			State sheet = preferenceSets.getChild(sheetClass);
			if (sheet != null) {
				Iterator it = sheet.keySet().iterator();
				while (it.hasNext()) {
					String settingName = (String) it.next();
					State setting = sheet.getChild(settingName);
					if (setting.containsKey("read_only") == false) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Determine if import of user settings maps include editors that aren't
	 * known to the EditorManager, and if so ask the user whether to proceed.
	 *
	 * @param importPreferenceSets
	 * @return <code>true</code> if no unknown editors found in import or the
	 *         user confirms the import; <code>false</code> otherwise.
	 */
	private boolean confirmImportOfUnknownEditors(State importPreferenceSets) {
		boolean allEditorsFound = true;
		for (String sheetClass : (Set<String>) (Set) importPreferenceSets.keySet()) {
			Class<? extends Editor> editorClass = getEditorClassById(sheetClass);
			if (editorClass == null) {
				allEditorsFound = false;
				break;
			}
		}
		if (allEditorsFound == false) {
			// Ask user if we should continue or cancel import
			return ClcMessages
					.showConfirm(
							manager.getCurrentMainFrame(),
							"Some settings for non-existing editors are found in import file. Proceed with Import?",
							"Warning", 0) == 3 ? true
					: false;
		} else {
			return true;
		}
	}

	/**
	 * Set all user settings maps and remove all non-read-only user settings.
	 *
	 * @param newViewSheetMaps The new user settings maps.
	 */
	public void setAllViewSheetMaps(State newViewSheetMaps) {
		if (confirmImportOfUnknownEditors(newViewSheetMaps) == true) {
			removeNonReadOnlySettings();
			mergeViewSheetMaps(newViewSheetMaps, true);
		}
	}

	/**
	 * Merge new user settings maps with existing maps.
	 *
	 * @param newViewSheetMaps
	 *            The new user settings maps.
	 * @param confirmed
	 *            Whether to skip the check for unknown editors.
	 */
	public void mergeViewSheetMaps(State newViewSheetMaps, boolean confirmed) {
		if ((confirmed == true)
				|| (confirmImportOfUnknownEditors(newViewSheetMaps) == true)) {
			for (String sheetSrcName : (Set<String>) (Set) newViewSheetMaps.keySet()) {
				State targetSheet = this.preferenceSets.getChild(sheetSrcName);
				if (targetSheet.isEmpty()) {
				    targetSheet = new State();
				    this.preferenceSets.put(sheetSrcName, targetSheet);
				}
				State recentImportedSheet = newViewSheetMaps.getChild(sheetSrcName);
				for (String settingSrcName : (Set<String>) (Set) recentImportedSheet.keySet()) {
					// Only replace an existing setting that isn't read-only.
					State oldImportedSheetSetting = targetSheet.getChild(settingSrcName);
					if (oldImportedSheetSetting.containsKey("read_only") == false) {
						State srcSheetSetting = recentImportedSheet.getChild(settingSrcName);
						targetSheet.put(settingSrcName, srcSheetSetting);
					}
				}
			}
		}
	}

    public String getDefaultSettingForEditor(String classname)
    {
        ViewSettingsDefaultPreference prefs = (ViewSettingsDefaultPreference)manager.getPreferenceManager().getPluginById("view_settings_pref");
        if(prefs != null)
        {
            String setting =  prefs.getSettingValue(classname);
            if (setting == null) {
            	return null;
            }
            if (setting.equals("CLC Standard Settings")) {
            	return null;
            }
            return setting;
        }
        return null;
    }

    public void setDefaultSettingForEditor(String classname, String setting)
    {
        ViewSettingsDefaultPreference prefs = (ViewSettingsDefaultPreference)manager.getPreferenceManager().getPluginById("view_settings_pref");
        if(prefs != null)
        {
            prefs.putSetting(classname, setting);
            manager.getPreferenceManager().notifyAllSubscribers(CreateList.of("view_settings_pref"));
        }
    }

    public void removeSettingsForEditor(String className)
    {
         ViewSettingsDefaultPreference prefs = (ViewSettingsDefaultPreference)manager.getPreferenceManager().getPluginById("view_settings_pref");
        if(prefs != null)
        {
            prefs.removeSetting(className);
            manager.getPreferenceManager().notifyAllSubscribers(CreateList.of("view_settings_pref"));
        }
    }
    
    /**
     * Debugging:
     */
    public void printEditorIcons() {
        System.out.println("### Printing editor icons ###");
        for (EditorDescription editorDescription : editorDescriptions.values()) {
            System.out.println("Editor: \"" + editorDescription.createSampleEditor().getName() + "\" Icon: " + editorDescription.createSampleEditor().getMenuIcon());
        }
    }


}
