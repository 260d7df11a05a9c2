/*
 * Resolves and reads settings files under locations supplied by the LocationManagerFactory
 * singleton: model settings XML, user settings XML, and .properties files for proxy, license,
 * path, policy, registration and arbitrarily named settings. Both user settings streams go through
 * getUserSettingsFile, which seeds a missing file by copying usersettings.xml from the highest
 * numbered earlier install directory not above the running version. Most property reads use
 * loadProperties, which yields null for unreadable or unparsable files; path settings are instead
 * parsed line by line and cached in pathProperties. The writability probe result is likewise
 * cached per instance in writableChecked and writable.
 */
package com.zalvevio.baseimplementation.persistence;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.persistence.LocalSettingsManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.baseimplementation.framework.RegistrationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * This class is responsible for loading program settings such as saved
 * user settings, etc.
 *
 *
 */
public class LocalSettingsManagerImpl implements LocalSettingsManager {
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LocalSettingsManagerImpl");

    public static final String CLC_REFERENCES = "CLC_References";
    
    // File names

    private static final String PROXY_SETTINGS_FILE = "proxy.properties";
    private static final String LICENSE_SETTINGS_FILE = "license.properties";
    private static final String PATH_SETTINGS_FILE = "path.properties";
    private static final String POLICY_SETTINGS_FILE = "policy.properties";
    private static final String REGISTRATION_SETTINGS_FILE = "registration.properties";
    
    public static final String PRODUCT_ID_MAIN_WORKBENCH = "clcmainwb";
    public static final String PRODUCT_ID_GENOMICS_WORKBENCH = "clcgenomicswb";
    private boolean writableChecked = false;
    private boolean writable = false;  
    private Properties pathProperties;   
   
    /**
     * Gets the current workbench data root
     *
     * @return the workbench data root
     */
    public final String getWorkbenchDataRoot() {

        return LocationManagerFactory.getInstance().getWorkbenchDataRoot();
    }

    /**
     * Gets static settings location
     *
     * @return static settings location
     */
    public String getSettingsPath() {

        return LocationManagerFactory.getInstance().getStaticSettingsLocation();
    }

    /**
     * Gets the global persistence model settings file
     *
     * @return global persistence model settings file
     */
    public final String getGlobalPersistenceModelSettingsFile() {

        return findLatestModelSettings(new File(LocationManagerFactory.getInstance().getStaticSettingsLocation()));
    }

    /**
     * Gets the current persistence model settings file.
     *
     * @return persistence model settings file
     */
    public final String getPersistenceModelSettingsFile() {

        return findLatestModelSettings(new File(LocationManagerFactory.getInstance().getPersistenceSettingsLocation()));
    }

    /**
     * Unlike the read methods, which may fall back to an older file, the write path always names
     * the current framework version, so the first save creates a fresh versioned file beside any
     * older ones.
     */
    public final String getPersistenceModelSettingsFile_forWrite() {
        
        final String persistenceModelSettingsFile = LocationManagerFactory.getInstance().getPersistenceSettingsLocation()
                + File.separatorChar + "model_settings_" +  ProgramInfo.getFrameworkVersion()  +".xml";
        return persistenceModelSettingsFile;
    }
    
    /**
     * Candidates are ordered by String comparison, not numerically: "model_settings_10.xml" sorts
     * before "model_settings_9.xml", so with exactly those two the second largest is the "_10"
     * file.
     */
    private static String findLatestModelSettings(File settingsPath) {
        /* 
         * Use the model settings of the current framework version if present. Otherwise sort the
         * candidates and take the second largest if there is more than one, else the only one.
         */
        File currentFile = new File(settingsPath, "model_settings_" + ProgramInfo.getFrameworkVersion() + ".xml");
        if (currentFile.exists()) {
            return currentFile.getAbsolutePath();
        }
        // File.list returns null when the directory is missing or cannot be read, which is why the
        // copy loop below checks settingsCandidates for null.
        String[] settingsCandidates = settingsPath.list(new FilenameFilter() {
            @Override

            public boolean accept(File arg0, String name) {
                if (name.startsWith("model_settings") && name.endsWith(".xml")) {
                    return true;
                }
                return false;
            }
        });
        List<String> sortedList = new ArrayList<>();
        for (int i = 0; (settingsCandidates != null) && (i < settingsCandidates.length); i++) {
            sortedList.add(settingsCandidates[i]);
        }
        Collections.sort(sortedList);
        
        // if more than 1 select the second largest:
        
        if (sortedList.size() > 1) {
             
            return new File(settingsPath, sortedList.get(sortedList.size() -2)).getAbsolutePath();
            
        } else if (sortedList.size() == 1) {
            return new File(settingsPath, sortedList.get(0)).getAbsolutePath();
        }
        
        // With no candidates at all the path of the absent current-version file is returned, so
        // callers may receive a path that does not exist yet.
        return currentFile.getAbsolutePath();
    }

