/*
 * Builds and refreshes a grid worker installation directory from the running server's product home
 * and Tomcat base directory. deployFull reads deployment.properties in the target through the
 * inner DeploymentInformation class. Only when the recorded server version is missing or differs
 * does it clear and recopy libraries, native code, data, the JRE, grid resources and the license,
 * mark launchers executable and sync plugins. The userlib directory is mirrored and the current
 * version saved on every call, even when the full copy is skipped. Plugin sync compares the
 * server's installed plugins with a list persisted in grid_cpa, deletes stale CPA files and copies
 * missing ones through addPlugin.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.plugin.ServerPluginManager;
import com.zalvevio.server.services.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;

/**
 * Deploys clcgridworker to the grid.
 */
public class GridDeploymentTool {

    private static final Logger logger = ServerLoggers.gridLogger;
    /**
     * Plugin manager of the server application, passed to syncPlugins during a full deployment.
     */
    private ServerPluginManager pluginManager;

    public GridDeploymentTool(ServerApplication serverApplication) {
        // The cast requires the application's plugin manager to be a ServerPluginManager; any
        // other type fails here with a ClassCastException.
        this.pluginManager = (ServerPluginManager) serverApplication.getPluginManager();
    }

    /**
     * Deployment state is read before anything is deleted and saved only at the very end. If a
     * copy throws, the new version is never recorded, so the next call repeats the full
     * deployment. Of the copy steps, only the servlet-api.jar copy has its failure swallowed.
     */
    public void deployFull(File target) throws IOException, GridPluginSyncException {
        logger.info("Deploying grid worker to {}", target);

        final String productHomeDir = ProgramInfo.getProductHomeDir();
        // If catalina.base is not set, this is null, and the File constructor below throws a
        // NullPointerException.
        final String tomcatHomeDir = System.getProperty("catalina.base");

        final File productHomeDirFile = new File(productHomeDir);
        final File tomcatHomeDirFile = new File(tomcatHomeDir);
        final File tomcatLibDir = new File(tomcatHomeDirFile, "lib");

        DeploymentInformation info = new DeploymentInformation(target);

        // A target with no deployment.properties, or one that records a different version string,
        // counts as out of date.
        if (!info.isUpToDate()) {
            // Clear out the old files and the old JRE. The CPA files in grid_cpa are handled by the plugin sync below
            clearFiles(new File(target, "clc_plugins"));
            // clearFiles removes only top-level non-hidden files, so subdirectories stay and are
            // overwritten by the copies below.
            clearFiles(new File(target, "lib"));
            clearFiles(new File(target, "native"));
            clearFiles(new File(target, "data"));
            // The JRE is removed as a whole tree, so files dropped from the server's JRE do not
            // linger in the worker.
            deleteTree(new File(target, "jre"));

            // Create the files
            logger.trace("Deploying to {}", target);
            target.mkdirs();
            File licensesTargetDir = new File(target, "licenses");
            File settingsTargetDir = new File(target, "settings");
            licensesTargetDir.mkdirs();
            settingsTargetDir.mkdirs();

            // Each named subdirectory is created in the target even when the source lacks it; a
            // missing source is only logged. exec is copied but is not cleared first.
            copyNamedSubdirs(productHomeDirFile, target, new String[] {"clc_plugins", "exec", "native", "data"});
            copyNamedSubdirs(tomcatHomeDirFile, target, new String[] {"jre"});
            // Any lib entry whose name starts with "gwt-" is left out of the worker's lib
            // directory.
            FileUtils.copyDirectory(new File(productHomeDirFile, "lib"), new File(target, "lib"), FileFilterUtils.notFileFilter(FileFilterUtils.prefixFileFilter("gwt-")));

            File servletApiSourceFile = new File(tomcatLibDir, "servlet-api.jar");
            File libDir = new File(target, "lib");
            File servletApiTargetFile = new File(libDir, "servlet-api.jar");
            logger.trace("Copying {} to {}", servletApiSourceFile, servletApiTargetFile);
            // A missing or unreadable servlet-api.jar only logs a warning, and deployment goes on.
            try {
                FileUtil.copyFile(servletApiSourceFile, servletApiTargetFile);
            } catch (IOException ex) {
                logger.warn("Could not copy servlet-api.jar", ex);
            }

            File gridresDir = new File(tomcatHomeDirFile, "gridres");
            File targetLicenseFile = new File(settingsTargetDir, "license.properties");
            if (gridresDir.exists()) {
                // The contents of gridres/dist are copied over the target root.
                FileUtil.copyDir(new File(gridresDir, "dist"), target);

                // The license is copied only when the target has none yet, so an existing worker
                // license survives redeployments.
                if (!targetLicenseFile.exists()) {
                    File sourceSettingsDir = new File(gridresDir, "settings");
                    File sourceLicenseFile = new File(sourceSettingsDir, "license.properties");

                    logger.trace("Copying new license file from {} to {}", sourceLicenseFile, targetLicenseFile);
                    FileUtil.copyFile(sourceLicenseFile, targetLicenseFile);
                }

            } else {
                logger.warn("Grid resource directory not found ({})", gridresDir);
            }

            // The boolean results of setExecutable are ignored, so a missing launcher or java
            // binary does not stop the deployment.
            new File(target, "clcgridworker").setExecutable(true);
            new File(target, "jre/bin/java").setExecutable(true);
            setExecutableRecursive(new File(target, "exec"));
            // Plugin sync runs only as part of a full deployment; for an up-to-date target,
            // grid_cpa is left as it is.
            syncPlugins(target, this.pluginManager);

        } else {
            logger.info("{} has same deployment server version as the running server ({}), skipping deployment", target, ProgramInfo.getVersionString());
        }

        File sourceUserlib = new File(tomcatHomeDirFile, "userlib");
        File targetUserlib = new File(target, "userlib");
        // Both directories are created first so that syncDirectory's list() calls return arrays
        // rather than null.
        sourceUserlib.mkdirs();
        targetUserlib.mkdirs();
        syncDirectory(sourceUserlib, targetUserlib);
        info.save();
    }

