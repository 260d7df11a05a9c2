/*
 * Keeps user settings in one root map that is serialized as XML into the local settings store. The
 * root holds the per-workspace state map under workspaceKey, the dialog-visibility map, a general
 * key/value map, a framework version stamp, and the state of each registered UserSettingsSupport
 * under that support's own key. readSettings applies preference files, reloads the root from the
 * store and passes stored state to each support; writeSettings collects state from each support
 * and saves the root. A support takes part in these calls only if it was added before them.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.framework.installables.VersionPersistenceDelegate;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class UserSettingsManagerImpl implements UserSettingsManager {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "UserSettingsManagerImpl");
    /**
     * workspaceSettings has to be the same object as the value stored here under workspaceKey,
     * because storeWorkspace and removeWorkspace change only workspaceSettings.
     */
    private HashMap<Serializable, Serializable> rootSettings;
    private HashMap<String,Serializable> workspaceSettings = new HashMap<String,Serializable>();
    private HashMap<String, Boolean> dialogShowMap = new HashMap<String, Boolean>();
    private HashMap<String, Object> generalMap = new HashMap<String, Object>();
    private final WorkbenchManager workbenchManager;
    private final Collection<UserSettingsSupport> userSettingsSupports = new ArrayList<UserSettingsSupport>();
    private final String workspaceKey = "geniematics.workspace";

    public UserSettingsManagerImpl(WorkbenchManager workbenchManager) {
        rootSettings = new HashMap<Serializable, Serializable>();
        rootSettings.put(workspaceKey, workspaceSettings);
        this.workbenchManager = workbenchManager;
    }

    public void addUserSettingsSupportObj(UserSettingsSupport userSettingsSupport) {
        userSettingsSupports.add(userSettingsSupport);
    }

    public void storeWorkspace(Workspace workspace) {
        workspaceSettings.put(workspace.getName(), workspace.getUserState());
    }

    public void loadWorkspace(Workspace workspace) {
        try {
            // A missing entry passes null to setUserState; any exception it throws is reported as
            // corrupt settings and not passed on.
            workspace.setUserState(workspaceSettings.get(workspace.getName()));
        } catch (Exception ex) {
            String message = "Settings are corrupt.";
            logger.error(message,ex);
            ClcMessages.showError(null, "Error", message);
        }
    }

    public void removeWorkspace(Workspace workspace) {
        workspaceSettings.remove(workspace.getName());
    }

    public Set<String> getWorkspaceKeys() {
        // Returns the live key set of the stored map, so later store or remove calls show through
        // it; the result is null only if the root has no workspace entry.
        Map<String, Serializable> map = (Map<String, Serializable>) rootSettings.get(workspaceKey);
        if (map != null) {
            return map.keySet();
        }
        return null;
    }

    public void writeSettings() {
        for (UserSettingsSupport userSettingsSupport : userSettingsSupports) {
            rootSettings.put(userSettingsSupport.getUserStateKey(), userSettingsSupport.getUserState());
        }
        // Support state is collected first so the root holds it before it is written.
        saveUserSettings2();
    }

    public void readSettings() {
        try {
            // read the preferences
            try {
                File preference_settings= new File(PersistenceFactory.getLocalSettingsManager().getPreferenceSettingsDir());
                // Runs before the user settings are read; failures here are only logged and do not
                // stop the rest of the load.
                Map<Object, Serializable> externally_loaded_preferences = loadSettingsFiles(preference_settings);
                applyPreferences(externally_loaded_preferences);
            } catch (Exception ex) {
                logger.warn("Error while loading external preference file" ,ex);
            }
            

            // Replaces rootSettings, so each support gets the state just read, or null where its
            // key is absent.
            loadUserSettings();

            for (UserSettingsSupport userSettingsSupport : userSettingsSupports) {
                userSettingsSupport.setUserState(rootSettings.get(userSettingsSupport.getUserStateKey()));
            }
        } catch (Exception ex) {
            String message = "Settings are corrupt.";
            logger.warn(message,ex);
            ClcMessages.showError(null, "Error", message);
        }

    }
    final private void applyPreferences(Map<Object, Serializable> externally_loaded_preferences) {
        Iterator<Object> iter= externally_loaded_preferences.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            // Only String keys that name a registered preference plugin are applied; other keys
            // are skipped without a message.
            if (!(key instanceof String)) continue;
            String plugin_id = (String)key;
            PreferencePlugin plugin = workbenchManager.getPreferenceManager().getPluginById(plugin_id);
            if (plugin==null) continue;
            plugin.setPreferences(externally_loaded_preferences.get(key));
        }

    }

    final private Map<Object, Serializable> loadSettingsFiles(File dir) {
        Map<Object, Serializable> allSettings = new HashMap<Object, Serializable>();
        // A missing directory yields an empty map, so no preferences are applied.
        if (!dir.exists()) {
            // DIR is not there!
            return allSettings;
        }
        File[] settings = dir.listFiles();
        for (int i = 0; i < settings.length; i++) {
            File file = settings[i];

            // Files whose names start with a dot are skipped.
            if (!file.getName().startsWith(".")) {
                XMLDecoder decoder = null;
                try {
                    decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
                } catch (FileNotFoundException e) {
                    continue;
                }
                Object obj = null;
                try {
                    obj = decoder.readObject();
                } catch (Exception ex) {
                    logger.error("ERROR: Corrupt view settings file: "+file.getAbsolutePath(), ex);
                }
                finally {
                    decoder.close();
                }
                // Settings are stored as HashMaps
                if (obj instanceof HashMap) {
                    HashMap map = (HashMap) obj;
                    // Later files overwrite earlier ones on equal keys, and listFiles gives no
                    // fixed order.
                    allSettings.putAll(map);
                } else {
                    logger.error("ERROR: Corrupt view settings file (not a serialized HashMap): "+file.getAbsolutePath());
                }
            }
        }
        return allSettings;
    }

    final private void loadUserSettings() {
        XMLDecoder decoder = null;
        InputStream is = null;
        try {
            is = PersistenceFactory.getLocalSettingsManager().getUserSettings();
            decoder = new XMLDecoder(new BufferedInputStream(is));
            Object obj = null;
            try {
                obj = decoder.readObject();
            } catch (Exception ex) {
                logger.warn("Corrupt user settings");
                // Unreadable XML leaves an empty root and returns at once, before the workspace
                // map is looked up.
                rootSettings = new HashMap<Serializable, Serializable>();
                return;
            }
            finally {
                decoder.close();
            }
            // Settings are stored as HashMaps
            if (obj instanceof HashMap) {
                // A decoded object that is not a HashMap leaves the current root in place.
                rootSettings = (HashMap<Serializable, Serializable>) obj;
            }
            Long program_version = (Long) rootSettings.get("program_version");

            dialogShowMap = (HashMap<String, Boolean>) rootSettings.get("dialogs_showmap");
            if (dialogShowMap == null) {
                dialogShowMap = new HashMap<String, Boolean>();
            }
            generalMap = (HashMap<String, Object>) rootSettings.get("general_map");
            if (generalMap == null) {
                generalMap = new HashMap<String, Object>();
            }

            // Settings without a program_version stamp are discarded, but the dialog and general
            // maps already taken from them are kept.
            if (program_version == null) {
                rootSettings = new HashMap<Serializable, Serializable>();
                rootSettings.put(workspaceKey, workspaceSettings);
            }

        } catch (PersistenceException pe) {
            // If errors occur, just continue
        }
        // Re-links workspaceSettings to the loaded map, or puts the current map back, so the rule
        // noted on rootSettings still holds.
        if (rootSettings.get(workspaceKey)!=null) {
            workspaceSettings = (HashMap<String,Serializable>) rootSettings.get(workspaceKey);
        } else {
            rootSettings.put(workspaceKey, workspaceSettings);
        }
    }

    public void flush() {
        // Re-reads the stored settings and replaces the in-memory maps, so unsaved changes are
        // lost when the read succeeds.
        this.loadUserSettings();
    }



    private void saveUserSettings2() {
        OutputStream outputStream = null;

        try {
            // Serialize the user settings and write them to the local settings store
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // loadUserSettings keeps stored settings only if they carry this version stamp.
            rootSettings.put("program_version", new Long(ProgramInfo.getFrameworkVersion()));
            rootSettings.put("dialogs_showmap", dialogShowMap);
            rootSettings.put("general_map", generalMap);
            // Encodes into a byte buffer first, so the store's output stream is opened only after
            // encoding has finished.
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(baos));
            // Version values are written through VersionPersistenceDelegate.
            encoder.setPersistenceDelegate(Version.class, new VersionPersistenceDelegate());
            encoder.writeObject(rootSettings);
            encoder.close();

            outputStream = PersistenceFactory.getLocalSettingsManager().saveUserSettings();
            outputStream.write(baos.toByteArray());
            outputStream.close();
        } catch (PersistenceException pe) {
            logger.error("Failed to write usersettings.",pe);
        } catch (IOException ioe) {
            logger.error("Failed to write usersettings.",ioe);
        }

    }

    public boolean shouldDialogShow(String inKey) {
        Object map = dialogShowMap.get(inKey);
        // Keys that were never set default to showing.
        if (map == null) {
            return true;
        }
        return ((Boolean) map).booleanValue();
    }

    public void setDialogShouldShow(String inKey, boolean inValue) {
        dialogShowMap.put(inKey, new Boolean(inValue));
    }

    public void resetAllDialogShowings() {
        for (String key : dialogShowMap.keySet()) {
            // HashMap allows replacing values of existing keys while iterating, because the key
            // set does not change.
            dialogShowMap.put(key, Boolean.TRUE);
        }
        generalMap.remove("SkippedUpdatesMap");
        // Same key string that UpdateChecker uses to store a skipped version.
        generalMap.remove("lastSkippedVersion");
    }

    public void putObject(String inKey, Object inObj) {
        generalMap.put(inKey, inObj);
    }

    public Object getObject(String inKey) {
        return generalMap.get(inKey);
    }
}
