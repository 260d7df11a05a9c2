package com.zalvevio.server.services;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.MeasureableInputStream;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Timer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Imports files on the server. A folder becomes a folder of the same name holding the import of
 * its visible files; a zip, tar or gz archive is unpacked into a temporary directory and its
 * contents imported (several entries into a folder named after the archive); any other file is
 * read by the forced import plugin or by the first suitable one that gives objects. Where the
 * objects and files go is up to the {@link ObjectInserter}.
 */
public class ImportHelper {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ImportHelper.class);

    /**
     * Receives the structures the helper inserts itself (files kept as they are).
     */
    public interface OutputObjectsConsumer {
        void addOutputObjectReference(PersistenceStructure object);
    }

    /**
     * The import plugins that can read the files, the most suitable first.
     */
    public interface PluginFinder {
        List<ImportPlugin> findSuitablePlugins(File[] files);
    }

    /**
     * Puts the results of the import into persistence.
     */
    public interface ObjectInserter {
        /**
         * @return the ids of the inserted objects
         */
        String[] insertObjectArray(PersistenceContainer targetContainer, ClcObject[] objects, Activity activity)
                throws AuthenticationFailureException, PersistenceException, InvalidClcUrlException, ServiceException;

        PersistenceContainer createContainerBefore(PersistenceContainer context, String name, PersistenceTransaction transaction, PersistenceStructure object)
                throws AuthenticationFailureException, PersistenceException;

        /**
         * Inserts the file as it is.
         */
        PersistenceStructure insertFileBefore(PersistenceContainer context, File file) throws PersistenceException, AuthenticationFailureException;
    }

    private final List<File> createdDirectories = new ArrayList<File>();
    private final List<String> failedFiles = new ArrayList<String>();

    private ImportPlugin forcedPlugin;
    private OutputObjectsConsumer consumer;
    private boolean importAsFiles;
    private boolean insertFileIfImportFails;
    private ObjectInserter objectInserter;
    private PluginFinder pluginFinder;

    /**
     * Imports the files into the container. A file that fails is reported after the others have
     * been imported.
     *
     * @param plugin the plugin to read every file with, or null to let the plugin finder choose
     * @param importAsFiles insert every file as it is, without reading it
     * @param insertFileIfImportFails insert a file that no plugin could read as it is
     * @return the temporary directories made for the contents of archives; the caller deletes them
     *         when the import is done with
     * @throws ServiceException naming the files that could not be imported
     */
    public List<File> importFiles(File[] files, PersistenceContainer targetContainer, ImportPlugin plugin, OutputObjectsConsumer consumer, boolean importAsFiles,
            boolean insertFileIfImportFails, ObjectInserter objectInserter, PluginFinder pluginFinder, Activity activity) throws ServiceException, InterruptedException {
        this.forcedPlugin = plugin;
        this.consumer = consumer;
        this.importAsFiles = importAsFiles;
        this.insertFileIfImportFails = insertFileIfImportFails;
        this.objectInserter = objectInserter;
        this.pluginFinder = pluginFinder;

        for (File file : files) {
            activity.checkStop();
            importFile(file, targetContainer, activity.getChildActivity(1.0 / files.length));
        }
        if (!failedFiles.isEmpty()) {
            throw new ServiceException("Could not import " + String.join(", ", failedFiles));
        }
        return createdDirectories;
    }

    private void importFile(File file, PersistenceContainer container, Activity activity) throws InterruptedException {
        String name = file.getName();
        activity.setCurrentActivity("Importing " + name);
        try {
            if (file.isDirectory()) {
                importList(file.listFiles(new VisibleFileFilter(this)), name, container, activity);
                return;
            }
            if (importAsFiles) {
                insertFile(file, container);
                return;
            }
            String suffix = FilenameUtils.getExtension(name);
            if (suffix.equals("zip") || suffix.equals("tar") || suffix.equals("gz")) {
                importArchive(file, suffix, container, activity);
                return;
            }
            List<ImportPlugin> plugins = forcedPlugin != null ? Collections.singletonList(forcedPlugin) : pluginFinder.findSuitablePlugins(new File[] { file });
            for (ImportPlugin plugin : plugins) {
                ClcObject[] objects;
                try {
                    objects = read(plugin, file, activity);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    if (forcedPlugin != null) {
                        throw e;
                    }
                    // Not readable by this plugin; the next suitable one is tried.
                    LOGGER.debug("Import plugin " + plugin.getName() + " could not read " + name, e);
                    continue;
                }
                if (objects != null) {
                    objectInserter.insertObjectArray(container, objects, activity);
                    return;
                }
            }
            if (insertFileIfImportFails) {
                insertFile(file, container);
            } else {
                failedFiles.add(name);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.info("Could not import " + file.getPath(), e);
            failedFiles.add(name + " (" + e.getMessage() + ")");
        }
    }

    /**
     * A folder named after the source, created (and committed, so the objects can be inserted
     * into it) before the files are imported into it in name order.
     */
    private void importList(File[] files, String name, PersistenceContainer container, Activity activity) throws Exception {
        PersistenceTransaction transaction = container.getPersistenceModel().beginTransaction();
        PersistenceContainer folder = objectInserter.createContainerBefore(container, name, transaction, null);
        transaction.commit();
        List<File> sorted = new ArrayList<File>(Arrays.asList(files));
        sorted.sort(Comparator.comparing(File::getName));
        for (File file : sorted) {
            activity.checkStop();
            importFile(file, folder, activity.getChildActivity(1.0 / sorted.size()));
        }
    }

    private void importArchive(File archive, String suffix, PersistenceContainer container, Activity activity) throws Exception {
        activity.setCurrentActivity("Unpacking " + archive.getName());
        File tempDir = FileUtil.getTempDir();
        createdDirectories.add(tempDir);
        File extractToDir = FileUtil.getTempFile(tempDir, FilenameUtils.getBaseName(archive.getName()), "");
        extractToDir.mkdir();
        if (suffix.equals("zip")) {
            FileUtil.unzip(archive, extractToDir, true, activity);
        } else if (suffix.equals("tar")) {
            FileUtil.untar(archive, extractToDir);
        } else {
            FileUtil.openGzipFile(archive, extractToDir);
        }
        // Leaves out what the Mac OS X zip tool adds.
        List<File> entries = new ArrayList<File>();
        for (File entry : extractToDir.listFiles(new VisibleFileFilter(this))) {
            if (!entry.getName().equals("__MACOSX")) {
                entries.add(entry);
            }
        }
        if (entries.size() == 1) {
            importFile(entries.get(0), container, activity);
        } else if (!entries.isEmpty()) {
            importList(entries.toArray(new File[0]), FilenameUtils.getBaseName(archive.getName()), container, activity);
        }
    }

    /**
     * The plugin's objects from the file, or null if it gives none. Unless the plugin measures
     * its own progress, progress is the part of the file read so far.
     */
    private static ClcObject[] read(final ImportPlugin plugin, final File file, final Activity activity) throws Exception {
        final long length = file.length();
        try (final MeasureableInputStream measureableInputStream = new MeasureableInputStream(new FileInputStream(file))) {
            BufferedInputStream stream = new BufferedInputStream(measureableInputStream);
            Timer timer = new Timer(250, event -> {
                if (length > 0) {
                    activity.setProgress((double) measureableInputStream.getBytesReadCount() / (double) length);
                }
            });
            if (!plugin.useCustomProgressMeasuring()) {
                timer.start();
            }
            try {
                return plugin.doImport(stream, FilenameUtils.getBaseName(file.getName()), Collections.singletonMap(ImportPlugin.FILE_KEY, file), activity);
            } finally {
                timer.stop();
            }
        }
    }

    private void insertFile(File file, PersistenceContainer container) throws PersistenceException, AuthenticationFailureException {
        PersistenceStructure structure = objectInserter.insertFileBefore(container, file);
        consumer.addOutputObjectReference(structure);
    }
}
