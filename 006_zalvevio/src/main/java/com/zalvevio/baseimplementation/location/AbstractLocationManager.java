package com.zalvevio.baseimplementation.location;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.location.LocationManager;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * This class defines the base implementation of location manager.
 * 
 */
public abstract class AbstractLocationManager implements LocationManager {
    /**
     * The logger.
     */
    protected static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LocationManager");

    /**
     * The name of the vendor.
     */
    private static final String VENDOR_NAME = "CLC bio";

    /**
     * The name of this product.
     */
    private static final String PRODUCT_NAME = "Workbench";

    /**
     * The name of the vendor.
     */
    private static final String VENDOR_NAME_LINUX = "zalvevio";

    /**
     * The name of this product.
     */
    private static final String PRODUCT_NAME_LINUX = "workbench";

    /**
     * The name of the directory where all Windows programs stored their data before Vista.
     */
    private static final String OLD_WINDOWS_PROGRAM_DATA_DIRECTORY = "Application Data";

    /**
     * The name of the directory where all Windows programs store their data since Vista.
     */
    private static final String WINDOWS_VISTA_PROGRAM_DATA_DIRECTORY = "AppData" + File.separator + "Roaming";

    /**
     * The name of the directory where Mac app data is stored at the Apple default location.
     */
    private static final String MAC_PROGRAM_DATA_DIRECTORY = "Library/Application Support";

    /**
     * The name of the log subdirectory.
     */
    protected static final String LOG_SUBDIR = "log";

    /**
     * The name of the settings subdirectory.
     */
    protected static final String SETTINGS_SUBDIR = "settings";

    /**
     * The workflow subdirectory.
     */
    protected static final String WORKFLOWS_SUBDIR = "workflows";

    /**
     * The name of the program registration subdirectory.
     */
    protected static final String REGISTRATION_SUBDIR = "program_registration";

    /**
     * The name of the static plugins subdirectory.
     */
    protected static final String PLUGINS_SUBDIR = "plugins";

    /**
     * The name of the plugins subdirectory.
     */
    protected static final String DYNAMIC_PLUGINS_SUBDIR = "dynamic_plugins";

    /**
     * The name of the settings subdirectory where preferences are stored.
     */
    protected static final String PREFERENCES_SUBDIR = "preferences";

    /**
     * The name of the settings subdirectory where views' size and position are stored.
     */
    protected static final String VIEW_SUBDIR = "views";

    /**
     * The name of the profile subdirectory.
     */
    protected static final String PROFILES_SUBDIR = "profiles";

    /**
     * The key for the reference location.
     */
    private static final String REFERENCE_LOCATION_KEY = "refdir";

    /**
     * The key for the data files location.
     */
    private static final String DATA_LOCATION_KEY = "datadir";

    /**
     * Caches for the configured locations. Null means not yet computed. Once filled, they are
     * never re-read for the life of the instance.
     */
    private String referenceLocation;

    private String dataLocation;

    /**
     * Create the location if it does not exists.
     * 
     * @param location
     *            The location to test.
     */
    protected static void ensureLocationExists(final String location) {
        // Failure is only logged. Callers receive the path whether or not the directory exists
        // afterwards.
        File file = new File(location);
        try {
            // mkdirs also creates any missing parent directories.
            if (!file.exists() && !file.mkdirs()) {
                // Signal creation of dir failed.
                LOGGER.error(location + " did not exist and could not be created.");
            }
        } catch (Exception e) {
            LOGGER.error(location + " did not exist and could not be created.", e);
        }
    }

