/*
 * Puts every per-user directory under one workbench data root that all Workbenches on the computer
 * share. The constructor runs in a set order: on Windows 8 or Windows 10 it first copies a data
 * root left at the pre-Vista location to the new location, once. It then creates the settings,
 * workflow, log and registration directories. If the current version has no workflow directory
 * yet, it fills one from the newest earlier version that allows migration. Versions are found as
 * numerically named subdirectories of workflows/<productId>, and the data root and the view and
 * preference paths are cached on first use.
 */
package com.zalvevio.baseimplementation.location;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.baseimplementation.persistence.InstalledVersion;
import com.zalvevio.baseimplementation.persistence.LocalSettingsMigrationInfos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * This class is the basic implementation of location manager. It shares its data between all Workbenches on the
 * computer.
 * 
 */
public class BasicLocationManager extends AbstractLocationManager {

    /**
     * Name of the marker file written into the new Windows data root after a successful copy;
     * while it exists, the migration is not run again.
     */
    private static final String SETTINGS_MIGRATED_FILE = "settings_migrated";

    private String viewSettingsDir;

    private String preferenceSettingsDir;

    /**
     * Filled on the first call to getWorkbenchDataRoot; the static lookup it calls also creates
     * the directory.
     */
    private String workbenchDataRoot;

    /**
     * Create a new location manager.
     */
    public BasicLocationManager() {
        super();
        // Runs before any directory is created below, so old data is copied before the new root is
        // populated.
        migrateMisplacedWindowsWorkbenchDataRoot();
        ensureLocationExists(getPersistenceSettingsLocation());
        // The workflow directory is only migrated when the current version's directory is missing;
        // copyOldWorkflowDir creates it itself.
        File currentWorkflowDir = new File(getWorkflowLocation());
        if (!currentWorkflowDir.exists()) {
            copyOldWorkflowDir(currentWorkflowDir, ProgramInfo.getProductId());
        }
        ensureLocationExists(getLogLocation());
        ensureLocationExists(getRegistrationLocation());
    }

