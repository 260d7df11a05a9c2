/*
 * Manages plugins on a grid worker: it installs CPA files from grid_cpa, removes plugin versions
 * that are no longer needed and records plugin usage. managePlugins diffs the known plugin list
 * against an updated list, runs cleanup and then installs from grid_cpa each current entry that is
 * absent from the updated list, keeping old versions. As a thread, it writes a LastUsed stamp into
 * each current plugin's root, releases the plugin lock passed in, then rewrites the stamps every
 * five minutes under a file lock. isInUse reads the stamps back; cleanup skips any directory
 * stamped within the last ten minutes.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.plugin.ServerTaskMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class GridWorkerPluginManager extends Thread {

    private final static Logger logger = ClcLogger.getLogger(ServerLoggers.gridLogger, GridWorkerPluginManager.class);
    private final PluginManager pluginManager;
    /**
     * Plugin list supplied at construction. This class only reads it, copying it in managePlugins
     * and stamping from it in run.
     */
    List<ThinPluginDescriptor> currentPlugins;
    /**
     * Closed exactly once, in run, after the first stamp pass.
     */
    private final AutoCloseable pluginLock;
    /**
     * The writer and the reader use the same style and locale, so a written stamp parses back. The
     * SHORT style stores no seconds, so stamps have minute resolution.
     */
    private Integer dateStyle;
    private Locale locale;

    public GridWorkerPluginManager(PluginManager pluginManager, List<ThinPluginDescriptor> currentPlugins, AutoCloseable pluginLock) {
        super("GridWorkerPluginManager");
        this.pluginManager = pluginManager;
        this.pluginLock = pluginLock;
        this.currentPlugins = currentPlugins;
        dateStyle = DateFormat.SHORT;
        locale = Locale.US;
    }

    /**
     * Installs plugins from the grid_cpa directory and cleans up unused plugin versions.
     * 
     * @param updatedPlugins
     *            the latest list of plugins
     * @param compareAll
     *            compare all plugins between the updated and the current plugins
     * @return true if an installation occurred
     */
    public boolean managePlugins(Collection<ThinPluginDescriptor> updatedPlugins, boolean compareAll) {

        List<ThinPluginDescriptor> current = new ArrayList<>(currentPlugins);
        List<ThinPluginDescriptor> newPlugins = new ArrayList<>(updatedPlugins);
        // Worked example, with equality decided by ThinPluginDescriptor.equals: current {A1, B1}
        // and updated {A2, B1} give newPlugins {A2} and then current {A1}.
        newPlugins.removeAll(current);
        current.removeAll(updatedPlugins); // Now contains the outdated plugins
        // Cleanup runs before any install, over the updated entries that are not yet in the
        // current list.
        cleanupPlugins(newPlugins);
        Iterator<ThinPluginDescriptor> iterator = current.iterator();
        while (iterator.hasNext()) {
            try {
                ThinPluginDescriptor installedPlugin = iterator.next();
                if (installedPlugin.getCpaFile() != null) {
                    // The CPA is resolved under grid_cpa in the process working directory
                    // (user.dir), not relative to the plugin install location.
                    File cpaFile = new File(System.getProperty("user.dir") + File.separator + "grid_cpa" + File.separator, installedPlugin.getCpaFile());
                    this.pluginManager.installPluginFromFileRetainOld(cpaFile, new ServerTaskMonitor() {});
                } else {
                    // Entries without a CPA name are dropped, so they do not count toward the
                    // return value.
                    iterator.remove();
                }
            } catch (Exception ex) {
                logger.error("Failed to install plugin", ex);
            }
        }

        if (compareAll) {
            printDifferences(updatedPlugins, new ArrayList<>(currentPlugins));
        }

        // True when any entry with a CPA name remained, even if its install threw and was only
        // logged.
        boolean installOccurred = current.size() > 0;
        return installOccurred;
    }

    /**
     * This is primarily a helper method for debugging.
     */
    private void printDifferences(Collection<ThinPluginDescriptor> master, Collection<ThinPluginDescriptor> slave) {
        try {
            // Collectors.toMap throws IllegalStateException on duplicate plugin ids; the catch
            // below logs it, and no differences are printed.
            Map<String, ThinPluginDescriptor> masterMap =
                master.stream()
                      .collect(Collectors.toMap(pluginDescriptor -> pluginDescriptor.getId(), pluginDescriptor -> pluginDescriptor));

            slave.stream()
                 .filter(slavePlugin -> isDifferentFromMaster(masterMap, slavePlugin))
                 .forEach(slavePlugin -> printDifference(slavePlugin, masterMap.get(slavePlugin.getId())));
        } catch (Exception e) {
            // Failures while logging these differences are only logged, this is just debugging.
            logger.info("Unable to print plugin differences", e);
        }
    }

    private void printDifference(ThinPluginDescriptor master, ThinPluginDescriptor slave) {
        logger.error("Printing plugin attribute differences for master and grid:");
        logger.error("*** On Master:********" + master); // Debugging purposes
        logger.error("*** On GridWorker:****" + slave); // Debugging purposes
    }

    /**
     * @param masterMap plugin descriptions given by master, by plugin id
     * @param slavePlugin plugin description given by slave
     * @return true if the slave plugin is already on master and the master plugin description does not equal the slave plugin description
     */
    private boolean isDifferentFromMaster(Map<String, ThinPluginDescriptor> masterMap, ThinPluginDescriptor slavePlugin) {
        // Slave plugins whose id is unknown to the master are not reported; only same-id
        // descriptors that are not equal are reported.
        return masterMap.containsKey(slavePlugin.getId()) && !masterMap.get(slavePlugin.getId()).equals(slavePlugin);
    }

    @Override
    public void run() {
        // The first stamp pass runs before the lock is released, so every current plugin is
        // already marked in use when other holders of the lock proceed.
        updateLastUsedStamps();
        try {
            this.pluginLock.close();
            logger.info("Plugin lock released");
        } catch (Exception e) {
            logger.warn("Failed to release plugin lock", e);
        }
        // The loop never exits. An interrupt cuts one sleep short, is logged, and stamping simply
        // continues.
        while (true) {
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(5));
            } catch (InterruptedException ex) {
                logger.info("deliberately stopped updating plugin usage statements");
            }
            updateLastUsedStamps();
        }

    }

    private void updateLastUsedStamps() {

        // A new DateFormat is built on each pass because DateFormat instances are not thread-safe.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(this.dateStyle, this.dateStyle, locale);
        for (ThinPluginDescriptor pluginDescriptor : this.currentPlugins) {
            String pluginPath = this.pluginManager.getPluginRootPath(pluginDescriptor.getId());
            // Plugins without a root path get no stamp, so isInUse treats their directories as
            // unused.
            if (pluginPath != null) {
                File pluginRoot = new File(pluginPath);
                File lastUsedStamp = new File(pluginRoot, "LastUsed");
                RandomAccessFile ras = null;
                FileLock lock = null;
                try {
                    // Mode "rwd" creates the file if it is missing and writes content changes
                    // synchronously to the device.
                    ras = new RandomAccessFile(lastUsedStamp, "rwd");
                    // Polls every 500 ms until the file lock is free. Another process holding the
                    // lock keeps this thread waiting here indefinitely.
                    while (lock == null) {
                        lock = ras.getChannel().tryLock();
                        if (lock == null) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    String dateString = dateFormat.format(new Date());
                    writeTimestamp(ras, dateString);
                } catch (Exception ex) {
                    logger.warn("Error during plugin cleanup", ex);
                } finally {
                    try {
                        if (lock != null) {
                            lock.release();
                        }
                    } catch (IOException e) {
                        logger.warn("Error during plugin cleanup", e);
                    }
                    try {
                        if (ras != null) {
                            ras.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The write starts at the current pointer, which is 0 for a freshly opened file. setLength
     * then trims the file to the new string, so if the old stamp was 18 bytes and the new one is
     * 17, the trailing byte is removed. The bytes use the platform default charset.
     */
    static void writeTimestamp(RandomAccessFile ras, String dateString) throws IOException {
        byte[] dateBytes = dateString.getBytes();
        ras.write(dateBytes);
        ras.setLength(dateBytes.length);
    }

    /**
     * Returns only the first line, or null for an empty file; a null then fails parsing in
     * isInUse, and the plugin is treated as unused.
     */
    static String readTimestamp(File timeStampFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(timeStampFile))) {
             String dateString = reader.readLine();
             return dateString;
        }
    }

    /**
     * Worked example: a stamp of 10:00 plus 10 minutes gives 10:10. At 10:09 this is not before
     * now, so the plugin is in use; at 10:11 it is not. A missing or unparsable stamp returns
     * false, which lets the directory be deleted.
     */
    private boolean isInUse(File pluginRootDir) {
        File lastUsedStamp = new File(pluginRootDir, "LastUsed");

        if (!lastUsedStamp.exists()) {
            return false;
        }

        try {
            String dateString = readTimestamp(lastUsedStamp);
            DateFormat dateFormat = DateFormat.getDateTimeInstance(this.dateStyle, this.dateStyle, locale);
            Date lastUsedDate = dateFormat.parse(dateString);
            Calendar lastUsed = Calendar.getInstance();
            lastUsed.setTime(lastUsedDate);
            lastUsed.add(Calendar.MINUTE, 10);
            Calendar tenMinutesAgo = Calendar.getInstance();

            return !lastUsed.before(tenMinutesAgo);
        } catch (Exception ex) {
            logger.error("Unable to determine usage for plugin " + pluginRootDir.getPath() + ". Releasing the plugin for re-synchronization.", ex);
            return false;
        }
    }

    public List<ThinPluginDescriptor> getUnusedPlugins(List<ThinPluginDescriptor> installedPlugins) {
        List<ThinPluginDescriptor> unusedPlugins = new ArrayList<>();
        for (ThinPluginDescriptor pluginDescriptor : installedPlugins) {
            // getPluginRootPath must return non-null here; a null path makes the File constructor
            // throw a NullPointerException.
            if (!isInUse(new File(this.pluginManager.getPluginRootPath(pluginDescriptor.getId())))) {
                unusedPlugins.add(pluginDescriptor);
            }
        }
        return unusedPlugins;
    }


    /**
     * First uninstalls unused entries of the given list through the plugin manager. It then scans
     * the install location for directories of known plugin ids that are not the active root and
     * deletes those without a recent stamp.
     */
    public void cleanupPlugins(List<ThinPluginDescriptor> newPluginSet) {
        List<ThinPluginDescriptor> unusedPlugins = getUnusedPlugins(newPluginSet);

        for (ThinPluginDescriptor unusedPlugin : unusedPlugins) {
            this.pluginManager.uninstallPlugin(unusedPlugin.getId(), new ServerTaskMonitor() { });
        }

        File pluginsDirectory = new File(BasePluginManager.getPluginInstallLocation());
        // The install location must exist and be listable; otherwise listFiles returns null and
        // the loop throws.
        for (File pluginDir : pluginsDirectory.listFiles()) {
            // Install directories are named as the id followed by an underscore and a suffix.
            // lastIndexOf keeps underscores inside the id, so "my_plugin_2" gives the id
            // "my_plugin".
            int delimiterIndex = pluginDir.getName().lastIndexOf('_');
            if (delimiterIndex < 0) {
                logger.info("{} does not seem to be a plugin installation directory, ignoring", pluginDir);
                continue;
            }
		    /* Chop directory name to plugin id */
            String pluginId = pluginDir.getName().substring(0, delimiterIndex);

            /* What we have here is a leftover version of a plugin. If not in use, delete it */
            if(this.pluginManager.getPluginRootPath(pluginId) != null) {
                // A directory that is not the active root of its id is an older version; one whose
                // id has no active root is left untouched.
                if (!new File(this.pluginManager.getPluginRootPath(pluginId)).equals(pluginDir)) {
                    if (!isInUse(pluginDir)) {
                        FileUtil.deleteDirectory(pluginDir);
                    }
                }
            }
        }
    }
}
