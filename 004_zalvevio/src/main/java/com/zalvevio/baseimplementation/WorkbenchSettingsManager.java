/*
 * Reads and writes the workbench's local settings files, looking up each directory from
 * LocationManagerFactory's location manager on every call rather than keeping paths. Property
 * files in the static settings folder go through loadStaticSettingsProperties and loadProperties,
 * which give null for a missing or unreadable file; some getters pass that null on and others
 * substitute an empty Properties. The user settings file is seeded on first access:
 * getUserSettingsFile searches older version folders via findOldUserSettingsFile,
 * findOldUserSettingsForProduct and findPreviousVersionPath and copies what it finds. Path
 * settings and the writability result are cached per instance.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.persistence.LocalSettingsManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.location.LocationManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * The default LocalSettingsManager class manages the settings on the local
 * machine.
 */
public class WorkbenchSettingsManager implements LocalSettingsManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LocalSettingsManagerImpl");
    public final static String REFERENCES_FOLDER_NAME = "CLC_References";
    public final static String GENOMICS_PRODUCT_ID = "clcgenomicswb";
    public final static String BIOMEDICAL_PRODUCT_ID = "biomedicalgenomicswb";
    /**
     * Together with settingsWritable, caches the outcome of the first isSettingsWritable call,
     * success or failure, for the life of this instance.
     */
    private boolean settingsWritableChecked = false;
    private boolean settingsWritable = false;
    /**
     * Loaded lazily by getPathSettings and then reused, so later edits to path.properties on disk
     * are not seen by this instance.
     */
    private Properties pathSettings;
    
    public WorkbenchSettingsManager() {
    }

    public final String getWorkbenchDataRoot() {
        return LocationManagerFactory.getInstance().getWorkbenchDataRoot();
    }

    public String getSettingsPath() {
        return LocationManagerFactory.getInstance().getStaticSettingsLocation();
    }

    /**
     * Looks in the static settings folder, whereas getPersistenceModelSettingsFile looks in the
     * persistence settings folder; both use the fallback in findModelSettingsFile.
     */
    public final String getGlobalPersistenceModelSettingsFile() {
        File file = new File(LocationManagerFactory.getInstance().getStaticSettingsLocation());
        return findModelSettingsFile(file);
    }

    public final String getPersistenceModelSettingsFile() {
        File file = new File(LocationManagerFactory.getInstance().getPersistenceSettingsLocation());
        return findModelSettingsFile(file);
    }

    /**
     * Always names the current framework version's file with no fallback, so writes go to that
     * file even when the read methods returned an older one.
     */
    public final String getPersistenceModelSettingsFile_forWrite() {
        return LocationManagerFactory.getInstance().getPersistenceSettingsLocation() + File.separatorChar + "model_settings_" + ProgramInfo.getFrameworkVersion() + ".xml";
    }

    /**
     * Prefers model_settings_<framework version>.xml in the given folder; if absent, falls back to
     * another model_settings*.xml there, and when there is none it still returns the preferred
     * path, which then does not exist.
     */
    private static String findModelSettingsFile(File modelFiledir) {
        File file = new File(modelFiledir, "model_settings_" + ProgramInfo.getFrameworkVersion() + ".xml");
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            //Fall back to the second last model_settings file in sorted order, or the only one
            String[] list = modelFiledir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith("model_settings") && name.endsWith(".xml")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            List<String> list2 = new ArrayList<String>();
            // list is null when the folder does not exist or cannot be read, which leaves list2
            // empty.
            for (int i = 0; list != null && i < list.length; i++) {
                list2.add(list[i]);
            }

            // Sorting is by string, so model_settings_10.xml comes before model_settings_9.xml.
            // With files model_settings_1.xml, _2 and _3 present, the second-last, _2, is
            // returned.
            Collections.sort(list2);
            if (list2.size() > 1) {
                return new File(modelFiledir, list2.get(list2.size() - 2)).getAbsolutePath();
            } else if (list2.size() == 1) {
                return new File(modelFiledir, list2.get(0)).getAbsolutePath();
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns usersettings.xml in the user settings location, first trying to seed it from an
     * older install when it is missing; the path is returned even if nothing could be created or
     * copied.
     */
    public final String getUserSettingsFile() {
        File usersettingsFile = new File(new File(LocationManagerFactory.getInstance().getUserSettingsLocation()), "usersettings.xml");
        if (!usersettingsFile.exists()) {
            String oldUserSettingsFilePath = findOldUserSettingsFile();
            try {
                File settingsDir = usersettingsFile.getParentFile();
                if (!settingsDir.exists()) {
                    // A failed mkdirs is only logged and the method carries on to the copy.
                    if (!settingsDir.mkdirs()) {
                        LOGGER.error("getUserSettingsFile(): " + settingsDir + " was not created.");
                    }
                }
                if (oldUserSettingsFilePath != null) {
                    File oldFile = new File(oldUserSettingsFilePath);
                    // findOldUserSettingsFile can return a path that does not exist, so it is
                    // checked here before copying.
                    if (oldFile.exists()) {
                        LOGGER.info("Using old usersettings from: " + oldUserSettingsFilePath);
                        FileUtil.copyFile(oldFile, usersettingsFile);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Problem reading " + usersettingsFile, e);
            }
        }
        return usersettingsFile.getPath();
    }

    /**
     * Used when the user settings doesn't exists in the current version.
     *
     * @return the path of the old user settings file to use. Null is returned if no settings file can be found.
     */
    private String findOldUserSettingsFile() {
        String possibleOldUserSettings = null;
        // One product id searches its own history and then three other product ids in a fixed
        // order, stopping at the first hit; every other product searches only its own.
        if (ProgramInfo.getProductId().equals("clcmainwb")) {
            // try to get old settings from this product
            possibleOldUserSettings = findOldUserSettingsForProduct(ProgramInfo.getProductId());

            if (possibleOldUserSettings == null) {
                // try to get old settings from dna
                possibleOldUserSettings = findOldUserSettingsForProduct("clcdnawb");
            }
            if (possibleOldUserSettings == null) {
                // try to get old settings from protein
                possibleOldUserSettings = findOldUserSettingsForProduct("clcproteinwb");
            }
            if (possibleOldUserSettings == null) {
                // try to get old settings from rna
                possibleOldUserSettings = findOldUserSettingsForProduct("clcrnawb");
            }

        } else {
            possibleOldUserSettings = findOldUserSettingsForProduct(ProgramInfo.getProductId());
        }
        // Last resort is a fixed path under the workbench data root named after the current
        // product; it is not checked here and may not exist.
        if (possibleOldUserSettings == null) {
            possibleOldUserSettings = LocationManagerFactory.getInstance().getWorkbenchDataRoot() + File.separatorChar + "210" + File.separatorChar + "persistence" + File.separatorChar + "usersettings_" + ProgramInfo.getProductId() + ".xml";
        }
        return possibleOldUserSettings;
    }

    /**
     * @param productId the product Id
     * @return the path to the usersettings.xml file under the settings folder of the last installed version for the given product.
     */
    private String findOldUserSettingsForProduct(String productId) {
        ClcLogger.LifeCycle.debug("Looking for old usersettings for: " + productId);
        String persistentPath = LocationManagerFactory.getInstance().getPersistenceSettingsLocation();
        File product = new File(persistentPath + File.separatorChar + productId);
        // Version folders are looked up under <persistence location>/<productId>; this check and
        // the next switch to a differently named folder when the running version equals a specific
        // value.
        if (productId.equals("clcmainwb") && ProgramInfo.getVersion() == 400) {
            product = new File(persistentPath + File.separatorChar + "clccombinedwb");
        }
        // Unlike the check above, this one tests the running product id, not the productId
        // argument.
        if (ProgramInfo.getProductId().equals("clcseqview") && ProgramInfo.getVersion() == 500) {
            product = new File(persistentPath + File.separatorChar + "clcfreewb");
        }
        String previousVersion = findPreviousVersionPath(product);
        // Only the version folder was found; whether usersettings.xml exists in it is left to the
        // caller.
        if (previousVersion != null) {
            previousVersion = previousVersion + File.separatorChar + "usersettings.xml";
        }
        return previousVersion;
    }

    /**
     * Picks the child of parentDir with the largest numeric name not above the running version,
     * which can be the running version itself; returns null if the folder is missing or empty or
     * no name qualifies.
     */
    private static String findPreviousVersionPath(File parentDir) {
        File[] versionpaths = null;
        if (parentDir.exists()) {
            versionpaths = parentDir.listFiles();
        }
        if (versionpaths == null || versionpaths.length == 0) {
            return null;
        }
        List<Long> versionsList = new ArrayList<>();
        for (int i = 0; i < versionpaths.length; i++) {
            // Every entry counts, files as well as folders, as long as its name parses as a long;
            // other names are logged and skipped.
            String name = versionpaths[i].getName();
            Long version = null;
            try {
                version = Long.parseLong(name);
                versionsList.add(version);
            } catch (NumberFormatException ex) {
                LOGGER.error("findPreviousInstalledVersionPath(): ", ex);
            }
        }
        Collections.sort(versionsList);
        String dir = null;
        if (versionsList.size() > 0) {
            // The list is ascending, so each qualifying version overwrites dir and the last one
            // wins. With entries 1100, 1200 and 1300 and a running version of 1200, dir ends as
            // .../1200.
            for (Iterator<Long> it = versionsList.iterator(); it.hasNext();) {
                Long version = it.next();
                if (version <= ProgramInfo.getVersion()) {
                    dir = parentDir.getAbsolutePath() + File.separatorChar + version.toString();
                }
            }
        }
        return dir;
    }

    public OutputStream saveUserSettings() throws PersistenceException {
        // Resolving the path first lets a missing file be seeded from an older install; opening
        // the stream then truncates the file, and the caller owns the stream and must close it.
        String usFile = getUserSettingsFile();
        try {
            return new BufferedOutputStream(new FileOutputStream(usFile));
        } catch (FileNotFoundException ex) {
            throw new PersistenceException("User settings could not be saved", ex);
        }
    }

    public InputStream getUserSettings() throws PersistenceException {
        String usFile = getUserSettingsFile();
        try {
            File file = new File(usFile);
            if (file.exists()) {
                return new BufferedInputStream(new FileInputStream(usFile));
            } else {
                // Falls back to a usersettings.xml resource on the context class path, which
                // yields null if no such resource exists.
                return Thread.currentThread().getContextClassLoader().getResourceAsStream("usersettings.xml");
            }
        } catch (FileNotFoundException ex) {
            ClcLogger.LifeCycle.warn("Could not find user settings file");
            throw new PersistenceException("Could not find user settings file", ex);
        }
    }

    public Properties getProxySettings() {
        // Returns null when proxy.properties is missing or unreadable.
        return loadStaticSettingsProperties("proxy.properties");
    }

    public boolean saveProxySettings(Properties props) {
        try {
            // Overwrites proxy.properties in the static settings folder; any IOException is logged
            // and reported as false.
            OutputStream out = new FileOutputStream(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + "proxy.properties");
            props.store(out, "Proxy Settings");
            out.close();
            return true;
        } catch (IOException ex) {
            LOGGER.error("", ex);
            return false;
        }
    }

    @Override
    public Properties getPathSettings() {
        // A missing or unreadable path.properties gives an empty Properties, which is cached like
        // a loaded one, and every caller gets this same mutable object.
        if (pathSettings == null) {
            File file = new File(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + "path.properties");
            pathSettings = loadProperties(file);
            if (pathSettings == null) {
                pathSettings = new Properties();
            }

        }
        return pathSettings;
    }

    @Override
    public Properties getPolicy() {
        Properties result = loadStaticSettingsProperties("policy.properties");
        // Unlike the proxy and license settings, a missing policy file yields an empty Properties
        // rather than null.
        if (result == null) {
            return new Properties();
        }
        return result;
    }

    @Override
    public Properties getLicenseSettings() {
        // Returns null when license.properties is missing or unreadable.
        return loadStaticSettingsProperties("license.properties");
    }

    public boolean saveLicenseSettings(Properties props) {
        try {
            OutputStream out = new FileOutputStream(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + "license.properties");
            props.store(out, "License Settings");
            out.close();
            return true;
        } catch (IOException ex) {
            LOGGER.error("", ex);
            return false;
        }
    }

    /**
     * Get the Registration properties. Generates them if not present.
     *
     * @param app app context for ID generation.
     * @return The registration properties including the generated ID
     */
    public Properties getRegistrationSettings(ApplicationContext app) {
        // A missing file, an unreadable one and one that fails to parse are all treated as absent,
        // so a new id and trial_id are generated and the file is rewritten.
        File file = new File(LocationManagerFactory.getInstance().getRegistrationLocation() + File.separatorChar + "registration.properties");
        Properties result = loadProperties(file);
        try {
            if (result == null) {
                // generate a new id
                ClcLogger.LifeCycle.info("No registration settings file found... generating a new one.");
                result = new Properties();
                // The id is derived from the current time in milliseconds and the trial_id from a
                // random long, each passed through IdGenerator with the application context.
                String timeId = IdGenerator.generate(app, Long.toString(Calendar.getInstance().getTimeInMillis()));
                // a unique string dependent on the time of day
                result.put("id", timeId);
                // generate a random number Id
                result.put("trial_id", IdGenerator.generate(app, Long.toString(RandomTools.getRandom().nextLong())));
                saveRegistrationProperties(result);
                return result;
            } else {
                // check for a trial_id - only write the file if it doesn't exist.
                if (result.get("trial_id") == null) {
                    // An existing file gains a trial_id only when it lacks one; a missing id is
                    // not regenerated.
                    result.put("trial_id", IdGenerator.generate(app, Long.toString(RandomTools.getRandom().nextLong())));
                    saveRegistrationProperties(result);
                }
                return result;
            }
        } catch (IOException e) {
            // A write failure returns null, so the values generated in this call are discarded and
            // new ones are generated on the next call.
            ClcLogger.LifeCycle.warn("Could not generate registration settings file", e);
            return null;
        }
    }

    /**
     * Replaces registration.properties in the registration location; its IOException propagates to
     * getRegistrationSettings.
     */
    private void saveRegistrationProperties(Properties props) throws IOException {
        OutputStream out = new FileOutputStream(LocationManagerFactory.getInstance().getRegistrationLocation() + File.separatorChar + "registration.properties");
        props.store(out, "CLC Settings");
        out.close();
    }

    /**
     * Probes writability by creating a file named after the current millisecond in the static
     * settings folder; the probe file is removed only when the JVM exits.
     */
    public final boolean isSettingsWritable() {
        if (settingsWritableChecked) {
            return settingsWritable;
        }
        try {
            File f = new File(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + System.currentTimeMillis());
            f.createNewFile();
            // The boolean from createNewFile is ignored; canWrite on the probe decides, and it is
            // false if the file was never created.
            settingsWritable = f.canWrite();
            settingsWritableChecked = true;
            f.deleteOnExit();
        } catch (Exception ex) {
            // Any exception, such as from a missing folder, caches false for all later calls.
            settingsWritable = false;
            settingsWritableChecked = true;
        }
        return settingsWritable;
    }

    @Override
    public String getFopConfigFile() {
        // Lies directly in the workbench data root, not in the settings folder.
        return LocationManagerFactory.getInstance().getWorkbenchDataRoot() + File.separatorChar + "fopconfig.xml";
    }

    @Override
    public File getSettingsFile(String fileName) {
        // fileName is given without extension; ".properties" is appended, so "proxy" maps to
        // proxy.properties in the static settings folder.
        return new File(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + fileName + ".properties");
    }

    @Override
    public Properties getSettings(String fileName) {
        // Uses the same naming as getSettingsFile and returns null when that file is missing or
        // unreadable.
        return loadStaticSettingsProperties(fileName + ".properties");
    }

    /**
     * Unlike getSettings, fileName here must already include its extension.
     */
    private static Properties loadStaticSettingsProperties(String fileName) {
        String settingsDirName = LocationManagerFactory.getInstance().getStaticSettingsLocation();
        File file = new File(settingsDirName + File.separatorChar + fileName);
        return loadProperties(file);
    }

    /**
     * Returns null both when the file cannot be read, missing included, and when loading fails,
     * which is logged; try-with-resources closes the stream either way.
     */
    private static Properties loadProperties(File file) {
        if (file.canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                Properties res = new Properties();
                res.load(in);
                return res;
            } catch (Exception e) {
                ClcLogger.LifeCycle.warn("Error reading settings file " + file.getAbsolutePath(), e);
            }
        }
        return null;
    }

}