    /**
     * Gets the user settings file.
     * <p>
     * If no user settings file exists in the default location, then it will be created by making a copy
     * from the latest previous installation, if one is found.
     *
     * @return user settings file
     */
    public final String getUserSettingsFile() {
        
        File userSettingsLocation = new File(LocationManagerFactory.getInstance().getUserSettingsLocation());
        File userSettingsFile = new File(userSettingsLocation, "usersettings.xml");
        // Migration runs only when the file is missing; an existing usersettings.xml is never
        // replaced here.
        if (!userSettingsFile.exists()) {
            // Check for old file:
            String latestOldUsersettings = getLatestOldUsersettings();
            // The directory is created before copying so the copy has a target folder; a mkdirs
            // failure is only logged and the copy may then fail as well.
            if (!userSettingsLocation.exists()) {
                if (!userSettingsLocation.mkdirs()) {
                    LOGGER.error("getUserSettingsFile(): " + userSettingsLocation + " was not created.");
                }
            }
            // The returned path is assembled from a directory listing, so usersettings.xml inside
            // that version directory may be absent, hence the exists check below.
            if (latestOldUsersettings != null) {
                File old = new File(latestOldUsersettings);
                try {
                    if (old.exists()) {
                        LOGGER.info("Using old usersettings from: " + latestOldUsersettings);
                        FileUtil.copyFile(old, userSettingsFile);                       
                    } 
                } catch (IOException e) {
                    // A failed copy is logged and the method still returns the path, which may
                    // point to a missing file that getUserSettings then reports as not found.
                    LOGGER.error("Problem reading " + userSettingsFile, e);
                } 
            }
        }
        
        return userSettingsFile.getPath();
    }

    private String getLatestOldUsersettings() {
        
        String res;

        // The main workbench tries its own history first, then three other product ids in fixed
        // order. A non-null result only means a version directory was found, not that its
        // usersettings.xml exists, so later products are skipped even when that file is absent.
        if (ProgramInfo.getProductId().equals(PRODUCT_ID_MAIN_WORKBENCH)) {
            // Fall back to usersettings of the single-purpose workbenches
            res = getLatestOldUsersettings(ProgramInfo.getProductId());

            if (null == res) {
                res = getLatestOldUsersettings("clcdnawb");
            }
            if (null == res) {
                res = getLatestOldUsersettings("clcproteinwb");
            }
            if (null == res) {
                res = getLatestOldUsersettings("clcrnawb");
            }
        } else {
            // Just find usersettings for the current product:
            res = getLatestOldUsersettings(ProgramInfo.getProductId());
        }

        return res;
    }

    private String getLatestOldUsersettings(String productId) {
        ClcLogger.LifeCycle.debug("Looking for old usersettings for: " + productId);
        final String persistenceSettingsLocation
                = LocationManagerFactory.getInstance().getPersistenceSettingsLocation();
        File dir = new File(persistenceSettingsLocation + File.separatorChar + productId);

        // Exactly version 400 of the main workbench reads its history from the "clccombinedwb"
        // directory instead of its own product id.
        if (productId.equals(PRODUCT_ID_MAIN_WORKBENCH) && (ProgramInfo.getVersion() == 400)) {
            // version 400 of clcmainwb looks in 'clccombinedwb'
            dir = new File(persistenceSettingsLocation + File.separatorChar + "clccombinedwb");
        }

        String path = findPreviousInstalledVersionPath(dir);
        if (path != null) {
            path = path + File.separatorChar + "usersettings.xml";
        }
        return path;

    }