    @Override
    public final String getLogLocation() {
        return getWorkbenchDataRoot() + File.separator + LOG_SUBDIR;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final String getPersistenceSettingsLocation() {
        return getWorkbenchDataRoot() + File.separator + SETTINGS_SUBDIR;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final String getUserSettingsLocation() {
        // Settings are kept apart per product and version, as settings/<productId>/<version> under
        // the data root.
        String userSettingsLocation = getPersistenceSettingsLocation() + File.separator + ProgramInfo.getProductId()
            + File.separator + ProgramInfo.getVersion();

        return userSettingsLocation;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final String getRegistrationLocation() {
        return getWorkbenchDataRoot() + File.separator + REGISTRATION_SUBDIR;
    }

    @Override
    public final String getProfilesLocation() {
        // NB Even when running in profile mode, profiles are shared between Workbenches. Thus
        // the non-profile data location is used.
        return getWorkbenchDataRootStatic() + File.separator + PROFILES_SUBDIR;
    }

    @Override
    public String getDefaultDataLocation() {
        if (dataLocation == null) {
            // The default is assigned first, so a missing key or a failure reading the settings
            // leaves it in place.
            dataLocation = getDefaultDataLocationStatic();
            try {
                Properties p = PersistenceFactory.getLocalSettingsManager().getPathSettings();
                if (p.containsKey(DATA_LOCATION_KEY)) {
                    String setting = p.getProperty(DATA_LOCATION_KEY);
                    ClcLogger.LifeCycle.info("Default data dir setting: " + setting);
                    // The setting may use $user, $home and $product, which are replaced before
                    // use.
                    dataLocation = substituteVariables(setting);
                    ClcLogger.LifeCycle.info("Default data dir: " + dataLocation);
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
        return dataLocation;
    }

    @Override
    public String getDefaultReferenceLocation() {
        if (referenceLocation == null) {
            referenceLocation = getDefaultReferenceLocationStatic();
            try {
                Properties p = PersistenceFactory.getLocalSettingsManager().getPathSettings();
                if (p.containsKey(REFERENCE_LOCATION_KEY)) {
                    String setting = p.getProperty(REFERENCE_LOCATION_KEY);
                    ClcLogger.LifeCycle.info("Default reference dir setting: " + setting);
                    referenceLocation = substituteVariables(setting);
                    // Reference locations always end in CLC_References. For example, "$home/refs"
                    // becomes <home>/refs/CLC_References, while a setting that already ends with
                    // it is unchanged. The data location gets no such suffix.
                    if (!referenceLocation.endsWith("CLC_References")) {
                        referenceLocation += File.separator + "CLC_References";
                    }
                    ClcLogger.LifeCycle.info("Default reference dir: " + referenceLocation);
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
        return referenceLocation;
    }

    private static String substituteVariables(final String setting) {
        // String.replace substitutes every literal occurrence, not a regular expression.
        return setting.replace("$user", System.getProperty("user.name")).replace("$home", System.getProperty("user.home"))
            .replace("$product", ProgramInfo.getProductId());
    }

    /**
     * Get the default data location.
     * 
     */
    private static String getDefaultDataLocationStatic() {
        return System.getProperty("user.home") + File.separator + "CLC_Data";
    }

    private static String getDefaultReferenceLocationStatic() {
        return System.getProperty("user.home") + File.separator + "CLC_References";
    }

    /**
     * This is not cached: each call re-checks the platform and creates the directory as a side
     * effect.
     */
    protected static final String getWorkbenchDataRootStatic() {
        String home = System.getProperty("user.home");
        String res;
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            // Vista and later keep program data in the roaming profile. Earlier Windows versions
            // use "Application Data" under the home directory.
            if (Platform.isWindowsVista()) {
                res = getWorkbenchDataRootForVista(home);
            } else {
                res = getWorkbenchDataRootBeforeVista(home);
            }
        } else if (Platform.getCurrentPlatform() == Platform.LINUX) {
            // For example, <home>/.zalvevio/workbench.
            res = home + File.separator + "." + VENDOR_NAME_LINUX + File.separator + PRODUCT_NAME_LINUX;
        } else if (Platform.getCurrentPlatform() == Platform.MAC) {
            // For example, <home>/Library/Application Support/CLC bio/Workbench.
            res = home + File.separator + MAC_PROGRAM_DATA_DIRECTORY + File.separator
                + VENDOR_NAME + File.separator + PRODUCT_NAME;
        } else { // Fall back on just putting the workbench root in the home directory.
            res = home + File.separator + PRODUCT_NAME;
        }
        ensureLocationExists(res);
        return res;
    }

    protected static String getWorkbenchDataRootForVista(final String home) {
        // The APPDATA environment variable is preferred. When it gives no value,
        // <home>\AppData\Roaming is used instead.
        String appdata = System.getenv("APPDATA");
        if (Null.isEmpty(appdata)) {
            appdata = home + File.separator + WINDOWS_VISTA_PROGRAM_DATA_DIRECTORY;
        }
        return appdata + File.separator
            + VENDOR_NAME + File.separator + PRODUCT_NAME;
    }

    /**
     * Builds the path only and creates nothing. The Windows migration uses it to find the old
     * root.
     */
    protected static String getWorkbenchDataRootBeforeVista(final String home) {
        return getWorkbenchVendorRootBeforeVista(home) + File.separator + PRODUCT_NAME;
    }

    private static String getWorkbenchVendorRootBeforeVista(final String home) {
        return getWindowsDataBeforeVista(home) + File.separator + VENDOR_NAME;
    }

    private static String getWindowsDataBeforeVista(final String home) {
        return home + File.separator + OLD_WINDOWS_PROGRAM_DATA_DIRECTORY;
    }

}
