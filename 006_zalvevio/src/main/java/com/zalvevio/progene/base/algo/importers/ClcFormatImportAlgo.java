/*
 * Imports objects stored in the program's own packed ".clc" format. It takes no input objects and
 * posts its results on a single output channel. calculate walks the chosen files, unpacking
 * zip-type archives into a temporary folder and importing each ".clc" file inside, and gives each
 * chosen file an equal share of the progress. doImport, when objects are not to be copied, first
 * tries tryImportDirectlyToDestination, which inserts the file straight into a file-system or
 * memory destination container. Otherwise, or when that attempt fails, it reads the object from
 * the packed file, adds an origin history entry and collects the object, and all collected objects
 * are posted together at the end.
 */
package com.zalvevio.progene.base.algo.importers;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessor;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessorException;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessorSource;
import com.zalvevio.api.clc.base.algo.destination.DestinationAwareAlgo;
import com.zalvevio.api.clc.base.algo.destination.PersistenceDestination;
import com.zalvevio.api.clc.base.algorithm.parameter.ClcFormatImportParameters;
import com.zalvevio.api.clc.base.algorithm.parameter.ImportParameters;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.file.PackedFileUtil;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.clc.persistence.memory.MemoryPersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

/**
 * The resource annotation fixes both the minimum and the maximum thread count at one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ClcFormatImportAlgo extends Algo implements NoInputAlgo, ImportAlgo, CloudDownloadAwareAlgo, DestinationAwareAlgo {

    static public final String ID = "clc_import";
    static public final double VERSION = 1.0;
    public static final Class<ClcObject> OUTPUT_CHANNEL_TYPE = ClcObject.class;

    public static final String OUTPUT_CHANNEL_CLASS_KEY = "imported-objects";
    public static long algoVersionUID = 132935560271541L;
    public static final ChannelDescription<ClcObject> OUTPUT = new ChannelDescription<ClcObject>("Imported CLC objects", "Imported CLC objects", OUTPUT_CHANNEL_TYPE, OUTPUT_CHANNEL_CLASS_KEY);
    /**
     * Supplies the path function used when writing the origin history entry; setCloudDownloads
     * fills it.
     */
    private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();
    /**
     * Holds NULL_ACCESSOR until setDestinationAccessorSource replaces it.
     */
    private DestinationAccessorSource destinationAccessorSource = DestinationAccessorSource.NULL_ACCESSOR;

    public ClcFormatImportAlgo(ApplicationContext context) {
        super(context);
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "CLC Object importer";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected ClcFormatImportParameters getInterpreter(AlgoParameters parameters) {
        return ImportParameters.createClcFormatParameters(parameters);
    }

    @Override
    public boolean canImportAllTypes() {
        return true;
    }

    @Override
    public Collection<? extends Class<? extends ClcObject>> getImportTypes() {
        // This importer declares through canImportAllTypes that it takes every type, and this
        // method throws IllegalStateException whenever it is called.
        throw new IllegalStateException();
    }

    @Override
    public String getFilesKey() {
        return ClcFormatImportParameters.getClcFormatFilesKey();
    }

    @Override
    public void setCloudDownloads(CloudDownloads cloudDownloads) {
        cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
    }

    @Override
    public void setDestinationAccessorSource(DestinationAccessorSource destinationAccessorSource) {
        this.destinationAccessorSource = destinationAccessorSource;
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Any input object at all is reported as a problem, since the files come only from the
        // parameters.
        if (getInputObjectsIteratorProvider().size() != 0) {
            problems.put("No input allowed");
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final Activity activity = getActivity();
        ClcFormatImportParameters p = getInterpreter(getParameters());
        List<File> allFiles = p.importObjectRefs.getFiles();
        final List<ClcObject> importedObjectsToPost = new ArrayList<ClcObject>();
        Target<ClcObject> toPostTarget = new ListTarget<ClcObject>(importedObjectsToPost);
        for (final File file : allFiles) {
            // For example, with 4 chosen files each file's child activity gets weight 0.25. With
            // no files the loop never runs and an empty list is posted.
            Activity childActivity = activity.getChildActivity(1.0 / (double) allFiles.size());
            if (FilenameUtils.isExtension(file.getName(), FileUtil.SUPPORTED_ZIP_EXTENSIONS)) {
                File tmpFolder = null;
                try {
                    tmpFolder = FileUtil.getTempDir(null, "import");
                    FileUtil.openArchiveFile(file, tmpFolder);
                    // Only entries directly in the temporary folder whose extension is "clc" are
                    // imported. All of them share one child activity.
                    File[] files = tmpFolder.listFiles((f, name) -> FilenameUtils.isExtension(name, "clc"));

                    for (File archivedFiled : files) {
                        doImport(archivedFiled, handler, childActivity, p, toPostTarget);
                    }
                } catch (IOException e) {
                    throw new AlgoException("File could not be imported (" + file.getName() + ")", e);
                } finally {
                    // The temporary folder is deleted whether the import succeeded or threw.
                    FileUtil.deleteDirectory(tmpFolder);
                }
            } else {
                doImport(file, handler, childActivity, p, toPostTarget);
            }
        }
        // Objects are posted in one call after the loop, so an AlgoException on any file stops the
        // run before anything is posted. Files already inserted directly into the destination stay
        // inserted.
        post(OUTPUT, handler, importedObjectsToPost);
        activity.setProgress(1.0);
    }

    private void doImport(File file, OutputHandler handler, Activity activity, ClcFormatImportParameters p, Target<ClcObject> objects) throws AlgoException, InterruptedException {
        boolean copyObjects = p.copyObjects.get();

        if (!copyObjects) {
            try {
                // Destination and persistence failures are only posted as a status, and the file
                // then goes through the regular read path. InterruptedException still propagates.
                boolean importedDirectly = tryImportDirectlyToDestination(handler, file, p, activity);
                if (importedDirectly)
                    return;
            } catch (DestinationAccessorException | PersistenceException e) {
                handler.postStatus("Failed to insert " + file + " directly in persistence: " + e.getMessage(), this);
            }

        }

        // try-with-resources closes the packed file after the object has been read from it.
        try (PackedFile pf = PackedFileImpl.getPackedFile(file)) {
            ClcObject originalClcObject = getFromPackedFile(pf, activity);
            ClcObject clcObject;
            if (copyObjects) {
                // When copying, a new object is created from the original, and the original's
                // usage count is raised and then lowered again.
                clcObject = originalClcObject.createObject();
                originalClcObject.increaseUsage();
                originalClcObject.decreaseUsage();
            } else {
                clcObject = originalClcObject;
                // Without copying, the read object itself is posted and is marked dirty.
                clcObject.setDirty(true);
            }
            // The origin history entry is added between startNoUndoBlock and endNoUndoBlock.
            clcObject.startNoUndoBlock();
            ImportUtils.PathFunction pathFunction = cloudDownloadsHolder.getPathFunction();
            ImportUtils.addOriginHistoryEntry(file, clcObject, pathFunction, getApplicationContext());
            clcObject.endNoUndoBlock();
            objects.put(clcObject);
        } catch (ClassNotFoundException | IOException e) {
            throw new AlgoException("Import failed: " + e.getMessage(), e);
        }
    }

    private boolean tryImportDirectlyToDestination(OutputHandler handler, File file, ClcFormatImportParameters p, Activity activity) throws DestinationAccessorException, PersistenceException, InterruptedException {
        DestinationAccessor destinationAccessor = destinationAccessorSource.getDestinationAccessor();
        // Returning false when the output channel has no destination makes doImport fall back to
        // reading and posting the object.
        if (!destinationAccessor.isChannelDestinationAvailable(OUTPUT_CHANNEL_CLASS_KEY))
            return false;
        PersistenceDestination destination = destinationAccessor.getChannelDestination(OUTPUT_CHANNEL_CLASS_KEY);
        PersistenceContainer container = destination.getContainer();

        // A null keepFile value counts as false.
        boolean keepFile = Boolean.TRUE.equals(p.keepFile.get());
        if (container instanceof AbstractFileSystemPersistenceContainer) {
            AbstractFileSystemPersistenceContainer fsContainer = (AbstractFileSystemPersistenceContainer) container;
            // A linked-data insert is tried first, and null means it did not happen. The fallback
            // is a normal insert that receives keepFile itself.
            PersistenceStructure ps = ContainerUtils.attemptInsertLinkedDataClcFileBefore(file, Optional.empty(), fsContainer, activity, null);
            if (ps == null) {
                // file insertion was unsuccessful so we try to handle it as a normal file insert.
                ps = fsContainer.insertFileBefore(file, null, null, keepFile, activity);
            } else if (!keepFile && !file.delete()) {
                ClcLogger.Algo.warn("Failed to delete file: {}", file.getAbsolutePath());
            }
            ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(ps);

            String name = ps.getName();
            String url = objectUrl.asString();
            // The destination is told the inserted structure's name and URL string. Returning true
            // stops doImport from also reading and posting the object.
            destination.onInsertedObject(name, url);

            return true;
        } else if (container instanceof MemoryPersistenceContainer) {
            MemoryPersistenceContainer memContainer = (MemoryPersistenceContainer) container;
            PersistenceStructure ps = memContainer.insertClcFile(file, keepFile);
            ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(ps);
            String name = ps.getName();
            String url = objectUrl.asString();
            destination.onInsertedObject(name, url);
            return true;
        } else {
            // Any other container type is not handled directly.
            return false;
        }
    }

    /**
     * Package-level helper that reads the object stored in a packed file while reporting to the
     * given activity.
     */
    static ClcObject getFromPackedFile(PackedFile pf, Activity activity) throws ClassNotFoundException, IOException, InterruptedException {
        return PackedFileUtil.getObject(pf, true, activity, true);

    }

}