    /**
     * Only entries whose names parse as a long take part; sorting ascending and keeping the last
     * value not above the running version yields the largest such one. Example: entries 300, 410,
     * 500 and "tmp" with running version 450 give dir/410, and 450 itself would also qualify.
     * Returns null when the directory is missing, empty, or has no qualifying entry.
     */
    private static String findPreviousInstalledVersionPath(File dir) {
        File[] flist = null;
        if (dir.exists()) {
            flist = dir.listFiles();
        }
        String res = null;
        if (flist != null && flist.length != 0) {
            // sort in list:
            List<Long> lList = new ArrayList<>();
            for (int i = 0; i < flist.length; i++) {
                File f = flist[i];
                String name = f.getName();
                Long l = null;
                try {
                    l = Long.parseLong(name);
                    lList.add(l);
                } catch (NumberFormatException e) {
                }
            }
            Collections.sort(lList);
            if (lList.size() > 0) {
                for (Long comp : lList) {

                    if (comp <= ProgramInfo.getVersion()) {
                        res = dir.getAbsolutePath() + File.separatorChar + comp.toString();
                    }
                }
            }
        }

        return res;
    }
    /**
     * Saves the user settings.
     *
     * @return the stream where user settings can be saved
     * @throws PersistenceException if the user settings could not be saved
     */
    @Override
    public OutputStream saveUserSettings() throws PersistenceException {
        
        // The caller owns the returned stream and must close it; opening it truncates the file,
        // including any contents just copied from an older install.
        String userfilename = getUserSettingsFile();
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(userfilename));
            return out;
        } catch (FileNotFoundException fnfe) {
            throw new PersistenceException("User settings could not be saved", fnfe);
        }
    }

    /**
     * Gets the user settings.
     *
     * @return the user settings as a stream
     * @throws PersistenceException if the user settings could not be read
     */
    @Override
    public InputStream getUserSettings() throws PersistenceException {
        
        String userfilename = getUserSettingsFile();
        try {
            File f = new File(userfilename);
            // A missing file falls through to the PersistenceException below, as does a
            // FileNotFoundException after its warning.
            if (f.exists()) {
                return new BufferedInputStream(new FileInputStream(userfilename));
            }
        } catch (FileNotFoundException e) {
            ClcLogger.LifeCycle.warn("Could not find user settings file: {}", e.getMessage());
        }
        throw new PersistenceException("Could not find user settings file");
    }

    @Override
    public Properties getProxySettings() {
        // Returns null when the file is missing or unreadable; callers must handle that.
        return loadPropertiesFromSettingsLocation(PROXY_SETTINGS_FILE);
    }

    @Override
    public boolean saveProxySettings(Properties p) {
        
        try {            
            // Each save replaces the whole file in the static settings location; an IOException is
            // logged and reported as false.
            OutputStream out = new FileOutputStream(LocationManagerFactory.getInstance().getStaticSettingsLocation()
                    + File.separatorChar + PROXY_SETTINGS_FILE);
            p.store(out, "Proxy Settings");
            out.close();
        } catch (IOException e) {
            LOGGER.error("", e);
            return false;
        }

        return true;
    }

    @Override
    public Properties getPathSettings() {
            
        // Loaded once per instance; later calls return the same Properties object, so changes on
        // disk are not seen and changes made by a caller are visible to every other caller.
        if (pathProperties == null) {
            final File file = new File(LocationManagerFactory.getInstance().getStaticSettingsLocation()
                    + File.separatorChar + PATH_SETTINGS_FILE);

            pathProperties = loadPropertiesNoConversion(file);
            if (pathProperties == null) {
                pathProperties = new Properties();
            }

        }
        return pathProperties;
    }

    @Override
    public Properties getPolicy() {
        // Unlike proxy and license settings, the policy is never null: an unreadable file yields
        // empty Properties.
        Properties p = loadPropertiesFromSettingsLocation(POLICY_SETTINGS_FILE);
        if (p == null) {
            p = new Properties();
        }
        return p;
    }

    @Override
    public Properties getLicenseSettings() {
        
        return loadPropertiesFromSettingsLocation(LICENSE_SETTINGS_FILE);
    }

    @Override
    public boolean saveLicenseSettings(Properties p) {
        
        try {
            OutputStream out = new FileOutputStream(LocationManagerFactory.getInstance().getStaticSettingsLocation()
                    + File.separatorChar + LICENSE_SETTINGS_FILE);
            p.store(out, "License Settings");
            out.close();
        } catch (IOException e) {
            LOGGER.error("", e);
            return false;
        }
        return true;
    }

    @Override
    public Properties getRegistrationSettings(ApplicationContext appContext) {

        // Registration settings live in their own registration location, not the static settings
        // location used by the other property files.
        Properties p = loadProperties(new File(LocationManagerFactory.getInstance().getRegistrationLocation() + File.separatorChar + REGISTRATION_SETTINGS_FILE));

        try {
            if (p != null) {

                // An existing file that lacks trial_id gets one and is rewritten; a missing id is
                // not filled in.
                if (p.get("trial_id") == null) {
                    p.put("trial_id", RegistrationUtils.md5(appContext, Long.toString(RandomTools.getRandom().nextLong())));
                    saveRegistrationSettings(p);
                }

                return p;

            } else {


                ClcLogger.LifeCycle.info("No registration settings file found... generating a new one.");

                p = new Properties();
                // The id is hashed from the current time in milliseconds and the trial_id from a
                // random long, both through RegistrationUtils.md5 with the given context.
                p.put("id", RegistrationUtils.md5(appContext, Long.toString(Calendar.getInstance().getTimeInMillis())));
                p.put("trial_id", RegistrationUtils.md5(appContext, Long.toString(RandomTools.getRandom().nextLong())));

                saveRegistrationSettings(p);
                return p;
            }

        } catch (IOException e) {
            // A failed save yields null even in the branch where the file had been read
            // successfully.
            ClcLogger.LifeCycle.warn("Could not generate registration settings file", e);
        }
        return null;
    }

    private void saveRegistrationSettings(Properties p) throws IOException {

        OutputStream out = 
                new FileOutputStream(LocationManagerFactory.getInstance().getRegistrationLocation() + File.separatorChar + REGISTRATION_SETTINGS_FILE);
        p.store(out, "CLC Settings");
        out.close();

    }

    /**
     * Checks if the settings location is writable.
     *
     * @return true if the settings location is writable, false otherwise
     */
    @Override
    public final boolean isSettingsWritable() {
        
        // The first probe result sticks for the lifetime of this instance, even if permissions
        // change later.
        if (writableChecked) {
            return writable;
        }
        try {
            // The probe file is named by the current time in milliseconds and is only deleted at
            // JVM exit; a false return from createNewFile is not checked, so canWrite decides the
            // result.
            File testFile = new File(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + System.currentTimeMillis());
            testFile.createNewFile();
            writable = testFile.canWrite();
            writableChecked = true;
            testFile.deleteOnExit();
        } catch (Exception e) {
            writable = false;
            writableChecked = true;
        }
        return writable;

    }

    @Override
    public File getSettingsFile(String name) {
        
        // Uses the same name + ".properties" rule as getSettings, so both address the same file;
        // the returned File may not exist.
        return new File(LocationManagerFactory.getInstance().getStaticSettingsLocation() + File.separatorChar + name + ".properties");
    }

    @Override
    public Properties getSettings(String name) {
        return loadPropertiesFromSettingsLocation(name + ".properties");
    }

    private static Properties loadPropertiesFromSettingsLocation(String fileName) {
         
        final String settingsLocation = LocationManagerFactory.getInstance().getStaticSettingsLocation();
        return loadProperties(new File(settingsLocation + File.separatorChar + fileName));
    }

    /**
     * Loads a properties file.
     *
     * @param file points on the file
     * @return properties loaded from file
     */
    private static Properties loadProperties(File file) {
        
        // Returning null instead of empty Properties lets callers tell a missing or unreadable
        // file from an empty one.
        if (!file.canRead()) {
            return null;
        }
        
        try (InputStream in = new FileInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (Exception e) {
            ClcLogger.LifeCycle.warn("Error reading settings file " + file.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Loads a properties file line by line without the escape processing of {@link Properties#load}.
     *
     * @param file points on the file
     * @return properties loaded from file
     */
    private Properties loadPropertiesNoConversion(File file) {
        
        // Lines are trimmed, lines starting with '#' are skipped, and each is split at its first
        // '=', so "dir = C:\data\x=1" gives key "dir" and value "C:\data\x=1" with backslashes
        // kept. Lines without '=', including blank ones, are ignored, and a repeated key keeps its
        // last value. If reading fails midway, the partly filled props is returned; if the file
        // cannot be opened, null is returned.
        Properties props = null;
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            
            String line;
            props = new Properties();
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                int indexOfEq = line.indexOf('=');
                if (0 <= indexOfEq) {
                    String key = line.substring(0, indexOfEq).trim();
                    String value = line.substring(indexOfEq + 1).trim();
                    props.put(key, value);
                }
            }
        } catch (Exception e) {
            ClcLogger.LifeCycle.warn("Error reading settings file " + file.getAbsolutePath(), e);
        } return props;
    } 
}
