package com.zalvevio.api.base.persistence;

import com.zalvevio.api.base.session.ApplicationContext;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Interface used to load users local settings. */

public interface LocalSettingsManager {

	/** Get user settings */
	public InputStream getUserSettings() throws PersistenceException;

	/** Save user settings */
	public OutputStream saveUserSettings() throws PersistenceException;

	/**
	 * Determines whether the user will be able to save settings such as proxy and license settings.
	 * A requirement for this is that the properties files are writeable by the user.
	 **/
	public boolean isSettingsWritable();

	/** Get the proxy settings */
	public Properties getProxySettings() throws PersistenceException;

	/** Save the proxy settings. This will overwrite the current settings file */
	public boolean saveProxySettings(Properties settings) throws PersistenceException;

	/** Get a properties representation of the current license. */
	public Properties getLicenseSettings() throws PersistenceException;

	/** Get a properties representation of the current path. */
	public Properties getPathSettings() throws PersistenceException;

	/**
	 * Counterpart of getLicenseSettings. Saving requires writable settings files, which
	 * isSettingsWritable reports; throws PersistenceException on failure.
	 */
	public boolean saveLicenseSettings(Properties licenseSettings) throws PersistenceException;

	/** Retrieve the settings for the online registration. */
	public Properties getRegistrationSettings(ApplicationContext ctx);

	/** Retrieve the policy settings. */
	public Properties getPolicy();

	/** Return the path containing the settings for this manager */
	public String getSettingsPath();

	/** Get the workbench data root directory */
	public String getWorkbenchDataRoot();

	/** Get the path of the persistence model settings file to write to */
	public String getPersistenceModelSettingsFile_forWrite();

	/** Get the path of the persistence model settings file */
	public String getPersistenceModelSettingsFile();

	/** Get the path of the global persistence model settings file */
	public String getGlobalPersistenceModelSettingsFile();

	/** Get the path to the file where user settings are stored. */
	public String getUserSettingsFile();

	/** Get the settings file with the given file name contained within this settings manager */
	public File getSettingsFile(String fileName);

	/** Get the settings with the given file name contained within this settings manager */
	public Properties getSettings(final String filename) throws PersistenceException;

}