    /**
     * Walks the tree depth-first. Non-hidden files are deleted as they are visited, and each
     * non-hidden directory is deleted after its children. Entries that cannot be read are skipped.
     * A root that does not exist, such as the jre directory on a first deploy, just reaches
     * visitFileFailed and is skipped. An IOException from Files.delete, for example on a directory
     * that still holds hidden files, ends the whole walk and is only logged.
     */
    private void deleteTree(File root) {
        try {
            Files.walkFileTree(root.toPath(), new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes bfa) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes bfa) throws IOException {
                    final File file = path.toFile();
                    if (!file.isHidden()) {
                        file.delete();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException ioe) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path path, IOException ioe) throws IOException {
                    if (!Files.isHidden(path)) {
                        Files.delete(path);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            logger.warn("Encountered an exception when deleting " + root + ": " + root);
        }
    }

    /**
     * Removes only regular, non-hidden files directly inside the directory. A directory that is
     * missing or not a directory makes listFiles return null, and the method does nothing.
     */
    private void clearFiles(File directory) {
        logger.trace("Deleting contents of {} non-recursively", directory);
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && !file.isHidden() && !file.delete()) {
                logger.warn("Could not delete {}", file);
            }
        }
    }

    /**
     * Mirrors the top-level files of source into target. A source file is copied when it is newer
     * than the target copy; a missing target has lastModified 0, so it is always copied. Commons
     * IO copyFile keeps the file date, so an unchanged file is skipped on the next call. Source
     * subdirectories are skipped. Example: source {a.jar}, target {a.jar, b.jar} gives b.jar
     * removed.
     */
    private void syncDirectory(File source, File target) {
        final List<String> sourceFiles = Arrays.asList(source.list());
        final List<String> targetFiles = Arrays.asList(target.list());

        final List<String> toBeRemoved = new ArrayList<String>(targetFiles);
        // Names are compared as plain strings; anything in the target without a same-named source
        // entry is scheduled for deletion.
        toBeRemoved.removeAll(sourceFiles);

        for (String sourceFileName : sourceFiles) {
            File sourceFile = new File(source, sourceFileName);

            if (!sourceFile.isFile()) {
                continue;
            }

            File targetFile = new File(target, sourceFile.getName());
            if (sourceFile.lastModified() > targetFile.lastModified()) {
                try {
                    logger.info("Copying {} to {}", sourceFile, targetFile);
                    FileUtils.copyFile(sourceFile, targetFile);
                } catch (IOException ioex) {
                    logger.warn("Failed to copy {} to {}", sourceFile, targetFile);
                }
            }
        }

        for (String targetFileName : toBeRemoved) {
            File targetFile = new File(target, targetFileName);
            logger.info("Removing {}", targetFile);
            // The result of delete is ignored, so a non-empty directory in the target silently
            // stays.
            targetFile.delete();
        }
    }

    /**
     * Captures the version state of one deployment directory when it is constructed. upToDate is
     * fixed at that point and is not changed by save.
     */
    private class DeploymentInformation {

        private final boolean upToDate;
        private final File directory;
        private final Properties properties;

        public DeploymentInformation(File directory) {
            this.directory = directory;
            // load returns an empty Properties when the file is absent, so ServerVersion is null
            // and the target counts as out of date.
            properties = load();
            String deployedServerVersion = properties.getProperty("ServerVersion");

            if (deployedServerVersion == null) {
                logger.debug("No deployed server version found in {}", directory);
                upToDate = false;
            } else {
                logger.debug("Deployed server version is {}, current server version is {}", deployedServerVersion, ProgramInfo.getVersionString());
                // Exact string equality, so any change of version string, whether newer or older,
                // triggers a full redeploy.
                upToDate = deployedServerVersion.equals(ProgramInfo.getVersionString());
            }
        }

        /**
         * Writes the running server's version, which makes the next deployFull to this target skip
         * the full copy.
         */
        public void save() {
            properties.setProperty("ServerVersion", ProgramInfo.getVersionString());
            store(properties);
        }

        private Properties load() {
            Properties retVal = new Properties();
            InputStream in = null;
            try {
                File deplomentPropertiesFile = new File(directory, "deployment.properties");
                in = new FileInputStream(deplomentPropertiesFile);
                retVal.load(in);
                logger.debug("Loaded grid deployment property file " + deplomentPropertiesFile);
            } catch (IOException e) {
            logger.debug("Could not load grid deployment property file", e);
        } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
            return retVal;
        }

        private void store(Properties properties) {
            OutputStream out = null;
            try {
                File deploymentPropertiesFile = new File(directory, "deployment.properties");
                out = new FileOutputStream(deploymentPropertiesFile);
                properties.store(out, "");
                out.close();
            } catch (IOException e) {
                // A failed save is only logged, so the next deployment sees the old or missing
                // version and redeploys fully.
                logger.info("Could not save deployment property file in " + directory, e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        public boolean isUpToDate() {
            return upToDate;
        }
    }

    /**
     * Marks every file under the tree executable; directories themselves are not changed. A
     * non-directory or missing path just receives a setExecutable call.
     */
    private void setExecutableRecursive(File target) {
        if (target.isDirectory()) {
            for (File file : target.listFiles()) {
                setExecutableRecursive(file);
            }
        } else {
            target.setExecutable(true);
        }
    }

    private void copyNamedSubdirs(File sourceDir, File targetDir, String[] namedSubdirs) throws IOException {
        for (String subdir : namedSubdirs) {
            File sourceSubDir = new File(sourceDir, subdir);
            File targetSubDir = new File(targetDir, subdir);

            targetSubDir.mkdirs();
            if (sourceSubDir.exists()) {
                FileUtil.copyDir(sourceSubDir, targetSubDir);
            } else {
                logger.warn("Could not copy {}: does not exist", sourceSubDir);
            }
        }
    }

    /**
     * Copies the CPA into grid_cpa under its own file name, overwriting any existing file of that
     * name.
     */
    public void addPlugin(File gridDeployment, File cpaFile) throws IOException {
        File downloadTarget = new File(gridDeployment, "grid_cpa");
        downloadTarget.mkdirs();
        File plugin = new File(downloadTarget, cpaFile.getName());
        logger.debug("Deploying plugin to grid worker {} -> {}", cpaFile, plugin);
        FileUtil.copyFile(cpaFile, plugin);
    }

    /**
     * Deletes the named file from grid_cpa; the result of delete is ignored, and a missing
     * grid_cpa makes it a no-op.
     */
    public void removePlugin(File gridDeployment, String nameOfPlugin) {
        File downloadTarget = new File(gridDeployment, "grid_cpa");
        if (!downloadTarget.exists()) {
            return;
        }
        new File(downloadTarget, nameOfPlugin).delete();
    }

    public void syncPlugins(File gridDeployment, ServerPluginManager pluginManager) throws IOException, GridPluginSyncException {
        // A null name means no installed plugin is excluded, so every installed plugin is synced.
        syncPlugins(gridDeployment, pluginManager, null);
    }

    /**
     * When nameOfPlugin is given, the plugin with that id is left out of the server list. It is
     * then treated as removed from the server, and its CPA is deleted from grid_cpa below.
     */
    public void syncPlugins(File gridDeployment, ServerPluginManager pluginManager, String nameOfPlugin) throws IOException, GridPluginSyncException {
        logger.trace("Syncing plugins with gridworker at {}", gridDeployment);

        List<InstallableDescriptor> installedPlugins = pluginManager.getInstalledPlugins();
        List<ThinPluginDescriptor> serverDescriptors = new ArrayList<ThinPluginDescriptor>();
        Map<String, InstallableDescriptor> serverCpaMap = new HashMap<String, InstallableDescriptor>();

        for (InstallableDescriptor installableDescriptor : installedPlugins) {

            boolean syncCurrentPlugin = true;
            if (nameOfPlugin != null) {
                syncCurrentPlugin = !installableDescriptor.getId().equals(nameOfPlugin);
            }

            if (syncCurrentPlugin) {
                serverCpaMap.put(installableDescriptor.getCpaFile(), installableDescriptor);
                serverDescriptors.add(ProcessService.createFrom(installableDescriptor, ThinPluginClassification.CLC_PLUGIN));
            }
        }

        File downloadTarget = new File(gridDeployment, "grid_cpa");
        downloadTarget.mkdirs();
        List<ThinPluginDescriptor> gridPluginDescriptors = new ArrayList<ThinPluginDescriptor>();

        try {
            // The previous list must be read before the serializePluginList call below writes to
            // the same location.
            gridPluginDescriptors = PluginListPersister.deserializePluginList(downloadTarget.getAbsolutePath());
        } catch (FileNotFoundException ex) {
            // Do nothing at this point, no plugins are installed on grid worker yet
        }

        PluginListPersister.serializePluginList(serverDescriptors, downloadTarget.getAbsolutePath());
        // A null listing means grid_cpa could not be read as a directory, and sync is aborted with
        // a checked exception.
        if (downloadTarget.listFiles() == null) {
            throw new GridPluginSyncException("Could not list " + downloadTarget.getAbsolutePath());
        }

        /*
         * Leave plugins that are already on the grid and up to date alone, and delete those no longer on the server
         */
        for (ThinPluginDescriptor gridDescriptor : gridPluginDescriptors) {
            // Matching relies on ThinPluginDescriptor.equals. Matches are taken out of
            // serverDescriptors, so only missing plugins remain for the copy loop. A descriptor
            // that differs in any compared field, such as a new version, is deleted here and
            // copied again below.
            if (serverDescriptors.contains(gridDescriptor)) {
                logger.debug("{}: Up-to-date, leaving alone", gridDescriptor);
                serverDescriptors.remove(gridDescriptor);
                continue;
            }

            logger.debug("{}: Removed from server, deleting", gridDescriptor);
            if (gridDescriptor.getCpaFile() != null) {
                new File(downloadTarget, gridDescriptor.getCpaFile()).delete();
            } else {
                logger.warn("Failed to remove plugin from grid worker: CPA file is null");
            }

        }

        // Each copy failure is logged and the loop continues, so one bad plugin does not stop the
        // rest.
        for (ThinPluginDescriptor serverDescriptor : serverDescriptors) {
            try {
                // This file only supplies a name for the log message; the actual source of the
                // copy is pluginManager.getCpaFile.
                File sourceFile = new File(downloadTarget, serverDescriptor.getCpaFile());
                String name = sourceFile.getAbsolutePath();
                logger.debug("{}: Missing from gridworker, installing", name);
                File cpaFile = pluginManager.getCpaFile(serverDescriptor);
                addPlugin(gridDeployment, cpaFile);
            } catch (Exception ex) {
                logger.warn("Failed to copy plugin to gridworker. ", ex);
            }
        }

    }
}
