/*
 * Imports a file, folder or archive chosen by the user into the workbench, either returning the
 * results as a tree of nodes or inserting them into a persistence container before a given
 * position. Each public entry point resets the activity, sizes the input for progress through
 * prepare, and then enters importFile. importFile routes directories to handleFolder,
 * forced-external files to handleExternal, archives to handleArchive and everything else to
 * handleImport. handleArchive extracts the archive to a temp folder and feeds the extracted files
 * back through importFile. Inserted objects record their URLs in idsOfImportedFiles and their id
 * pairs in importedObjects, which finalizeImports later hands to the copy-or-move add-ons. The
 * activity, progressHandler, originalArchive and messages fields are shared state across one run,
 * and temp folders stay on disk until cleanup is called.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.io.MeasureableInputStream;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.clc.persistence.operation.PersistenceCopyOrMoveOperation;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOn;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnException;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnUserException;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.ZipImportPlugin;
import com.zalvevio.persistence.operation.PersistenceCopyOrMoveHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.Timer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class Importer {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Importer");
    /**
     * Rejects entries whose name starts with a dot, as well as files the OS reports as hidden. For
     * example ".DS_Store" gives indexOf 0 and is rejected, "a.txt" gives 1 and "README" gives -1,
     * and both of those are accepted.
     */
    private final static FileFilter HIDDEN_FILTER = f -> f.getName().indexOf('.') != 0 && !f.isHidden();

    private final WorkbenchManager workbenchManager;
    /**
     * Temp folders handed out by getTempDir; they are removed only by cleanup().
     */
    private final List<File> dirsForDeletion;
    private final ImporterCallbackHandler callbackHandler;
    private final AlgoLog log;
    private ImporterProgress progressHandler;
    /**
     * Kept in insertion order, because importAndInsertFile reads the last entry to find the object
     * it just created. getOutputReferences returns this same list instance.
     */
    private final List<String> idsOfImportedFiles;
    /**
     * Filled by insertFile with old/new id pairs and read by finalizeImports through
     * ImporterCopyOrMoveOperation.
     */
    private final Collection<ImportedObject> importedObjects = new ArrayList<>();
    /**
     * The outermost archive of the current run; it is used as the origin in history entries in
     * place of the extracted temp file. prepare resets it to null.
     */
    private File originalArchive;
    private List<String> messages; //Messages should only be returned as the FinalWarnings (i.e. the warnings from the plugin we actually used).
    // That is why we don't store the intermediate warnings
    private Activity activity;

    public Importer(WorkbenchManager manager, ImporterCallbackHandler errorHandler) {
        workbenchManager = manager;
        dirsForDeletion = new ArrayList<File>();
        callbackHandler = errorHandler;
        activity = new ProgressMeasurer();
        activity.setCurrentActivity("Starting");
        log = new AlgoLog();
        // The log's name change is made inside a no-undo block, as the history edits in
        // handleImport are.
        log.startNoUndoBlock();
        log.setName("Import log");
        log.endNoUndoBlock();
        idsOfImportedFiles = new CopyOnWriteArrayList<>();
    }

    public String getCurrentActivity() {
        return activity.getCurrentActivity();
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * The append is handed to Edt.execute instead of being done on the importing thread.
     * setActivity, handleException and finalizeImports all log through here.
     */
    private void postLogMessage(String message) {
        Edt.execute(new Runnable() {
            public void run() {
                log.addEntry(message);
            }
        });
    }

    /**
     * Updates the text callers poll through getCurrentActivity and also writes that text to the
     * import log.
     */
    public void setActivity(String activity) {
        this.activity.setCurrentActivity(activity);
        postLogMessage(activity);
    }

    /**
     * Before prepare has run there is no progressHandler, so the activity fraction is scaled
     * instead: 0.42 gives 42. Afterwards, a handler value of 100 is reported as 99 until the
     * activity is stopped. Both entry points call doStop only after the import finishes, so 100
     * shows only once a run has ended or been cancelled.
     */
    public int getProgress() {
        if (progressHandler == null) {
            return (int) (100.0 * activity.getProgress());
        }
        return progressHandler.getProgress() == 100 && !activity.shouldStop() ? 99 : progressHandler.getProgress();
    }

    /**
     * Used for user cancellation and also by the entry points to mark normal completion, which
     * lets getProgress report 100.
     */
    public void doStop() {
        activity.stopProcess();
    }

    public boolean shouldStop() {
        return activity.shouldStop();
    }

    public void setSuspended(boolean isSuspended) {
        activity.setSuspended(isSuspended);
    }

    /**
     * Imports without a destination and returns the resulting tree. It returns null when the file
     * was skipped as NGS data, cancelled, or failed without the fallback FileObject.
     */
    public ImporterClcObjectTreeNode importFileAndReturnObjects(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails) {
        activity = new ProgressMeasurer(); // this is in between runs, we need to reset
        prepare(file);
        ImporterClcObjectTreeNode importFile = importFileFromExternalFolder(file, forcedPlugin, isExternalForced,
                createFileIfImportFails, true, null, null);
        setActivity("Done importing " + file.getName());
        doStop();
        return importFile;
    }

    /**
     * Imports into the container derived from insertionPoint and returns the id of the object
     * created last. The number of ids before the run is saved, so ids from earlier runs of this
     * Importer are not mistaken for new ones.
     */
    public String importAndInsertFile(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, PersistenceStructure insertionPoint) {
        activity = new ProgressMeasurer(); // this is in between runs, we need to reset
        prepare(file);
        int noOfIds = idsOfImportedFiles.size();
        // insertionPoint is the position the new objects are inserted before; its container
        // receives them.
        PersistenceContainer insertionContainer = PersistenceUtil.asContainer(insertionPoint);
        importFileFromExternalFolder(file, forcedPlugin, isExternalForced, createFileIfImportFails, true, insertionPoint, insertionContainer);
        setActivity("Done importing " + file.getName());
        doStop();
        String objectId = null;
        // Example: with 3 ids before the run and 5 after, the id at index 4 is used. With no new
        // id, for instance a skipped or failed file, null is returned.
        if (idsOfImportedFiles.size() > noOfIds) {
            String importedId = idsOfImportedFiles.get(idsOfImportedFiles.size() - 1);
            Optional<ClcObjectUrl> optionalUrl = isClcObjectUrl(importedId);
            if (optionalUrl.isPresent()) {
                ClcObjectUrl oUrl = optionalUrl.get();
                // An object URL's resource is taken as a persistence entry, and the first path
                // element is returned as the id. A URL with an empty path gives null.
                List<String> pathElements = ((ClcPersistenceEntry)oUrl.getResource()).getObjectPath();
                if (pathElements.size() > 0) {
                    objectId = pathElements.get(0);
                }
            } else {
                objectId = importedId;
            }
        }
        return objectId;
    }

    /**
     * Automatic plugin detection with no external linking and no raw-file fallback.
     */
    public String importAndInsertFile(File file, PersistenceStructure insertionPoint) {
        return importAndInsertFile(file, null, false, false, insertionPoint);
    }

    /**
     * Runs once after the imports and shows every add-on the collected old/new id pairs. The try
     * surrounds the whole loop, so the first add-on failure skips the add-ons after it. A user
     * exception is reported with its headline and details, and any other add-on exception is
     * reported with a generic headline.
     */
    public void finalizeImports() {
        PersistenceCopyOrMoveOperation operation = new ImporterCopyOrMoveOperation(importedObjects);
        Collection<PersistenceOperationAddOn> addOns = PersistenceCopyOrMoveHandler.getAddOns();
        try {
            for (PersistenceOperationAddOn addOn : addOns) {
                addOn.onCopyOrMove(operation);
            }
        } catch (PersistenceOperationAddOnUserException e) {
            callbackHandler.handleUserException(e, null, e.getHeadline(), e.getDetails());
            postLogMessage(e.getDetails());
        } catch (PersistenceOperationAddOnException e) {
            callbackHandler.handleException(e, null, "Failed to post-process import operation");
            postLogMessage(e.getMessage());
        }
    }

    /**
     * Yields a value only for strings that parse as object URLs. Unparsable strings and other URL
     * kinds yield empty, which makes importAndInsertFile return the raw id.
     */
    private Optional<ClcObjectUrl> isClcObjectUrl(String id) {
        try {
            ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(id);
            if (clcUrl instanceof ClcObjectUrl) {
                return Optional.of((ClcObjectUrl) clcUrl);
            }
            return Optional.empty();
        } catch (InvalidClcUrlException e) {
            return Optional.empty();
        }
    }

    /**
     * Must run before importFile, because importFile and its helpers call progressHandler
     * directly. The progress total is the recursive size of the file or folder, as computed by
     * getSize.
     */
    public void prepare(File file) {
        originalArchive = null;
        progressHandler = new ImporterProgress(getSize(file));
    }

    /**
     * Appends; the most recent entry is the one importAndInsertFile returns.
     */
    protected final void setObjectIdOfLastImport(String id) {
        idsOfImportedFiles.add(id);
    }

    /**
     * Input from the user's file system: its files are never deleted after import.
     */
    private ImporterClcObjectTreeNode importFileFromExternalFolder(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer) {
        return importFile(file, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer, false);
    }

    /**
     * Input extracted from an archive: handleListOfFiles deletes each file after importing it.
     */
    private ImporterClcObjectTreeNode importFileFromTmpFolder(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer) {
        return importFile(file, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer, true);
    }

    /**
     * Checks run in a fixed order: NGS filter, cancellation, directory, forced external, forced
     * zip plugin, archive suffix, forced plugin, then detected plugins. OutOfMemoryError and
     * IOException are reported through handleException, and importFile then returns null so that a
     * folder or archive import goes on with the next file.
     */
    private ImporterClcObjectTreeNode importFile(final File file, final ImportPlugin forcedPlugin, final boolean isExternalForced, final boolean createFileIfImportFails, boolean autoCleanup, final PersistenceStructure importDestination, final PersistenceContainer importContainer, final boolean importingFromTempFolder) {
        try {
            // Runs before anything else, so the callback can veto large sequencing data. A skipped
            // file still advances progress by its size.
            if (isNgsDataFile(file)) {
                if (!callbackHandler.importThisNgsFile(file)) {
                    postLogMessage("Skips " + file.getName() + " because it is a NGS file");
                    progressHandler.newFile(getSize(file));
                    return null;
                } else {
                    postLogMessage("Importing " + file.getName() + " even though it is expected to be NGS");
                }
            }
            String name = file.getName();
            // The split is at the last dot. "reads.fa.gz" gives prefix "reads.fa" and suffix "gz",
            // and "README" gives the whole name as prefix and an empty suffix.
            int split = name.lastIndexOf(".");
            String prefix = "";
            String suffix = "";
            if (split != -1) {
                prefix = name.substring(0, split);
                suffix = name.substring(split + 1);
            } else {
                prefix = name;
            }
            setActivity("Analyzing " + (file.isDirectory() ? "folder" : "file") + ": " + file.getName());
            if (shouldStop()) {
                setActivity("Cancelling...");
                return null;
            }

            // Look at object type
            if (file.isDirectory()) {
                return handleFolder(file, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer, importingFromTempFolder);
            }
            if (isExternalForced) {
                return handleExternal(file, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer);
            }
            // unzip archives to temp dir, and import each individually.
            if (forcedPlugin instanceof ZipImportPlugin) {
                // Passes no plugin on, so the extracted files go through automatic detection
                // instead of the zip plugin.
                return handleArchive(file, null, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer);
            }
            // The match is case-sensitive: "data.ZIP" falls through to plugin detection.
            if (suffix.equals("zip") || suffix.equals("tar") || suffix.equals("gz")) {
                return handleArchive(file, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer);
            }
            if (forcedPlugin != null) {
                List<ImportPlugin> plugins = new LinkedList<ImportPlugin>();
                plugins.add(forcedPlugin);
                return handleImport(forcedPlugin, plugins, prefix, file, isExternalForced, createFileIfImportFails, autoCleanup,
                        importDestination, importContainer, importingFromTempFolder);
            } else {
                // The order of the returned list is the order in which handleImport tries the
                // plugins.
                List<ImportPlugin> suitablePlugins = workbenchManager.getImportPluginManager().findSuitablePlugins(workbenchManager, new File[]{file});
                return handleImport(null, suitablePlugins, prefix, file, isExternalForced, createFileIfImportFails, autoCleanup,
                        importDestination, importContainer, importingFromTempFolder);
            }
        } catch (OutOfMemoryError mem) {
            // Wrapped because handleException takes an Exception; the error becomes an ordinary
            // per-file failure.
            Exception exception = new Exception(mem.getMessage(), mem);
            handleException(exception, file, "Out of memory exception happened when importing " + file.getName());
        } catch (IOException e) {
            // When the exception signals a full disk, the message names the JVM temp folder, where
            // archives are extracted.
            if (DiskSpaceTools.containsOutOfDiskSpaceMessage(e))
                handleException(e, file, "Problem importing " + file.getName() + "\nNo space left in temporary directory: '" + System.getProperty("java.io.tmpdir") + "'");
            else
                handleException(e, file, "Problem importing " + file.getName() + "\n" + e.getMessage());
        }
        return null;
    }

    /**
     * Tries the plugins in list order and returns after the first success. A plugin with class key
     * "clc" that has a container copies the whole file through insertFile. Other plugins parse a
     * stream through doImport, and a null result means try the next plugin. If every plugin fails
     * and createFileIfImportFails is set, the raw file is inserted or returned as a FileObject.
     */
    private ImporterClcObjectTreeNode handleImport(ImportPlugin forcedPlugin, List<ImportPlugin> plugins, final String prefix, final File file,
                                                   final boolean isExternalForced, final boolean createFileIfImportFails, boolean autoCleanup,
                                                   final PersistenceStructure importDestination, final PersistenceContainer importContainer, boolean importingFromTempFolder) {
        // Captured once so the progress listeners can turn an activity fraction into a byte count.
        final long fileLength = file.length();
        boolean success = false;
        setActivity("Importing " + file.getName());
        ImportPlugin lastPluginAttempted = null;

        for (final ImportPlugin suitPlugin : plugins) {
            if (shouldStop()) {
                setActivity("Cancelling...");
                return null;
            }
            try {
                lastPluginAttempted = suitPlugin;
                if (importContainer != null && suitPlugin.getClassKey().equals("clc")) {
                    setActivity("Copying " + file.getName());
                    activity.setProgress(0);
                    // Every timer tick converts the copy fraction to bytes: 0.25 of an 8,000,000
                    // byte file reports 2,000,000.
                    executeOperationUsingEdtMonitoring(new Callable<Void>() {
                        public Void call() throws Exception {
                            insertFile(file, importContainer, importDestination, activity);
                            return null;
                        }
                    }, new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            progressHandler.setFileProgress((long) (activity.getProgress() * fileLength));
                        }
                    });

                    // Marks this file as finished in the overall progress before returning.
                    progressHandler.newFile(fileLength);
                    success = true;
                    workbenchManager.getUsageInformationCollector().importerScheduled(suitPlugin);
                    // Nothing is returned in insert mode; insertFile has already recorded the new
                    // object's URL.
                    return null;
                } else {
                    ClcObject[] resultObjects = null;
                    // Gives the plugin the source file under the key "file", next to the stream.
                    final Map<String, Object> properties = CreateMap.of("file", file);
                    // The counting stream sits under the buffer, so it counts bytes the buffer has
                    // pulled in. Progress can therefore run ahead of what the plugin has parsed by
                    // up to one buffer.
                    try (MeasureableInputStream measureableInputStream = new MeasureableInputStream(new FileInputStream(file))) {
                        final BufferedInputStream stream = new BufferedInputStream(measureableInputStream);
                        try {
                            // Decides the progress source for the timer: bytes read, or the
                            // plugin's own activity fraction scaled by the file length.
                            final boolean useDefaultProgressMeasuring = !suitPlugin.useCustomProgressMeasuring();
                            activity.setProgress(0);
                            resultObjects = executeOperationUsingEdtMonitoring(new Callable<ClcObject[]>() {
                                public ClcObject[] call() throws Exception {
                                    return doImport(suitPlugin, prefix, stream, properties, activity);
                                }
                            }, new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent evt) {
                                    if (useDefaultProgressMeasuring) {
                                        progressHandler.setFileProgress(measureableInputStream.getBytesReadCount());
                                    } else {
                                        progressHandler.setFileProgress((long) (activity.getProgress() * fileLength));
                                    }
                                }
                            });
                        } finally {
                            stream.close();
                        }
                    } catch (IOException e) { /* should log*/ }

                    // A cancel during parsing discards whatever the plugin returned.
                    if (shouldStop()) {
                        setActivity("Cancelling...");
                        return null;
                    }
                    if (resultObjects == null) { // failed importing the file.
                        continue;
                    }
                    // Each object gets an origin history entry inside a no-undo block. The
                    // "Imported by" parameter is added to the last history entry, which is the
                    // origin entry just appended.
                    for (int i = 0; i < resultObjects.length; i++) {
                        ClcObject clcObject = resultObjects[i];
                        clcObject.startNoUndoBlock();
                        ImportUtils.addOriginHistoryEntry(originalArchive != null ? originalArchive : file,
                                clcObject, workbenchManager);
                        List<HistoryEntry> entries = clcObject.getHistory().getEntries();
                        HistoryEntry last = entries.get(entries.size() - 1);
                        last.addParameterEntry("Imported by", suitPlugin.getName() + " " + suitPlugin.getVersion());
                        clcObject.endNoUndoBlock();
                        // Each object gets its own transaction in insertObject, so a failure after
                        // some inserts leaves the earlier ones committed.
                        if (importContainer != null) { // insert each object in the pane
                            insertObject(clcObject, importContainer, importDestination);
                        }
                    }
                    success = true;
                    workbenchManager.getUsageInformationCollector().importerScheduled(suitPlugin);
                    progressHandler.newFile(fileLength);
                    setActivity("Saving data imported from " + file.getName());

                    // Keeps the warnings of the plugin that succeeded as the messages of this run.
                    setFinalWarningsAsProcessMessages(suitPlugin);

                    if (importContainer != null) {
                        return null;
                    }
                    return new ImporterClcObjectTreeNode(Arrays.asList(resultObjects), file.getName());
                }
            } catch (Exception e) {
                // Failures of automatically chosen plugins are silent, and the next plugin is
                // tried. Only a forced plugin's failure is reported to the user.
                if (forcedPlugin != null) { // always create error message when forcing
                    String lineNumberMessage = "";
                    if(e instanceof ParseException) {
                        int lineNumber = ((ParseException) e).getErrorOffset();
                        if (lineNumber > 0) {
                            lineNumberMessage = String.format("Encountered unexpected data at line %d.%n",
                                    lineNumber);
                        }
                    }
                    String message = String.format("Could not import file %s.%n%sNote that you have chosen to force import as %s.%nConsider using automatic import instead.", file.getName(), lineNumberMessage, forcedPlugin.getImportFormat().getDescription());
                    handleException(e, file, message);
                    postLogMessage("Import failed. Note that you have chosen to force import as " + forcedPlugin.getImportFormat().getDescription() + ". Consider using automatic import instead");
                }
            }
        }
        // Reached only when no plugin returned. The warnings come from the last plugin tried; with
        // an empty list the plugin is null and messages stay unchanged.
        setFinalWarningsAsProcessMessages(lastPluginAttempted);

        // Every success path returns from inside the loop, so reaching this point means no plugin
        // produced a result.
        if (!success && createFileIfImportFails) {
            if (importDestination != null) { // copying the unknown file format into the pane
                try {
                    setActivity("Copying " + file.getName());
                    activity.setProgress(0);
                    executeOperationUsingEdtMonitoring(new Callable<Void>() {
                        public Void call() throws Exception {
                            insertFile(file, importContainer, importDestination, activity);
                            return null;
                        }
                    }, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            progressHandler.setFileProgress((long) (activity.getProgress() * fileLength));
                        }
                    });
                    progressHandler.newFile(fileLength);
                } catch (Exception e) {
                    handleException(e, file, "Could not import file " + file.getName());
                }
                return null;
            } else { // returns the unknown file format for display in the list (application navigation / collector exe)
                progressHandler.newFile(fileLength);
                // Without a destination, the unreadable file is wrapped as a FileObject so the
                // caller can still list it.
                return new ImporterClcObjectTreeNode(new FileObject(file), file.getName());
            }
        }
        return null;
    }

    /**
     * A plugin that is not WarningAble, or a null plugin, leaves the previous messages in place.
     */
    private void setFinalWarningsAsProcessMessages(ImportPlugin plugin) {
        if (plugin instanceof WarningAble) {
            messages = ((WarningAble) plugin).getWarnings();
        }
    }

    /**
     * Runs the operation on the calling thread while a Swing Timer calls the listener every 250 ms
     * on the event dispatch thread. The finally block stops the timer even when the operation
     * throws.
     */
    private static <T> T executeOperationUsingEdtMonitoring(Callable<T> operation, ActionListener actionListener) throws Exception {
        Timer timer = new Timer(250, actionListener);
        timer.start();
        try {
            T result = operation.call();
            return result;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }


    private ImporterClcObjectTreeNode handleListOfFilesFromTmpFolder(File[] files, String name, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer) throws PersistenceException {
        return handleListOfFiles(files, name, forcedPlugin, isExternalForced, createFileIfImportFails, autoCleanup, importDestination, importContainer, true);
    }

    /**
     * With a destination, the method opens a transaction and creates a container named after the
     * folder. Both the destination and the container are then switched to this new container, so
     * the children land inside it. The container id is recorded after the commit, making it the
     * last id, so importAndInsertFile returns the folder's id. Without a destination, non-null
     * child nodes are gathered under a new tree node.
     */
    private ImporterClcObjectTreeNode handleListOfFiles(File[] files, String name, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer, boolean importingFromTempFolder) throws PersistenceException {
        ImporterClcObjectTreeNode folder = new ImporterClcObjectTreeNode(name);
        PersistenceTransaction beginTransaction = null;
        if (importDestination != null) {
            beginTransaction = importContainer.getPersistenceModel().beginTransaction();
            importContainer = importContainer.createContainerBefore(name, beginTransaction, importDestination);
            importDestination = importContainer;
        }

        // Sort by name, so the files are imported in alphabetical order.
        List<File> filesSortedByName = Arrays.asList(files).stream().sorted(Comparator.comparing(f -> f.getName())).toList();
        // The sort uses plain String order, which is case-sensitive: "B.txt" comes before "a.txt".
        for (File f : filesSortedByName) {
            // Cancelling stops the loop, but the new container is still committed with the
            // children imported so far.
            if (shouldStop()) {
                break;
            }
            ImporterClcObjectTreeNode node = importFile(f, forcedPlugin, isExternalForced, createFileIfImportFails,
                    autoCleanup, importDestination, importContainer, importingFromTempFolder);
            if (importingFromTempFolder) {
                // removes the file from the /tmp folder; would otherwise not be cleaned up until application exits
                boolean deleted = f.delete();
                LOGGER.debug("Deleting temp file = " + f.getAbsolutePath() + " " + (deleted ? "(Success)" : "(Failed)"));
            }
            try {
                // In insert mode the children return null, so the tree node stays empty; skipped
                // and failed files are left out in both modes.
                if (node != null) {
                    folder.addChild(node);
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }
        if (importDestination != null) {
            beginTransaction.commit();
            setObjectIdOfLastImport(ClcUrlFactory.getObjectUrl(importContainer).asString());
        }
        return folder;
    }

    /**
     * Extracts to a temp folder and imports the contents, deleting the extraction afterwards when
     * autoCleanup is set. All shown entry points pass true.
     */
    private ImporterClcObjectTreeNode handleArchive(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer) throws IOException {
        setActivity("Unzipping " + file.getName());
        File fileFromArchive = getFileFromArchive(file);
        // Replaces the archive's size with the extracted size in the progress total. A 10 MB zip
        // that expands to 40 MB adds 30 MB, and an extraction smaller than the archive adds a
        // negative amount.
        progressHandler.addLength(getSize(fileFromArchive) - getSize(file));
        try {
            // strip away any files created by the Macintosh OSX zip tool
            File[] listFiles = fileFromArchive.listFiles(f -> HIDDEN_FILTER.accept(f) && !f.getName().equals("__MACOSX"));
            // listFiles returns null when the path is not a readable directory, for example when
            // an interrupted extraction has already deleted it.
            if (listFiles == null) {
                return null;
            }
            setOriginalArchive(file);
            // A single entry, file or folder, is imported as itself. Several entries are grouped
            // under the archive's base name, where "data.tar.gz" gives "data.tar".
            if (listFiles.length == 1) {
                return importFileFromTmpFolder(listFiles[0], forcedPlugin, isExternalForced, createFileIfImportFails,
                        autoCleanup, importDestination, importContainer);
            } else {
                String name = FilenameUtils.getBaseName(file.getName());
                return handleListOfFilesFromTmpFolder(listFiles, name, forcedPlugin, isExternalForced, createFileIfImportFails,
                        autoCleanup, importDestination, importContainer);
            }
        } catch (Exception e) {
            handleException(e, file, "Could not import zip archive " + file.getName());
            return null;
        } finally {
            if (autoCleanup) {
                FileUtil.deleteDirectory(fileFromArchive);
            }
        }
    }

    /**
     * For zipped files, the origin should be the zip. But since nested zips are not expanded before the import, we keep
     * the original archive as an origin
     */
    private void setOriginalArchive(File file) {
        // Nested archives call this again, and the check keeps the first, outermost archive as the
        // origin.
        if (originalArchive == null) {
            originalArchive = file;
        }
    }

    /**
     * Links the file as a FileObject instead of parsing it. In insert mode it uses its own
     * transaction, and a persistence failure is only logged, with the transaction still committed.
     * Without a destination it returns the FileObject node.
     */
    private ImporterClcObjectTreeNode handleExternal(File file, ImportPlugin forcedPlugin, boolean isExternalForced, boolean createFileIfImportFails, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer) {
        if (importDestination != null) {
            PersistenceTransaction transaction = importContainer.getPersistenceModel().beginTransaction();
            try {
                PersistenceStructure insertBefore = importContainer.insertBefore(new FileObject(file), transaction, importDestination);
                setObjectIdOfLastImport(ClcUrlFactory.getObjectUrl(insertBefore).asString());
                progressHandler.newFile(file.length());
            } catch (PersistenceException e) {
                LOGGER.warn("Import of external file '{}' failed: {}", file, e.getMessage());
            }
            transaction.commit();
            return null;
        } else {
            return new ImporterClcObjectTreeNode(new FileObject(file), file.getName());
        }
    }

    /**
     * Hidden entries are dropped before recursing. If the recursion throws a PersistenceException,
     * the error is reported. An empty node is then returned without a destination, and null with
     * one.
     */
    private ImporterClcObjectTreeNode handleFolder(File file, ImportPlugin plugin, boolean isExternalForced, boolean createFile, boolean autoCleanup, PersistenceStructure importDestination, PersistenceContainer importContainer, boolean importingFromTempFolder) {
        File[] contents = file.listFiles(HIDDEN_FILTER);
        ImporterClcObjectTreeNode folder = new ImporterClcObjectTreeNode(file.getName());
        try {
            return handleListOfFiles(contents, file.getName(), plugin, isExternalForced, createFile, autoCleanup, importDestination, importContainer, importingFromTempFolder);
        } catch (PersistenceException e) {
            handleException(e, file, "Could not import folder " + file.getName());
            return importDestination == null ? folder : null;
        }
    }

    /**
     * The callback decides whether the whole import stops. The log line states the resulting
     * state, "Stopping" or "Continuing".
     */
    private void handleException(Exception exception, File file, String message) {
        LOGGER.debug(message + ", file=" + file.getAbsolutePath(), exception);
        boolean stop = callbackHandler.handleException(exception, file, message);
        if (stop) {
            activity.stopProcess();
        }
        postLogMessage("An error occured during import of the file \"" + file.getName() + "\". Got Exception: \"" + exception.getClass().getSimpleName() + "\"" + (exception.getMessage() != null ? " with message: \"\n" + exception.getMessage() + "\"" : "") + " during import. " + (shouldStop() ? "Stopping" : "Continuing") + ".");
    }

    /**
     * Inserts the file before position as a unit: it rolls back and rethrows on interruption or
     * persistence failure, and commits only after success. When the result is a parsed object and
     * not a FileObject, the method adds an origin history entry, saves it, and records its old/new
     * id pairs for finalizeImports.
     */
    private PersistenceStructure insertFile(File file, PersistenceContainer container, PersistenceStructure position, Activity activity) throws PersistenceException, InterruptedException {
        PersistenceTransaction transaction = container.getPersistenceModel().beginTransaction();
        PersistenceStructure result;
        try {
            result = container.insertFileBefore(file, transaction, position, activity);

            if (!(result instanceof FileObject)) {
                ClcObject resultObject = result.getObject();
                ImportUtils.addOriginHistoryEntry(originalArchive != null ? originalArchive : file, resultObject, workbenchManager);
                container.update(resultObject, null);

                String objectImplementationClass = resultObject.getClass().getName();
                // Asks the transaction which ids changed for objects of this implementation class.
                // The cast requires the model to return a PersistenceTransactionImpl.
                List<Pair<String, String>> changedIds = ((PersistenceTransactionImpl) transaction).getChangedIds(objectImplementationClass);
                if (changedIds.size() > 0) {
                    for (Pair<String, String> pair : changedIds) {
                        importedObjects.add(new ImportedObject(objectImplementationClass, pair.left(), pair.right()));
                    }
                } else {
                    // No recorded change means the id was kept, so "X" is stored as X -> X.
                    String oldAndNewId = resultObject.getId();
                    importedObjects.add(new ImportedObject(objectImplementationClass, oldAndNewId, oldAndNewId));
                }
            }
            setObjectIdOfLastImport(ClcUrlFactory.getObjectUrl(result).asString());
        } catch (InterruptedException e) {
            transaction.rollback();
            throw e;
        } catch (PersistenceException e) {
            transaction.rollback();
            throw e;
        }
        transaction.commit();
        return result;
    }

    /**
     * One transaction per object; on failure, only this object's insert is rolled back.
     */
    protected void insertObject(ClcObject object, PersistenceContainer container, PersistenceStructure position) throws PersistenceException, InterruptedException {
        PersistenceTransaction transaction = container.getPersistenceModel().beginTransaction();
        try {
            PersistenceStructure result = container.insertBefore(object, transaction, position);
            setObjectIdOfLastImport(ClcUrlFactory.getObjectUrl(result).asString());
        } catch (PersistenceException e) {
            transaction.rollback();
            throw e;
        }
        transaction.commit();
    }

    /**
     * Chooses the extractor by extension: none means sniffing the content, and zip, tar and gz
     * each have their own branch. Any other extension, which can arrive when the zip plugin is
     * forced, leaves the folder empty. After an interruption the folder is deleted but still
     * returned, and handleArchive then finds nothing to list.
     */
    private File getFileFromArchive(File archive) throws IOException {
        String suffix = FilenameUtils.getExtension(archive.getName());
        File extractToDir = null;
        try {
            // Comes from getTempDir, so the parent folder is registered for deletion in cleanup().
            File tmpFolder = getTempDir();

            extractToDir = FileUtil.getTempFile(tmpFolder, FilenameUtils.getBaseName(archive.getName()), "");
            extractToDir.deleteOnExit();
            extractToDir.mkdir();

            if (suffix.length() == 0) {
                getFileFromArchiveGuessType(archive, extractToDir);
            } else if (suffix.equals("zip")) {
                FileUtil.unzip(archive, extractToDir, true, activity);
            } else if (suffix.equals("tar")) {
                FileUtil.untar(archive, extractToDir);
            } else if (suffix.equals("gz")) {
                FileUtil.openGzipFile(archive, extractToDir);
            }
        } catch (IOException e) {
            cleanupTempDir(extractToDir);
            throw e;
        } catch (InterruptedException e) {
            cleanupTempDir(extractToDir);
        }
        return extractToDir;
    }

    private void cleanupTempDir(File extractToDir) {
        if (extractToDir != null) {
            FileUtil.deleteDirectory(extractToDir);
        }
    }

    /**
     * Tries zip first: a zip with entries is extracted, and an empty zip extracts nothing. A
     * ZipException from opening means not a zip, so gzip is tried, then tar. A tar failure caused
     * by an IllegalArgumentException becomes "Not a compressed archive".
     */
    private static void getFileFromArchiveGuessType(File archive, File extractToDir) throws IOException {
        try (ZipFile zf = new ZipFile(archive, ZipFile.OPEN_READ)) {
            if (zf.size() > 0) {
                try {
                    FileUtil.unzip(archive, extractToDir, true, NullActivity.INSTANCE);
                } catch (InterruptedException ignored) {
                }
            }
        } catch (ZipException e) {
            try {
                FileUtil.openGzipFile(archive, extractToDir);
            } catch (ZipException e2) {
                try {
                    FileUtil.untar(archive, extractToDir);
                } catch (IOException e3) {
                    if ((e3.getCause() instanceof IllegalArgumentException)) {
                        throw new IOException("Not a compressed archive");
                    } else {
                        throw e3;
                    }
                }
            }
        }
    }

    /**
     * Every folder handed out is remembered so that cleanup() can delete it.
     */
    private File getTempDir() throws IOException {
        File dir = FileUtil.getTempDir();
        dir.deleteOnExit();
        dirsForDeletion.add(dir);
        return dir;
    }

    /**
     * Deletion errors are ignored. The list is not cleared, so a second call tries the same
     * folders again.
     */
    public void cleanup() {
        for (File file : dirsForDeletion) {
            try {
                FileUtil.deleteDirectory(file);
            } catch (Exception e) {
            }
        }
    }

    /**
     * After parsing, the plugin's warnings are added to the import log and passed to the callback
     * through Edt.execute. A null warnings list is skipped.
     */
    private ClcObject[] doImport(final ImportPlugin plugin, String prefix, BufferedInputStream stream, final Map<String, Object> properties, Activity measure) throws IOException, ParseException, PersistenceException, InterruptedException {
        ClcObject[] resultObjects = plugin.doImport(stream, prefix, properties, measure);
        if (plugin instanceof WarningAble) {
            final List<String> warnings = ((WarningAble) plugin).getWarnings();
            if (warnings != null) {
                Edt.execute(new Runnable() {
                    public void run() {
                        for (String warning : warnings) {
                            log.addEntry(warning);
                        }
                        callbackHandler.handleWarnings(warnings, plugin);
                    }
                });
            }
        }
        return resultObjects;
    }

    /**
     * Fixed sequencing extensions match at any size; ".fa", ".fasta", ".fsa", ".txt" and ".aln"
     * are checked only when the file exceeds 100000 KiB. A 150 MB ".fasta" is sniffed, a 50 MB
     * ".txt" is not NGS, and a 1 KB ".bam" is. The name is lowercased, so ".FASTQ" matches too.
     */
    private boolean isNgsDataFile(File file) {
        if (file.isDirectory()) {
            return false;
        }

        // fasta and text files are only checked further when larger than about 100MB
        String name = file.getName().toLowerCase();
        long length = file.length();
        // Integer division to KiB: 102,400,000 bytes gives 100000, which is not above the limit.
        length /= 1024;
        if (length > 100000) {
            if (name.endsWith(".fa") || name.endsWith(".fasta") || name.endsWith(".fsa")) {
                return isNgsFastaFile(file);
            }
            if (name.endsWith(".txt") || name.endsWith(".aln")) { // "ngs sequencer file"
                return true;
            }
        }

        if (name.endsWith(".qual")) {
            return true;
        }
        if (name.endsWith(".fna")) {
            return true;
        }
        if (name.endsWith(".csfasta")) {
            return true;
        }
        if (name.endsWith(".fastq")) {
            return true;
        }
        if (name.endsWith(".sff")) {
            return true;
        }
        if (name.endsWith(".sam")) {
            return true;
        }
        if (name.endsWith(".bam")) {
            return true;
        }
        if (name.endsWith(".bed")) {
            return true;
        }
        return false;
    }

    /**
     * Reads at most the first 50 lines and counts those starting with ">". The result is true only
     * if all 50 lines exist and more than 20 are headers. A 30-line file is false whatever it
     * holds, and a missing file is false.
     */
    private boolean isNgsFastaFile(File file) {
        boolean hasManyFastaHeaders = false;
        try (Scanner scanner = new Scanner(file)) {

            int lineCount = 0;
            int headerCount = 0;
            while (scanner.hasNextLine() && lineCount < 50) {
                final String line = scanner.nextLine();
                if (line.startsWith(">")) {
                    headerCount++;
                }
                lineCount++;
            }

            // sniff the first 50 lines; more than 20 fasta headers among them counts as NGS data
            if (lineCount >= 50) {
                if (headerCount > 20) {
                    hasManyFastaHeaders = true;
                }
            }
        } catch (FileNotFoundException e) {/* importer will recover from this */}
        return hasManyFastaHeaders;
    }


    /**
     * Sums file lengths recursively, skipping dot-named entries inside folders. The file or folder
     * passed in is counted even if its own name starts with a dot.
     */
    private long getSize(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            long sum = 0;
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (!f.getName().startsWith(".")) { // do not count hidden files
                    sum += getSize(f);
                }
            }
            return sum;
        }
        long length = file.length();
        return length;
    }

    /**
     * Returns the live list holding the ids from every run of this Importer, in insertion order.
     */
    public List<String> getOutputReferences(ApplicationContext appContext) {
        return idsOfImportedFiles;
    }

    public AlgoLog getLogs(ApplicationContext appContext) {
        return log;
    }

    /**
     * Gives an empty list when no WarningAble plugin has set messages.
     */
    public List<String> getMessages(ApplicationContext appContext) {
        if (messages != null) {
            return messages;
        }
        return new ArrayList<String>(0);
    }

    /**
     * One id mapping for an object of the given implementation class; old and new ids are equal
     * when insertion kept the id.
     */
    private static class ImportedObject {
        private final String objectImplementationClass;
        private final String oldId;
        private final String newId;

        public ImportedObject(String objectImplementationClass, String oldId, String newId) {
            this.objectImplementationClass = objectImplementationClass;
            this.oldId = oldId;
            this.newId = newId;
        }

        public String getObjectImplementationClass() {
            return objectImplementationClass;
        }

        public String getOldId() {
            return oldId;
        }

        public String getNewId() {
            return newId;
        }

        @Override
        public String toString() {
            return objectImplementationClass + ": " + oldId + " -> " + newId;
        }
    }

    /**
     * Gives the add-ons a read-only view of the import's id changes. The old-to-new map and the
     * new-id set are built on first use and cached, so entries added to the backing collection
     * after that are not seen.
     */
    private class ImporterCopyOrMoveOperation implements PersistenceCopyOrMoveOperation {
        private final Collection<ImportedObject> changedIdPairs;
        private MapOfLists<String, String> oldToNewIds;
        private Set<String> allNewIds;

        public ImporterCopyOrMoveOperation(Collection<ImportedObject> changedIdPairs) {
            this.changedIdPairs = changedIdPairs;
        }

        /**
         * Not cached; scans all pairs on each call.
         */
        public Collection<String> getOldIdsOfType(String objectImplementationClass) {
            Collection<String> result = new ArrayList<String>();
            for (ImportedObject each : changedIdPairs) {
                if (objectImplementationClass.equals(each.getObjectImplementationClass())) {
                    result.add(each.getOldId());
                }
            }
            return result;
        }

        public Collection<String> getAllOldIds() {
            return getOldToNewIds().asMap().keySet();
        }

        /**
         * The LinkedHashSet removes duplicate new ids and keeps first-seen order.
         */
        public Collection<String> getAllNewIds() {
            if (allNewIds == null) {
                Set<String> result = new LinkedHashSet<String>();
                Collection<List<String>> values = getOldToNewIds().asMap().values();
                for (Collection<String> newIds : values) {
                    result.addAll(newIds);
                }
                allNewIds = result;
            }
            return allNewIds;
        }

        /**
         * Returns the first new id for oldId; getNewIds throws when there is none.
         */
        public String getNewId(String oldId) throws IllegalArgumentException {
            Collection<String> newIds = getNewIds(oldId);
            return newIds.iterator().next();
        }

        public Collection<String> getNewIds(String oldId) throws IllegalArgumentException {
            // Throws when the lookup yields no new ids for oldId.
            Collection<String> newIds = getOldToNewIds().get(oldId);
            if (newIds.isEmpty()) {
                throw new IllegalArgumentException("No new ids for " + oldId);
            }
            return newIds;
        }

        /**
         * Builds the map once from all pairs. An old id imported twice maps to both new ids.
         */
        private MapOfLists<String, String> getOldToNewIds() {
            if (oldToNewIds == null) {
                MapOfLists<String, String> result = MapOfLists.createEmpty();
                for (ImportedObject each : changedIdPairs) {
                    result.add(each.getOldId(), each.getNewId());
                }
                oldToNewIds = result;
            }
            return oldToNewIds;
        }

        /**
         * The workbench manager serves as the application context for the add-ons.
         */
        public ApplicationContext getApplicationContext() {
            return workbenchManager;
        }

        /**
         * Add-ons get a NullActivity, so their work is not shown in this import's progress.
         */
        public Activity getActivity() {
            return NullActivity.INSTANCE;
        }

        public OperationType getOperationType() {
            return OperationType.IMPORT;
        }
    }
}
