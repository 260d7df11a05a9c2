/*
 * Keeps the registry of editor classes and picks which editor opens a given set of object types,
 * ranking candidates by the last time each was used for exactly those types. It also holds the
 * current editor, tells listeners when it changes, and moves keyboard focus to it on the Swing
 * event thread. Named view-settings sheets are stored per editor id. Read-only sheets are loaded
 * from files in the view-settings location and are never overwritten by user sheets. Usage times,
 * user sheets and the floating side panel's bounds are saved through getUserState and restored
 * through setUserState.
 */
package com.zalvevio.framework.editor;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.clc.location.LocationManagerFactory;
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
 * The default editor manager
 * <p/>
 * -  tracks the usage of editors
 * -  allows registration of editors
 *
 */
public class EditorManagerImpl implements UserSettingsSupport, EditorManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "EditorManagerImpl");

    /**
     * The editors that have been registered with this workbench.
     */
    private final Map<String, EditorDescription> editorDescriptions = new LinkedHashMap<String, EditorDescription>();
    /**
     * The owning workbench, used for the main frame, the workspaces, the preferences and the error
     * dialogs.
     */
    private final WorkbenchManager manager;
    /**
     * Starts as null and changes only in setCurrentEditor.
     */
    private Editor currentEditor;
    /**
     * Maps a list of the editor class name followed by the object type names to the last time that
     * editor was used for those types, in epoch milliseconds.
     */
    private HashMap<List<String>, Long> registeredSpecificUsages = new HashMap<List<String>, Long>();
    /**
     * Sheets are stored by editor id and then by sheet name. A sheet that has a read_only entry
     * came from a built-in file.
     */
    private State preferenceSets = new State();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean showSidePanelsDefault = true;
    // From policy
    private final List<String> policyDeniedEditors;


    /**
     * The policy deny list is read once, here, so only editor classes registered after
     * construction are checked against it.
     */
    public EditorManagerImpl(WorkbenchManager manager) {
        this.manager = manager;
        this.policyDeniedEditors = Policy.getInstance().getDeniedEditorClassList();
        // When launching finishes, global focus is cleared and the current editor, if there is
        // one, asks for focus on the event thread.
        manager.addLaunchObserver(new LaunchObserver() {
            public void launchingIsDone() {
                final Editor editor = getCurrentEditor();
                if (editor != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            KeyboardFocusManager.
                                    getCurrentKeyboardFocusManager().
                                    clearGlobalFocusOwner();
                            editor.requestFocus();
                        }
                    });
                }
            }
        });
    }

    /**
     * Duplicates are allowed. Listeners are notified in the order they were added.
     */
    private final Collection<EditorListener> editorListeners = new ArrayList<EditorListener>();
    private SidePanelWindow sidePanelWindow;

    /**
     * Keys used in the saved user state. getUserState and setUserState must use the same spellings
     * for a saved value to be read back.
     */
    static private final String UKEY_EDITOR_SPECIFIC_USAGE = "editor_specific_usage";
    static private final String UKEY_SIDEPANEL_SHEETS = "sidepanel_sheets";
    static private final String UKEY_FLOAT_X = "float_x";
    static private final String UKEY_FLOAT_Y = "float_y";
    static private final String UKEY_FLOAT_WIDHT = "floatwidth";
    static private final String UKEY_FLOAT_HEIGTH = "floatheigth";


    // Initialize position of float windows to safe values
    private int winLocX = 40;
    private int winLocY = 40;
    private int winHeigth = 600;
    /**
     * These bounds are applied only when the side panel window is created, so values restored
     * before initSidePanelWindow runs take effect.
     */
    private int winWidth = 160;


    /**
     * The window is built later on the event thread. Until that task runs, getSidePanelWindow
     * returns null and getUserState cannot read the window's bounds.
     */
    public void initSidePanelWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sidePanelWindow = new SidePanelWindow(manager.getMainFrame());
                sidePanelWindow.setLocation(winLocX, winLocY);
                sidePanelWindow.setSize(winWidth, winHeigth);

            }
        });
    }

    /**
     * Saves usage times, the user's non-read-only sheets, the side panel bounds and a "new"
     * marker, which setUserState requires before it reads anything.
     */
    public Serializable getUserState() {
        State map = new State();
        map.put(UKEY_EDITOR_SPECIFIC_USAGE, registeredSpecificUsages);
        State reducedPreferenceSet = new State();

        // Read-only sheets are left out because loadBuiltInSettings adds them again from their
        // files on every restore.
        for (Iterator<String> editorIt = preferenceSets.keySet().iterator(); editorIt.hasNext(); ) {
            String editorKey = editorIt.next();
            State editorSet = preferenceSets.getChild(editorKey);

            State reducedEditorSet = new State();
            for (Iterator<String> settingIt = editorSet.keySet().iterator(); settingIt.hasNext(); ) {
                String settingKey = settingIt.next();
                State settingValue = editorSet.getChild(settingKey);
                if (!settingValue.containsKey("read_only")) {
                    reducedEditorSet.put(settingKey, settingValue);
                }
            }

            reducedPreferenceSet.put(editorKey, reducedEditorSet);
        }

        map.put(UKEY_SIDEPANEL_SHEETS, reducedPreferenceSet);

        // getX and getY return doubles, which is why setUserState reads these two as Double. Width
        // and height are ints and are read back as Integer.
        map.put(UKEY_FLOAT_X, sidePanelWindow.getLocation().getX());
        map.put(UKEY_FLOAT_Y, sidePanelWindow.getLocation().getY());
        map.put(UKEY_FLOAT_HEIGTH, sidePanelWindow.getHeight());
        map.put(UKEY_FLOAT_WIDHT, sidePanelWindow.getWidth());
        map.put("new", true);
        return map.asSerializable();
    }


    /**
     * Each non-hidden file must decode to a HashMap of editor id to sheet name to sheet. Files
     * that cannot be opened are skipped, and corrupt files are logged.
     */
    private void loadBuiltInSettings() {
        File settingsDir = new File(LocationManagerFactory.getInstance().getViewSettingsLocation());
        if (settingsDir.exists()) {
            File[] settingsFiles = settingsDir.listFiles();
            for (int i = 0; i < settingsFiles.length; i++) {
                File file = settingsFiles[i];
                if (!file.getName().startsWith(".")) { // hidden on Unix
                    try {
                        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
                        Object o = null;
                        try {
                            o = decoder.readObject();
                        } catch (Exception e) {
                            LOGGER.error("ERROR: Corrupt view settings file: "
                                    + file.getAbsolutePath(), e);
                        } finally {
                            decoder.close();
                        }
                        // When readObject fails, o stays null, so the file is also reported here
                        // as not being a HashMap.
                        if (o instanceof HashMap) {
                            @SuppressWarnings("unchecked")
                            State settingsSet = State.fromSerializable((Serializable) o);
                            for (String key : settingsSet.keySet()) {
                                State editorSet = settingsSet.getChild(key);
                                // Every sheet from a file is marked read_only. Saving then drops
                                // it, and merges cannot replace it.
                                for (String key2 : editorSet.keySet()) {
                                    editorSet.getChild(key2).put("read_only", "TRUE");
                                }
                            }
                            // The editor-id check is skipped so that no confirmation dialog
                            // appears while the built-in files load.
                            mergeViewSheetMaps(settingsSet, true);
                        } else {
                            LOGGER.error("ERROR: Corrupt view settings file (not a serialized HashMap): "
                                    + file.getAbsolutePath());
                        }
                    } catch (FileNotFoundException e) {
                    }
                }
            }
        }
    }

    /**
     * Any state without the "new" marker is ignored as a whole. Each group of values is restored
     * only if its key is present.
     */
    public void setUserState(Serializable s) {
        State state = State.fromSerializable(s);
        if (state.containsKey("new")) {
            if (state.containsKey(UKEY_EDITOR_SPECIFIC_USAGE)) {
                registeredSpecificUsages = state.get(UKEY_EDITOR_SPECIFIC_USAGE, HashMap.class);
            }
            if (state.containsKey(UKEY_SIDEPANEL_SHEETS)) {
                // The saved user sheets replace the whole in-memory set. The built-in read-only
                // sheets are then merged on top from disk.
                preferenceSets = state.getChild(UKEY_SIDEPANEL_SHEETS);
                loadBuiltInSettings();
            }
            if (state.containsKey(UKEY_FLOAT_X)) {
                // The double is unboxed first and then cast to int. For example, 412.0 becomes
                // 412.
                winLocX = (int) (double) state.get(UKEY_FLOAT_X, Double.class);
                winLocY = (int) (double) state.get(UKEY_FLOAT_Y, Double.class);
                // Correct possible wrong values if only one monitor, or value higher than max size
                if ((ScreenUtil.numberOfScreens() == 1 && (winLocX < 0 || winLocY < 0)) || (winLocX > ScreenUtil.getScreenSize().getWidth() || winLocY > ScreenUtil.getScreenSize().getHeight())) {
                    winLocX = 200;
                    winLocY = 200;
                }
            }
            if (state.containsKey(UKEY_FLOAT_HEIGTH)) {
                winHeigth = state.get(UKEY_FLOAT_HEIGTH, Integer.class);
                winWidth = state.get(UKEY_FLOAT_WIDHT, Integer.class);
            }
        }
    }

    /**
     * The constant key under which this manager's user state is stored and looked up.
     */
    public Serializable getUserStateKey() {
        return "geniematics.editorusage";
    }

    /**
     * Registers an editor with this workbench singeton
     */
    public void registerEditorClass(Class<? extends Editor> editorClass) {
        // The deny list is compared with the canonical name, but the registry key is getName().
        // Registering a class a second time replaces its description and keeps its original
        // position in the order.
        EditorDescription desc = new EditorDescription(editorClass);


        // Don't create the editors from denied classes
        if (policyDeniedEditors.contains((desc.getEditorClass().getCanonicalName()))) {
            LOGGER.warn("Editor: " + (desc.getEditorClass().getCanonicalName())
                    + " is denied by policy");
            return;
        }

        editorDescriptions.put(editorClass.getName(), desc);
    }


    /**
     * Allows removing an already registered editor. If the editor class name does not match an existing editor
     * nothing will happen.
     *
     * @param editorClassName the name of the class to unregister
     */
    public void removeEditorClass(String editorClassName) {
        // The name must match the getName() key used by registerEditorClass.
        if (editorDescriptions.containsKey(editorClassName)) {
            editorDescriptions.remove(editorClassName);
            ClcLogger.LifeCycle.info("Editor: " + editorClassName + " found, and unregistered because of overloading");
        }
    }

    /**
     * Keeps track of users opening objects in different editors. This is used when unspecified requests are made for opening an object in an editor (f.i. if the user double clicks the object in the navigator).
     * The most recently used editor is then chosen.
     */
    public void registerUsage(Editor editor, Class<?>[] types) {
        // Only editors that call themselves the default for these exact types are recorded. The
        // key depends on the order of the types.
        if (editor.isDefaultEditor(types)) {
            Long timeStamp = System.currentTimeMillis();
            registeredSpecificUsages.put(createSpecificKey(editor.getClass(), types), timeStamp);
        }
    }


    /**
     * @return the usage rank for the editorClass and object types combination.
     *         - the timestamp of the last registered usage, if any
     *         - otherwise 2 if the editor is the default editor for the types,
     *         1 if it is a default editor in general, and 0 else
     */
    private long getUsages(Class<? extends Editor> editorClass,
                           Class<?>[] types) {
        // A recorded time in epoch milliseconds is far larger than the fallback ranks 0, 1 and 2.
        // So an editor used before for these types always outranks one that never was.
        Long timeStamp = registeredSpecificUsages.get(createSpecificKey(editorClass, types));
        if (timeStamp == null) { // not tracked, so never used before
            // The sample is found by exact class, so a subclass of editorClass does not match.
            Editor sampleEditorInstance = getSampleEditorInstance(editorClass);
            if (sampleEditorInstance.isDefaultEditor(types)) {
                return 2;
            } else if (sampleEditorInstance.isDefaultEditor()) {
                return 1;
            } else {
                return 0;
            }
        }
        return timeStamp.longValue();
    }

    private List<String> createSpecificKey(Class<? extends Editor> editorClass,
                                           Class<?>[] types) {
        // Example: an editor class A with types [X, Y] gives the key ["A", "X", "Y"]. The types
        // [Y, X] give a different key.
        List<String> specificKey = new ArrayList<String>();
        specificKey.add(editorClass.getName());
        for (Class<?> type : types) {
            specificKey.add(type.getName());
        }

        return specificKey;
    }

    /**
     * @return the list of editors that has been registered with this workbench and are able to handle the clc-object-
     *         classes
     */
    public List<Editor> getSuitableEditors(Class<?>[] types) {
        // Each suitable class gets a new instance from its no-argument constructor. A class that
        // fails to build is reported in an error dialog and left out of the list.
        List<Editor> res = new ArrayList<Editor>();
        Collection<Class<? extends Editor>> classes = getSuitableEditorClasses(types);
        for (Class<? extends Editor> aClass : classes) {
            try {
                res.add(aClass.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                String errorMsg = "Couldn't create Editor";
                ClcMessages.showError(manager.getCurrentMainFrame(), "Editor Error", errorMsg, e, BugSubmission.CLC_URL);
            }
        }
        return res;
    }

    /**
     * @return the most recently used editor for the type combination
     */
    public Editor getDefaultEditor(Class<?>[] types) {
        // The candidates come in registration order.
        List<Class<? extends Editor>> eClasses = getSuitableEditorClasses(types);

        if (eClasses != null && eClasses.size() > 0) {
            Class<? extends Editor> candidateClass = eClasses.get(0);
            long maxCnt = getUsages(candidateClass, types);
            for (int i = 1; i < eClasses.size(); i++) {
                Class<? extends Editor> eClass = eClasses.get(i);
                long cnt = getUsages(eClass, types);
                // The comparison is strict, so on a tie the earlier registered class wins.
                // Example: two editors never used and both the default for the types rank 2 each,
                // and the first one is kept.
                if (cnt - maxCnt > 0) { // is cnt more recent
                    candidateClass = eClass;
                    maxCnt = cnt;
                }
            }


            try {
                if (candidateClass == null) {
                    return null;
                }
                // The result is a new editor instance, not the sample used for ranking.
                return candidateClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                String errorMsg = "Couldn't create Editor";
                ClcMessages.showError(manager.getCurrentMainFrame(), "Editor Error", errorMsg, e, BugSubmission.CLC_URL);
                return null;
            }
        } else {
            return null;
        }
    }

    public List<Class<? extends Editor>> getSuitableEditorClasses(Class<?>[] types) {
        List<Class<? extends Editor>> res = new ArrayList<Class<? extends Editor>>();
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            // A new sample editor is built for each registered class on each call, and canEdit is
            // asked of that sample.
            if (editorDescription.getEditorInstance().canEdit(types)) {
                res.add(editorDescription.getEditorClass());
            }
        }
        return res;
    }

    /**
     * @return a collection of all example editors, empty if none exist
     */
    public Collection<Editor> getSampleEditorInstances() {
        List<Editor> res = new ArrayList<Editor>();
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            res.add(editorDescription.getEditorInstance());
        }
        return res;
    }

    /**
     * Matches the editor's class key, not its Java class name. Samples are built one by one until
     * one matches, and the result is null if none does.
     */
    public Editor getSampleEditorInstance(String editorId) {
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            Editor editorInstance = editorDescription.getEditorInstance();
            if (editorInstance.getClassKey().equals(editorId)) {
                return editorInstance;
            }
        }
        return null;
    }

    private Editor getSampleEditorInstance(Class<? extends Editor> editorClass) {
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            Editor editorInstance = editorDescription.getEditorInstance();
            if (editorInstance.getClass() == editorClass) {
                return editorInstance;
            }
        }
        return null;
    }

    /**
     * Like the lookup above, but it returns the class rather than the sample instance.
     */
    public Class<? extends Editor> getEditorClassById(String editorId) {
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            if (editorDescription.getEditorInstance().getClassKey().equals(editorId)) {
                return editorDescription.getEditorClass();
            }
        }
        return null;
    }


    /**
     * describes an Editor for the workbench desk. The description creates example editors that can be
     * probed but should not be used for editing.
     */
    private class EditorDescription {
        /**
         * Only the class is kept. No instance is cached.
         */
        private final Class<? extends Editor> editorClass;

        public EditorDescription(Class<? extends Editor> editorClass) {
            this.editorClass = editorClass;
        }

        public Class<? extends Editor> getEditorClass() {
            return editorClass;
        }

        /**
         * Every call builds a fresh instance. If construction fails, an error dialog is shown and
         * the result is null.
         */
        public Editor getEditorInstance() {
            try {
                return editorClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                ClcMessages.showError(manager.getCurrentMainFrame(), "Editor Error", "Couldn't load editor description", e, BugSubmission.CLC_URL);
                return null;
            }
        }
    }

    public void setCurrentEditor(Editor editor) {
        // Calls the full version with both flags set to true.
        setCurrentEditor(editor, true, true);
    }

    public void setCurrentEditor(Editor editor, boolean logHistory, boolean setCurrentContainer) {
        // The container is updated before the same-editor check, so selecting the current editor
        // again still makes it the current container. A null editor makes the navigator the
        // current container.
        if (setCurrentContainer) {
            if (editor == null) {
                Navigator nav = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();
                manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(nav);
            } else {
                // only allow current editor if it is set in the currentEditor's workspace
                if (editor.getWorkspace() != manager.getWorkspaceManager().getCurrentWorkspace()) {
                    // An editor from another workspace is rejected before currentEditor changes,
                    // so no listeners are notified. This check runs only when setCurrentContainer
                    // is true.
                    return;
                }

                editor.getWorkspace().getCurrentContainerManager().setCurrentContainer(editor);
            }
        }
        if (editor == currentEditor) {
            return;
        }
        // Setting null is allowed, and listeners then receive null.
        currentEditor = editor;

        // only allow set current editor area if it is in this workspace:
        if (editor != null) {
            // The editor's area is looked up in the current workspace, and it becomes the current
            // area only if it is found there.
            EditorArea area = manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(editor);
            if (area != null) {
                editor.getWorkspace().setCurrentEditorArea(area);
            }
        }
        fireCurrentEditor(editor);
        if (editor != null) {
            // The task is posted to the event queue twice, so focus moves only after the events
            // already queued when the first task runs. The last focus owner in the current
            // container is preferred over the editor itself.
            SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
                JComponent focusTarget = manager.getMainFrame().getLatestFocusOwnerInCurrentObjectsContainer();
                if (focusTarget != null) {
                    if (!focusTarget.hasFocus()) {
                        focusTarget.requestFocus();
                    }
                } else {
                    editor.requestFocus();
                }
                // The clipboard actions are refreshed after focus moves, and only when an editor
                // was set.
                manager.getActionManager().updateClipBoardActions();
            }));
        }
    }

    public Editor getCurrentEditor() {
        return currentEditor;
    }


    public void addEditorListener(EditorListener l) {
        editorListeners.add(l);
    }

    public void removeEditorListener(EditorListener l) {
        editorListeners.remove(l);
    }

    /**
     * Runs on the calling thread and notifies listeners in the order they were added.
     */
    private void fireCurrentEditor(Editor editor) {
        if (editor != null) { // Update title of editor area
            EditorArea editorArea = editor.getWorkspace().getEditorAreaForEditor(editor);
            // Only editor areas shown in their own frame get a title update. The workspace view's
            // main editor area and the main frame are not changed. Example: "Tab - Main".
            if (editorArea != null && editorArea != editor.getWorkspace().getWorkspaceView().getEditorArea()) {
                JFrame frame = editorArea.getFrame();
                if (frame != manager.getMainFrame()) {
                    frame.setTitle(String.format("%s - %s", editor.getLongTabTitle(), manager.getMainFrame().getTitle()));
                }
            }
        }
        for (EditorListener editorListener : editorListeners) {
            editorListener.currentEditor(editor);
        }
    }

    public void setShowDefaultSidePanel(boolean setDefault) {
        this.showSidePanelsDefault = setDefault;
    }

    public boolean getShowDefaultSidePanel() {
        return showSidePanelsDefault;
    }

    public SidePanelWindow getSidePanelWindow() {
        return sidePanelWindow;
    }

    /**
     * A missing editor id gets an empty set, stored in preferenceSets, so changes made through the
     * returned State are kept and saved.
     */
    public State getSettingsMapForEditorType(String editorId) {
        if (preferenceSets.containsKey(editorId)) {
            return preferenceSets.getChild(editorId);
        } else {
            State createdMap = new State();
            preferenceSets.put(editorId, createdMap);
            return createdMap;
        }

    }

    /**
     * The live set is returned, not a copy, so callers' changes affect this manager directly.
     */
    public State getAllViewSheetMaps() {
        return preferenceSets;
    }


    /**
     * Removes every user sheet and keeps only the read-only ones that came from built-in files.
     */
    private void removeAllNonReadOnlyViewSettings() {
        // The editors
        Set<String> editorKeys = preferenceSets.keySet();
        for (Iterator<String> iterator = editorKeys.iterator(); iterator.hasNext(); ) {
            String editorID = iterator.next();
            State viewSettings = preferenceSets.getChild(editorID);
            if (viewSettings != null) {
                Set<String> settingsNames = viewSettings.keySet();
                for (Iterator<String> iterator2 = settingsNames.iterator(); iterator2.hasNext(); ) {
                    String settingsName = iterator2.next();
                    State setting = viewSettings.getChild(settingsName);
                    if (!setting.containsKey("read_only")) {
                        iterator2.remove();
                    }
                }
            }
        }
    }

    /**
     * If any editor id in settings matches no registered editor's class key, the user is asked to
     * confirm. Only the answer value 3 lets the import go ahead.
     */
    private boolean editorSettingsCheck(State settings) {
        boolean found = true;
        Set<String> editorKeys = settings.keySet();
        for (Iterator<String> iterator = editorKeys.iterator(); iterator.hasNext(); ) {
            String editorKey = iterator.next();
            if (getEditorClassById(editorKey) == null) {
                found = false;
                break;
            }
        }

        if (!found) {
            int ans = ClcMessages.showConfirm(manager.getCurrentMainFrame(), "Some settings for non-existing editors are found in import file. Proceed with Import?", "Warning", 0);
            if (ans == 3) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * The user is asked before anything is cleared, so a refused import leaves the current sheets
     * as they are. The merge then skips the check so the dialog is not shown twice.
     */
    public void setAllViewSheetMaps(State settings) {

        boolean shouldPerformMerge = editorSettingsCheck(settings);
        if (shouldPerformMerge) {
            removeAllNonReadOnlyViewSettings();
            mergeViewSheetMaps(settings, true);
        }
    }

    /**
     * The sheets are added to the existing ones. A sheet with the same name replaces the existing
     * one unless that one is read_only.
     */
    public void mergeViewSheetMaps(State settings, boolean skipEditorSettingsCheck) {

        boolean shouldPerformMerge = skipEditorSettingsCheck || editorSettingsCheck(settings);

        if (shouldPerformMerge) {
            // The editors
            Set<String> editorKeys = settings.keySet();
            for (Iterator<String> iterator = editorKeys.iterator(); iterator.hasNext(); ) {
                String editorKey = iterator.next();

                State editorMap = preferenceSets.getChild(editorKey);
                // When the editor's set is empty, a new State is stored under the editor id so the
                // merged sheets end up in preferenceSets.
                if (editorMap.isEmpty()) {
                    editorMap = new State();
                    preferenceSets.put(editorKey, editorMap);
                }

                State importMap = settings.getChild(editorKey);
                Set<String> importSetKeys = importMap.keySet();
                for (Iterator<String> iterator1 = importSetKeys.iterator(); iterator1.hasNext(); ) {
                    String styleName = iterator1.next();

                    State oldSyle = editorMap.getChild(styleName);
                    // Example: an existing read-only "Compact" keeps its value when another
                    // "Compact" is imported, and a user sheet "Wide" is replaced by the imported
                    // "Wide".
                    if (!oldSyle.containsKey("read_only")) {
                        editorMap.put(styleName, importMap.getChild(styleName));
                    }
                }
            }
        }
    }


    /**
     * Returns null when the preference plugin is missing, when it has no value for the editor, or
     * when the value is the literal standard-settings name.
     */
    public String getDefaultSettingForEditor(String editorId) {
        ViewSettingsDefaultPreference pref = (ViewSettingsDefaultPreference) manager.getPreferenceManager().getPluginById("view_settings_pref");
        if (pref != null) {
            String defaultViewSetting = pref.getDefaultViewSetting(editorId);
            if (defaultViewSetting != null && !defaultViewSetting.equals("CLC Standard Settings")) {
                return defaultViewSetting;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * After the change, subscribers are notified so views can pick up the new default.
     */
    public void setDefaultSettingForEditor(String editorId, String settingsName) {
        ViewSettingsDefaultPreference pref = (ViewSettingsDefaultPreference) manager.getPreferenceManager().getPluginById("view_settings_pref");
        if (pref != null) {
            pref.setDefaultViewSetting(editorId, settingsName);
            manager.getPreferenceManager().notifyAllSubscribers(CreateList.of("view_settings_pref"));
        }
    }

    /**
     * Clears the editor's default view setting and then notifies subscribers in the same way as
     * the setter.
     */
    public void removeSettingsForEditor(String editorId) {
        ViewSettingsDefaultPreference pref = (ViewSettingsDefaultPreference) manager.getPreferenceManager().getPluginById("view_settings_pref");
        if (pref != null) {
            pref.removeDefaultViewSetting(editorId);
            manager.getPreferenceManager().notifyAllSubscribers(CreateList.of("view_settings_pref"));
        }
    }


    public void printEditorIcons() {
        System.out.println("### Printing editor icons ###");
        Collection<EditorDescription> edes = editorDescriptions.values();
        for (EditorDescription editorDescription : edes) {
            // Each printed line builds two new sample instances of the editor, one for the name
            // and one for the icon.
            System.out.println("Editor: \"" + editorDescription.getEditorInstance().getName() + "\" Icon: " + editorDescription.getEditorInstance().getMenuIcon());
        }
    }

}