    /**
     * Workflow versions live side by side here, one subdirectory per numeric version, for example
     * <root>/workflows/<productId>/2100.
     */
    protected String getWorkflowsRootDir() {
        return getWorkbenchDataRoot() + File.separatorChar
            + WORKFLOWS_SUBDIR + File.separatorChar + ProgramInfo.getProductId();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final String getWorkflowLocation() {
        return getWorkflowsRootDir() + File.separator + ProgramInfo.getVersion();
    }

    /**
     * @return the location of the static plugins directory
     */
    @Override
    public String getPluginLocation() {
        return ProgramInfo.getProductHomeDir() + File.separator + PLUGINS_SUBDIR;
    }

    /**
     * @return the location of the dynamic plugins directory
     */
    @Override
    public String getDynamicPluginLocation() {
        return getWorkbenchDataRoot() + File.separator + DYNAMIC_PLUGINS_SUBDIR;
    }

    /**
     * @return the location of the view sub directory
     */
    @Override
    public String getViewSettingsLocation() {
        if (viewSettingsDir == null) {
            // Built from the static settings location under the product home directory rather than
            // the per-user data root, and computed once.
            viewSettingsDir = getStaticSettingsLocation() + File.separator + VIEW_SUBDIR;
            ClcLogger.LifeCycle.info("View Settings dir: " + viewSettingsDir);
        }
        return viewSettingsDir;
    }

    /**
     * @return the location of the preference sub directory
     */
    @Override
    public String getPreferenceSettingsLocation() {
        if (preferenceSettingsDir == null) {
            preferenceSettingsDir = getStaticSettingsLocation() + File.separator + PREFERENCES_SUBDIR;
            ClcLogger.LifeCycle.info("Preference Settings dir: " + preferenceSettingsDir);
        }
        return preferenceSettingsDir;
    }

    @Override
    public String getWorkbenchDataRoot() {
        if (workbenchDataRoot == null) {
            workbenchDataRoot = getWorkbenchDataRootStatic();
        }
        return workbenchDataRoot;
    }

    /**
     * @return the location of the static settings directory. All Workbenches on this computer will share these settings.
     */
    @Override
    public String getStaticSettingsLocation() {
        // Not cached: each call checks for the directory and uses mkdir, which only succeeds if
        // the parent directory already exists.
        File path = new File(ProgramInfo.getProductHomeDir() + File.separator + SETTINGS_SUBDIR);
        try {
            if (!path.exists() && !path.mkdir()) {
                // Signal creation of dir failed.
                LOGGER.error("Settings dir " + ProgramInfo.getSettingsDir() + " was not created.");
            }
        } catch (Exception e) {
            ClcLogger.LifeCycle.warn("Unable to create settings directory", e);
        }
        return path.getAbsolutePath();
    }

    /**
     * Copy the old workflow dir if possible.
     * 
     * @param newWorkflowDir
     *            the location where new workflows will be created.
     * @param productId
     *            the product id.
     * @return true if the contents of the workflow dir was successfully copied.
     */
    private boolean copyOldWorkflowDir(final File newWorkflowDir, final String productId) {
        // The previous version is looked up before the target is created, and the target directory
        // is created even when there is nothing to copy.
        InstalledVersion previousToMigrate = getPreviousInstalledVersionForWorkflowsToMigrate(productId);

        if (!newWorkflowDir.mkdirs()) {
            // Signal the creation of the dir failed.
            LOGGER.error("Target dir " + newWorkflowDir + " was not created.");
        }

        if (previousToMigrate != null) {
            File old = previousToMigrate.getDirectory();
            try {
                // A previous version whose directory has vanished yields false, leaving the newly
                // created empty directory in place.
                if (!old.exists()) {
                    return false;
                }
                FileUtil.copyDir(old, newWorkflowDir);
                return true;
            } catch (IOException e) {
                LOGGER.error("", e);
                return false;
            }
        }
        return false;
    }

    /** @return the newest previous installed version whose workflows should be migrated, or null if none */
    private InstalledVersion getPreviousInstalledVersionForWorkflowsToMigrate(final String productId) {
        // The list is sorted ascending, so the last match in each branch is the newest one.
        List<InstalledVersion> previousInstalledVersions = getPreviousInstalledVersionsForWorkflows(productId);
        InstalledVersion newestToMigrate = null;
        InstalledVersion newestNotToMigrate = null;
        for (InstalledVersion each : previousInstalledVersions) {
            if (each.isMigrateWorkflows()) {
                newestToMigrate = each;
            } else {
                newestNotToMigrate = each;
            }
        }
        // Only when no earlier version allows migration is the newest refused one recorded.
        // Example: 2000 (refused), 2100 (allowed), 2200 (refused) gives 2100 and records nothing.
        if (newestToMigrate == null && newestNotToMigrate != null) {
            LocalSettingsMigrationInfos.recordInstalledWorkflowNotMigrated(newestNotToMigrate);
        }
        return newestToMigrate;
    }

    public List<InstalledVersion> getPreviousInstalledVersionsForWorkflows(final String productId) {
        File workflowRootDir = new File(getWorkflowsRootDir());
        List<InstalledVersion> installedVersions = getInstalledVersions(productId, workflowRootDir);
        List<InstalledVersion> result = new ArrayList<InstalledVersion>();
        for (InstalledVersion installedVersion : installedVersions) {
            // Keeps only entries for which isPreviousOrSame holds.
            if (installedVersion.isPreviousOrSame()) {
                result.add(installedVersion);
            }
        }
        return result;
    }

    /**
     * @param dir
     *            an installed-versions directory, for example, {approot}/workflows/CLC Combined Workbench, see
     *            {@link ProgramInfo#getProductId()}
     * 
     * @return a sorted list of installed versions found in the specified directory
     */
    public static List<InstalledVersion> getInstalledVersions(final String productId, final File dir) {
        // A missing or empty directory gives an empty list, which is not modifiable.
        if (!dir.exists()) {
            return Collections.emptyList();
        }
        File[] directories = dir.listFiles();
        if (directories == null || directories.length == 0) {
            return Collections.emptyList();
        }
        List<InstalledVersion> result = new ArrayList<>();
        for (File directory : directories) {
            String name = directory.getName();
            try {
                // Directory names must parse as a long: "2100" becomes version 2100, while a name
                // like "tmp" is logged and skipped.
                long version = Long.parseLong(name);
                result.add(new InstalledVersion(directory, productId, version));
            } catch (NumberFormatException e) {
                LOGGER.error("Unexpected previous installed version: " + name, e);
            }
        }
        // Ordering follows InstalledVersion's natural order, which the callers rely on to treat
        // the last entry as the newest.
        Collections.sort(result);
        return result;
    }

    // Migration after changed location of Windows Workbench root directory.
    private static void migrateMisplacedWindowsWorkbenchDataRoot() {
        // Other Windows versions and other platforms are left untouched.
        if (!(Platform.isWindows8() || isWindows10())) {
            return;
        }
        String home = System.getProperty("user.home");
        String beforeVistaRootPath = getWorkbenchDataRootBeforeVista(home);
        File beforeVistaFolder = new File(beforeVistaRootPath);
        if (!beforeVistaFolder.exists()) {
            return;
        }
        String vistaRootPath = getWorkbenchDataRootForVista(home);
        File vistaFolder = new File(vistaRootPath);
        // File.lastModified returns 0 for a missing folder, so a missing new root never matches an
        // existing old root and the copy proceeds.
        if (beforeVistaFolder.lastModified() == vistaFolder.lastModified()) {
            return;
        }
        File migrationIndicatorFile = new File(vistaFolder + File.separator + SETTINGS_MIGRATED_FILE);
        if (migrationIndicatorFile.exists()) {
            return;
        }
        ClcLogger.Core.info(
            "Misplaced workbench data root folder. Copying from \"" + beforeVistaRootPath + "\" to \"" + vistaRootPath + "\".");
        try {
            // Log files are not carried over. Because copyDir also tests directories against this
            // filter, a directory whose name ends in .log is skipped too.
            copyDir(beforeVistaFolder, vistaFolder, new Filter<File>() {
                @Override
                public boolean doesInclude(final File f) {
                    return !f.getName().endsWith(".log");
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to migrate misplaced user settings.", e);
            // A failed copy aborts construction of the location manager.
            throw new RuntimeException("Failed to migrate misplaced user settings.", e);
        }
        if (!vistaFolder.exists()) {
            throw new RuntimeException("Failed to migrate misplaced user settings.");
        }
        ClcLogger.Core.info("Copy of misplaced workbench data root folder succeeded.");
        // If the marker cannot be written, this is only logged. The copy then repeats on the next
        // start unless the two folders' timestamps happen to match.
        try {
            if (migrationIndicatorFile.createNewFile()) {
                ClcLogger.Core.info("File placed to indicate migration is complete.");
            } else {
                ClcLogger.Core.info("Could not place file to indicate migration is complete.");
            }
        } catch (IOException e) {
            ClcLogger.Core.info("Failed to place file to indicate migration is complete: " + e.getMessage());
        }
    }

    private static boolean isWindows10() {
        // The os.name is lowercased so that the substring tests in the overload are
        // case-insensitive.
        String osName = System.getProperty("os.name").toLowerCase();
        return Platform.isWindows() && isWindows10(osName);
    }

    private static boolean isWindows10(final String osName) {
        // Matches names such as "windows 10" or "windows server 2016" anywhere in the lowercased
        // OS name.
        return 0 <= osName.indexOf("windows 10") || 0 <= osName.indexOf("windows server 2016");
    }

    /**
     * Recursively copies sourceDir into destDir, applying copyFilter to each destination directory
     * and each source file. Invalid source or destination arguments are only logged and the copy
     * continues.
     */
    public static void copyDir(final File sourceDir, final File destDir, final Filter<File> copyFilter) throws IOException {
        if (!sourceDir.isDirectory()) {
            LOGGER.error("copyDir(): source must be a directory");
        }
        if (destDir.exists() && !destDir.isDirectory()) {
            LOGGER.error("copyDir(): destination must be a directory");
        }
        // On recursion destDir has the same name as the source subdirectory, so the filter
        // excludes whole subtrees by name.
        if (!copyFilter.doesInclude(destDir)) {
            return;
        }
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                LOGGER.error("copyDir(): dest dir " + destDir + " was not created.");
            }
        }
        File[] files = sourceDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            File destSub = new File(destDir, f.getName());
            // Subdirectories recurse without a filter check here; the check happens at the top of
            // the recursive call.
            if (f.isDirectory()) {
                copyDir(f, destSub, copyFilter);
            } else if (copyFilter.doesInclude(f)) {
                FileUtil.copyFile(f, destSub);
            }
        }
    }
}
