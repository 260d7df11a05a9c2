/*
 * Keeps user settings in one top-level serializable map that is read from and written to local
 * settings storage as XML through java.beans encoding. Registered support objects put their state
 * under their own keys in writeSettings and get it back in readSettings. Workspace state, dialog
 * visibility flags and a general object map live as nested maps inside the same top-level map, and
 * read rebinds the fields to them. readSettings first applies preference files from the preference
 * settings directory to matching preference plugins, then reads the stored settings.
 */
package com.zalvevio.framework.usersettings;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.framework.installables.VersionPersistenceDelegate;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.clc.location.LocationManagerFactory;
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
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Handles persistence of the user settings.
 *
 * UserSettingsSupport objects are registered here; their getUserState and setUserState
 * methods are called when writing/reading the user settings, each under its own key.
 */
public class UserSettingsManagerImpl implements UserSettingsManager {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "UserSettingsManagerImpl");

	/**
	 * Persisted as a whole; holds workspaceData under WS_KEY, plus the program version, dialog
	 * map, general map and each support object's state.
	 */
	private HashMap<Serializable, Serializable> data;

	/**
	 * Workspace user state by workspace name; this instance must stay the one stored in data under
	 * WS_KEY, which the constructor and read both ensure.
	 */
	private HashMap<String, Serializable> workspaceData = new HashMap<String, Serializable>();
	/**
	 * Dialog flags by dialog key; a key that is absent means the dialog is shown.
	 */
	private HashMap<String, Boolean> dialogShowMap = new HashMap<String, Boolean>();
	private HashMap<String, Object> generalMap = new HashMap<String, Object>();

	private final WorkbenchManager manager;

	/**
	 * Kept in registration order with no duplicate check, so an object added twice is written and
	 * restored twice.
	 */
	private final Collection<UserSettingsSupport> userSettingSupportObjs = new ArrayList<UserSettingsSupport>();

	/**
	 * The key where workspace data is placed in the HashMap.
	 */
	private static final String WS_KEY = "geniematics.workspace"; //$NON-NLS-1$

	/**
	 * Keys inside data whose values write sets and read takes back into the fields.
	 */
	private static final String UKEY_PROGRAMVERSION = "program_version";
	private static final String UKEY_DIALOGSHOWMAP = "dialogs_showmap";
	private static final String UKEY_GENERALMAP = "general_map";

	public UserSettingsManagerImpl(WorkbenchManager manager) {
		data = new HashMap<Serializable, Serializable>();
		// Links the workspace map into data so storeWorkspace changes are persisted by write
		// without further copying.
		data.put(WS_KEY, workspaceData);
		this.manager = manager;
	}

	@Override
	public void addUserSettingsSupportObj(UserSettingsSupport sup) {
		userSettingSupportObjs.add(sup);
	}

	/**
	 * Store userdata for a workspace.
	 *
	 * @param ws The workspace to store userdata about
	 */
	@Override
	public void storeWorkspace(Workspace ws) {
		// Changes memory only; nothing reaches storage until writeSettings. A workspace with an
		// already stored name overwrites that entry.
		workspaceData.put(ws.getName(), ws.getUserState());
	}

	/**
	 * Load userdata for a workspace.
	 *
	 * @param ws The workspace to load userdata for
	 */
	@Override
	public void loadWorkspace(Workspace ws) {
		// A workspace with no stored entry receives null; runtime exceptions from setUserState are
		// logged and shown rather than propagated.
		try {
			ws.setUserState(workspaceData.get(ws.getName()));
		} catch (RuntimeException rte) {
			final String errorMsg = "Settings are corrupt."; //$NON-NLS-1$
			LOGGER.error(errorMsg, rte);
			ClcMessages.showError(null, "Error", errorMsg); //$NON-NLS-1$
		}
	}

	/**
	 * Remove the stored userdata for a workspace.
	 *
	 * @param ws The workspace whose userdata is to be removed
	 */
	@Override
	public void removeWorkspace(Workspace ws) {
		workspaceData.remove(ws.getName());
	}

	/**
	 * Retrieve a set of the workspace names.
	 *
	 * @return The set of workspace names
	 */
	@Override
	public Set<String> getWorkspaceKeys() {
		// Reads through data instead of the field; both refer to the same map after construction
		// and read. The result is the map's live key view.
		@SuppressWarnings("unchecked")
		Map<String, Serializable> wsData = (Map<String, Serializable>) data.get(WS_KEY);
		if (wsData != null) {
			return wsData.keySet();
		}
		return null;
	}

	/**
	 * Store user settings.
	 */
	@Override
	public void writeSettings() {
		// Each support object's current state replaces whatever data held under its key, just
		// before write serializes data.
		for (UserSettingsSupport userSettingsSupport : userSettingSupportObjs) {
			data.put(userSettingsSupport.getUserStateKey(), userSettingsSupport.getUserState());
		}

		write();
	}

	/**
	 * Read user settings.
	 */
	@Override
	public void readSettings() {
		// The outer handler covers the stored-settings read and the hand-back to support objects;
		// the inner one lets a failing preference directory be skipped without stopping those
		// steps.
		try {
			try {
				final Map<Object, Serializable> map = loadBuiltInSettings(new File(LocationManagerFactory.getInstance().getPreferenceSettingsLocation()));
				applyPreferences(map);
			} catch (RuntimeException irte) {
				LOGGER.warn("Error while loading external preference file", irte);
			}

			read();

			// An object whose key is absent in data receives null.
			for (UserSettingsSupport userSettingsSupport : userSettingSupportObjs) {
				userSettingsSupport.setUserState(data.get(userSettingsSupport.getUserStateKey()));
			}

		} catch (RuntimeException orte) {
			final String errorMsg = "Settings are corrupt."; //$NON-NLS-1$
			LOGGER.warn(errorMsg, orte);
			ClcMessages.showError(null, "Error", errorMsg); //$NON-NLS-1$
		}
	}

	/**
	 * Only String keys are looked up as plugin ids; keys with no matching preference plugin are
	 * ignored.
	 */
	private void applyPreferences(Map<Object, Serializable> prefs) {
		for (Map.Entry<Object, Serializable> entry : prefs.entrySet()) {
			Object it = entry.getKey();
			if(it instanceof String) {
				PreferencePlugin plugin = manager.getPreferenceManager().getPluginById((String) it);
				if(plugin != null) {
					plugin.setPreferences(entry.getValue());
				}
			}
		}
	}

	/**
	 * Merges the top-level HashMap of each file in the directory into one map, skipping names that
	 * start with a dot. Files are taken in listFiles order, so a key in a later file replaces the
	 * same key from an earlier one. A missing directory gives an empty map.
	 */
	private static Map<Object, Serializable> loadBuiltInSettings(File settingsDir) {
		Map<Object, Serializable> map = new HashMap<Object, Serializable>();
		if(settingsDir.exists()) {
			final File[] settingsFiles = settingsDir.listFiles();
			if(settingsFiles == null) {
				LOGGER.error("Settings directory " + settingsDir + " is not a directory (listFiles() returned null)");
			} else {
				for(File file: settingsFiles) {
					if(!file.getName().startsWith(".")) {
						try {
							XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
							Object o = null;
							try {
								o = decoder.readObject();
							} catch(Exception e) {
								LOGGER.error("ERROR: Corrupt view settings file: " + file.getAbsolutePath(), e);
							} finally {
								decoder.close();
							}
							// A decode failure leaves o null, which also ends in the not-a-HashMap
							// log.
							if(o instanceof HashMap) {
								map.putAll((HashMap)o);
							} else {
								LOGGER.error(
										"ERROR: Corrupt view settings file (not a serialized HashMap): " + file.getAbsolutePath()
								);
							}
						} catch(FileNotFoundException e) {
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Replaces data with the decoded stored map, then rebinds dialogShowMap, generalMap and
	 * workspaceData to the nested maps inside it, creating empty maps where one is absent.
	 */
	private void read() {
		XMLDecoder d = null;
		InputStream stream = null;
		try {
			stream = PersistenceFactory.getLocalSettingsManager().getUserSettings();
			d = new XMLDecoder(new BufferedInputStream(stream));
			Object o = null;
			try {
				// On a decode failure data becomes an empty map and the method returns before the
				// WS_KEY step.
				o = d.readObject();
			} catch (RuntimeException rte) {
				LOGGER.warn("Corrupt user settings: " + rte);
				data = new HashMap<Serializable, Serializable>();
				d.close();
				return;
			}
			d.close();

			// A decoded object that is not a HashMap leaves data as it was.
			if (o instanceof HashMap) {
				data = (HashMap<Serializable, Serializable>) o;
			}
			Long programversion = (Long) data.get(UKEY_PROGRAMVERSION);

			dialogShowMap = (HashMap<String, Boolean>) data.get(UKEY_DIALOGSHOWMAP);
			if (dialogShowMap == null) {
				dialogShowMap = new HashMap<String, Boolean>();
			}

			generalMap = (HashMap<String, Object>) data.get(UKEY_GENERALMAP);
			if (generalMap == null) {
				generalMap = new HashMap<String, Object>();
			}

			// Stored settings without a program version are dropped and data is rebuilt with only
			// the current workspace map; the dialog and general maps already taken from them are
			// kept.
			if (programversion == null) {
				data = new HashMap<Serializable, Serializable>();
				data.put(WS_KEY, workspaceData);
			}

		} catch (PersistenceException e) {
		}

		// Also runs when the settings stream could not be obtained; it adopts the stored workspace
		// map or stores the current one, so data and workspaceData share one instance.
		if (data.get(WS_KEY) != null) {
			workspaceData = (HashMap<String, Serializable>) data.get(WS_KEY);
		} else {
			data.put(WS_KEY, workspaceData);
		}
	}

	@Override
	public void flush() {
		// Re-reads stored settings into the in-memory maps; unlike readSettings it applies no
		// preference files and gives support objects nothing.
		read();
	}

	private void write() {
		try {
			// The whole XML document is built in memory first, so the settings stream is opened
			// only after encoding has finished.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Stamps the framework version, which read requires in order to keep the stored data
			// on the next load.
			data.put(UKEY_PROGRAMVERSION, ProgramInfo.getFrameworkVersion());
			data.put(UKEY_DIALOGSHOWMAP, dialogShowMap);
			data.put(UKEY_GENERALMAP, generalMap);

			XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(baos));
			// Version values anywhere inside data are encoded through VersionPersistenceDelegate.
			encoder.setPersistenceDelegate(Version.class, new VersionPersistenceDelegate());
			encoder.writeObject(data);
			encoder.close();

			OutputStream stream = PersistenceFactory.getLocalSettingsManager().saveUserSettings();
			stream.write(baos.toByteArray());
			stream.close();
		} catch (PersistenceException | IOException e) {
			LOGGER.error("Failed to write usersettings.", e);
		}
	}

	/**
	 * Return true if a given dialog should be displayed to the user.
	 *
	 * @param dialogKey identifier for the dialog
	 * @return true if the dialog should be shown, false otherwise
	 */
	@Override
	public boolean shouldDialogShow(String dialogKey) {
		// Unknown keys default to showing the dialog.
		Boolean o = dialogShowMap.get(dialogKey);
		if (o == null) {
			return true;
		} else {
			return o.booleanValue();
		}
	}

	/**
	 * Set if a given dialog should be displayed to the user.
	 *
	 * @param dialogKey        identifier for the dialog
	 * @param shouldDialogShow set this to true if the dialog should be shown, or false otherwise
	 */
	@Override
	public void setDialogShouldShow(String dialogKey, boolean shouldDialogShow) {
		dialogShowMap.put(dialogKey, shouldDialogShow);
	}

	@Override
	public void resetAllDialogShowings() {
		// Resets only keys already present; replacing values of existing keys while iterating the
		// key set leaves the map's structure unchanged.
		final Set<String> keys = dialogShowMap.keySet();
		for (String key : keys) {
			dialogShowMap.put(key, Boolean.TRUE);
		}

		// Workflows
		generalMap.remove("com.zalvevio.workflow.SkippedWorkflowUpdates");
		generalMap.remove("SkippedUpdatesMap");
		generalMap.remove("lastSkippedVersion");
	}

	@Override
	public void putObject(String key, Object o) {
		// Values are serialized with the rest of data by the XML encoder on the next write.
		generalMap.put(key, o);
	}

	@Override
	public Object getObject(String key) {
		return generalMap.get(key);
	}
}
