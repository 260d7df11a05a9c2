package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataClcObjectUtils;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferencePrefetch;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * 
 * This class contains static methods for use in handling PersistenceContainers
 *
 */
public class ContainerUtils {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence,"ContainerUtils");

    /**
     * 250 leaves five characters below the common 255-character file name limit.
     */
    private static final int MAX_FILENAME_LENGTH = 250;

    public static int getMaxFileNameLength() {
        return MAX_FILENAME_LENGTH;
    }

    /**
     * Exports the given ClcObject to the given directory, using no activity
     * @param object the object to export
     * @param destinationDir the destination directory
     * @throws PersistenceException
     */
    public static File export(ClcObject object, File destinationDir) throws PersistenceException {
        try {
            return export(object,destinationDir, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }


    /**
     * export a single object to the given directory.
     * <p>
     * If the object to export is a archived object refering to a persistence implementation
     * that makes it support native export, the persistence implementation will do the core
     * work of this method to avoid unnecessary reading into memory. In other cases
     * new memory is allocated
     * @param object the object to export
     * @param destinationDir the destination directory
     * @param activity used for reporting progress
     * @return the File created
     */
    public static File export(ClcObject object, File destinationDir, Activity activity) throws PersistenceException, InterruptedException {
        if (!destinationDir.isDirectory())
            throw new PersistenceException("Export destination must be a directory");

        //Fetch first object......
        ClcObject obj = object;
        // Climb to the outermost container, so the whole enclosing object is exported rather than
        // a part of it.
        while(obj.getContainerObject()!=null)
            obj = obj.getContainerObject();

        PersistenceContainer parent = obj.getParent();
        File resultFile = null;

        // Progress split: a parent export takes 90% and the rewrite 10% when a dirty non-folder
        // object must also be written. Without a parent, everything goes to the write.
        double inExportCall = 0.0;
        double inWriteCall = 0.0;
        if (parent!=null) {
            inExportCall = 1.0;
            if (!(obj instanceof FolderObject) && obj.isDirty()) {
                inExportCall = 0.9;
                inWriteCall = 0.1;
            }
        } else {
            //It never had a parent - this is the simplest case
            inWriteCall = 1.0;
        }

        if (parent != null) {
            //The object has a parent, the parent is responsible for exporting.....
            resultFile = parent.export(obj, destinationDir, null, activity.getChildActivity(inExportCall));
        }
        // A dirty object with a parent is first exported by the parent, then overwritten with its
        // in-memory state. A FolderObject without a parent is never written, and null is returned.
        if (!(obj instanceof FolderObject) && (parent==null || obj.isDirty())) {
            try {
                if (resultFile == null) {
                    resultFile = getFile(destinationDir, obj.getName(), true);
                }
                
                //the object has no parent or is dirty, so write it to the file
                writeToPackedFile(false, obj, resultFile, activity.getChildActivity(inWriteCall),false);
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
        activity.setProgress(1.0);
        return resultFile;
    }

    /**
     * Save an object (and it's subtree) to a file.
     * @param allChildren save all children, even if they are not loaded in memory and on disk (used for instance for native save)
     * @param obj The root object to save (including it's children)
     * @param destination the file to write the contents to
     * @param measurer if you want to get updates on process
     * @throws IOException
     */
    public static void writeToPackedFile(boolean allChildren, ClcObject obj, File destination, Activity measurer, boolean discard) throws IOException {
        PackedFileImpl pf = null;
        ClcObjectHolder objectHolder = obj.getObjectHolder();
        try {
            pf = PackedFileImpl.getPackedFile(destination);
            writeToPackedFile(allChildren, obj, pf, measurer, discard);
            // Only recorded when the write succeeded.
            objectHolder.setIsCompressed(pf.isCompressionEnabledInThisFile());

        } finally {
            // The size is taken after close, so the file is complete, and it is recorded even if
            // the write failed. Linked-data objects also count their linked folder.
            if (pf != null) {
                pf.close();
                long fsize = destination.length();
                if(AbstractLinkedDataClcObject.class.isAssignableFrom(objectHolder.getType())) {
                    fsize += LinkedDataClcObjectUtils.getSizeOfLinkedFolder(destination.toPath());
                }
                objectHolder.setFileSize(fsize);
            }
        }
    }

    /**
     * Save an object (and it's subtree) to a packed file.
     * @param allChildren save all children, even if they are not loaded in memory and on disk (used for instance for native save)
     * @param obj The root object to save (including it's children)
     * @param destination the packed file to write the contents to
     * @param measurer if you want to get updates on process
     * @throws IOException
     */
    public static void writeToPackedFile(boolean allChildren, ClcObject obj, PackedFile destination, Activity measurer, boolean discard) throws IOException {

        // Each call uses a fresh service, because writeAndWait shuts it down.
        WritingService writingService = new WritingService();

        try {
            ClcObjectHolder holder = obj.getObjectHolder();
            // Children are saved and queued first, then the holder is written, and the root
            // reference is written last before waiting for all jobs.
            saveRecursive(allChildren, obj, destination, measurer, discard, writingService);
            destination.writeMainObject(holder);
            // Assumes the holder's first lazy child is its RootLazyReference.
            RootLazyReference rootRef =(RootLazyReference) holder.getLazyChildren().get(0);
            writeAndWait(writingService, destination, rootRef, obj, discard);
        } finally {
            // Shuts the pool down without waiting, so it only ends the worker threads when an
            // exception skipped writeAndWait.
            writingService.cleanup();
        }
    }
    
    /**
     * Get a text description of the file properties of the clc file containing an object 
     * @param object
     * @return a text containing info about the ClcObjectHolder e.g. filesize and if it is compressed
     */
    public static String getFileProperties(ClcObject object) {
        ClcObjectHolder objectHolder = object.getObjectHolder();
        long fileSize = objectHolder.getFileSize();
        // A size of zero or less is shown as "unknown".
        StringBuilder properties = new StringBuilder("File size: " + (fileSize > 0 ? StringTools.humanReadableSizeFromBytes(fileSize) : "unknown"));
        properties.append(Platform.getLineSeparator());
        properties.append("Compression enabled: " + (objectHolder.isCompressed() ? "Yes" : "No"));
        return properties.toString();
    }
    
    
    /**
     * Write an object, and wait for all write operations to complete
     * @param writingService
     * @param pf
     * @param ref
     * @param o
     * @param discard
     * @throws IOException
     */
    private static void writeAndWait(WritingService writingService, PackedFile pf, LazyReference<?> ref, Object o, boolean discard) throws IOException {
        writingService.submit(new WriteJob(pf, ref, o, discard));
        try {
            // Shutdown lets queued jobs finish but accepts no new ones. The 100-day wait
            // effectively means waiting until every job is done.
            writingService.executor.shutdown();
            writingService.executor.awaitTermination(100, TimeUnit.DAYS);
            // Reports the failure last stored by any job. On interruption the flag is restored and
            // the method returns without reporting job failures.
            writingService.checkException();

        } catch (InterruptedException e) {
            LOGGER.debug("writeAndWait was interrupted: ",e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Iterates through all an object's childen (according to the type of object),
     * serializing them recursively to a packed file
     * @param allChildren save all children, even if they are not loaded yet and on disk (the file is already here, or will be soon)
     * @param parent the object to start this possibly recursive process from
     * @param pf the packed file to serialize lazy references to
     * @param measurer the progress activity
     * @param discard discard the written references from the cache after saving
     * @param writingService the service performing the writes
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private static void saveRecursive(boolean allChildren, Object parent, PackedFile pf, Activity measurer, boolean discard, WritingService writingService) throws IOException {

        int factor = 1;

        if (parent instanceof LazyReferenceUser   &&
            (parent instanceof LazyReferenceClcObjectContainer || parent instanceof ClcObjectContainer)) {

            // An object with both contained objects and lazy children splits its progress in half.
            // For example, three contained children each get 1/6.
            factor = 2;
        }

        if (parent instanceof LazyReferenceClcObjectContainer) {

            List<ClcObject> eagerContained = ((LazyReferenceClcObjectContainer)parent).getEagerContainedObjects();

            // With an empty list the fraction is infinite, but the loop never runs.
            double fraction = 1.0/(eagerContained.size()*factor);

            for (ClcObject child : eagerContained)
                saveRecursive(allChildren, child,pf,measurer.getChildActivity(fraction), discard, writingService);

        } else if (parent instanceof ClcObjectContainer) {

            List<ClcObject> contained = ((ClcObjectContainer)parent).getContainedObjects();

            double fraction = 1.0/(contained.size()*factor);

            for (ClcObject child : contained)
                saveRecursive(allChildren, child,pf,measurer.getChildActivity(fraction), discard, writingService);
        }

        if (parent instanceof LazyReferenceUser) {
            LazyReferenceUser user = (LazyReferenceUser) parent;
            List<LazyReference<Object>> children = new ArrayList<>();
            for (LazyReference<?> child : user.getLazyChildren() ) {
                @SuppressWarnings({ "rawtypes" })
                LazyReference<Object> c = (LazyReference)child;
                // Only references that exist are considered. Unchanged ones are skipped unless
                // allChildren is set.
                boolean shouldAdd = child.exists() && //If Lazy Reference is created
                                    (allChildren || c.isDirty()); // If all children should be saved or if the reference is dirty
                if (shouldAdd) {
                    children.add(c);
                }
            }

            int n  = children.size();
            double fraction = 1.0/(n*factor);

            // Each child's write is queued before recursing into it, so its write may run on a
            // worker while its own children are still being visited.
            if (n < 5) {
                //For a few children check them out directly instead of using a prefetcher
                for (LazyReference<Object> child : children) {
                    Object object = child.checkOut();
                    writingService.submit(new WriteJob(pf, child, object, discard));
                    saveRecursive(allChildren, object, pf, measurer.getChildActivity(fraction), discard, writingService);
                }
            } else {
                LazyReferencePrefetch.Prefetcher<Object> prefetcher = LazyReferencePrefetch.getPrefetcherSingleThreadedAccess(children);
                for (LazyReference<Object> child : children) {
                    try {

                        Object object = prefetcher.checkOut(child);
                        writingService.submit(new WriteJob(pf, child, object, discard));
                        saveRecursive(allChildren, object,pf,measurer.getChildActivity(fraction), discard, writingService);

                    } catch (InterruptedException e) {
                        // An interrupted checkout skips only that child. The flag is restored and
                        // the remaining children are still processed.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        measurer.setProgress(1.0);
    }

    /**
     * Creates a file to represent the given name.
     * If file extension should be added, ".clc" is always added
     * if filename is too large, it is cleaned
     */
    public static File getFile(File parentDir, String origName, boolean addExtension) {
        String name = getLegalName(origName, addExtension);
        File f = new File(parentDir, name);

        return f;
    }

    /**
     * Gets a legal filename for the given name. The resulting file is of maximum 250 characters.
     * This will leave room for operating systems or extraction tools to append extensions or increments
     * while avoiding reaching the limit of 255 characters on most filesystems.
     */
    public static String getLegalName(String origName, boolean addExtension) {
        // If filename is too large, clean it
        String name = origName;
        // Length for a ".clc"
        if (name.length()+4 > MAX_FILENAME_LENGTH) {
            // Try to use the ending of the name
            int dashPos = name.lastIndexOf('-');
            // The name is always cut to 246 characters, so adding ".clc" yields 250, even when no
            // extension is added. With a suffix of at most three characters from the last dash, as
            // in "-12", 241 characters + "_" + the character before the dash + "-12" = 246.
            // Otherwise 244 + "_" + the last character = 246. dashPos is never 0 here, because the
            // name is longer than 246.
            if (dashPos!=-1 && name.length()-dashPos < 4) {
                // Keep the character before the last dash and everything from the dash on
                name = name.substring(0, MAX_FILENAME_LENGTH - (6 + (name.length() - dashPos))) + "_" + name.charAt(dashPos-1) + name.substring(dashPos, name.length());
            } else {
                // Use the last character
                name = name.substring(0, MAX_FILENAME_LENGTH - 6) + "_" + name.charAt(name.length() - 1);
            }
        }
        if (FileUtil.checkForIllegalCharacters(name)) {
            name = FileUtil.removeIllegalCharacters(name);
        }

        if (addExtension)
            name = name + ".clc";
        return name;
    }

    private static final class WritingService implements Cleanupable  {

        private final ExecutorService executor;
        private final AtomicReference<IOException> exceptionRef = new AtomicReference<IOException>();

        WritingService() {
            // With N processors, the queue holds 3N jobs and there are at most N threads.
            // ThreadPoolExecutor adds threads beyond the first only once the queue is full.
            BlockingQueue<java.lang.Runnable> queue = new ArrayBlockingQueue<Runnable>(Platform.getMaxProcessorCount()*3);
            executor = new ThreadPoolExecutor(1 , Platform.getMaxProcessorCount(), 60, TimeUnit.SECONDS, queue, THREAD_FACTORY,
                  new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            try {
                                // When the pool and queue are full, the submitting thread blocks
                                // until space frees up instead of getting a rejection, which
                                // throttles the recursive save.
                                queue.put(r);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    });
        }

        public void checkException() throws IOException {
            if (exceptionRef.get() != null) {
                throw exceptionRef.get();
            }
        }

        public void submit(WriteJob task) throws IOException {
            // Fails fast, so no further jobs are queued once any write has failed.
            checkException();
            task.setExceptionReference(exceptionRef);
            executor.submit(task);
        }

        @Override
        public void cleanup() {
            executor.shutdown();

        }

    }

    private static final class WriterThreadFactory implements ThreadFactory {
        private static int instanceCount = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PackedFileWriter-" + (instanceCount++));
            thread.setPriority(ClcProcess.getThreadPriority());
            // Non-daemon threads keep the JVM alive until pending writes finish.
            thread.setDaemon(false);
            return thread;
        }
    }

    private static final ThreadFactory THREAD_FACTORY = new WriterThreadFactory();


    private static final class WriteJob implements Runnable {
        private PackedFile packedFile;
        private LazyReference<?> lazyReference;
        private Object object;
        private final boolean discardFromCacheAfterSave;
        private AtomicReference<IOException> exceptionRef;

        WriteJob(PackedFile packedFile, LazyReference<?> lazyReference, Object object, boolean discardFromCacheAfterSave) {
            this.packedFile = packedFile;
            this.lazyReference = lazyReference;
            this.object = object;
            this.discardFromCacheAfterSave = discardFromCacheAfterSave;
        }

        public void setExceptionReference(AtomicReference<IOException> exceptionRef) {
            this.exceptionRef = exceptionRef;
        }

        @Override
        public void run() {
            try {

                packedFile.overWriteObject(lazyReference.getId(), object);

                // The reference is discarded from the cache only after a successful write.
                if (this.discardFromCacheAfterSave) {
                    LazyReferenceCache.INSTANCE.discardDirtyWhilePersisting(lazyReference);
                }

            } catch (IOException ioe) {

                exceptionRef.set(ioe);

            } catch (Throwable t) {
                // Any other failure is wrapped, so it reaches checkException as an IOException.
                // Only one failure is kept, and later ones replace it.
                exceptionRef.set(new IOException(t));
            }
        }

    }

    public static PersistenceStructure insertClcFileBefore(File file, PersistenceContainer insertionPoint, Activity activity, PersistenceTransaction transaction) throws PersistenceException, InterruptedException {
        PersistenceStructure structure = attemptInsertLinkedDataClcFileBefore(file, Optional.empty(), insertionPoint, activity, transaction);
        // Null means the file is not linked data, or could not be read as such.
        if (structure == null) { //Normal case
            structure = insertionPoint.insertFileBefore(file, transaction, insertionPoint, activity);
        }
        return structure;
    }


    public static PersistenceStructure attemptInsertLinkedDataClcFileBefore(File file, Optional<String> name, PersistenceContainer insertionPoint, Activity activity, PersistenceTransaction transaction) throws PersistenceException, InterruptedException {
        PersistenceStructure structure = null;

        if(isLinkedDataClcFile(file)) {
            try (PackedFileImpl packedFile = PackedFileImpl.getPackedFile(file)) {
                ClcObject linkedObject = PackedFileUtil.getObject(packedFile, false);
                name.ifPresent(linkedObject::setName);
                // Usage is raised around the insertion so the read object stays in use while it is
                // inserted.
                linkedObject.increaseUsage();
                structure = insertionPoint.insertBefore(linkedObject, transaction, insertionPoint, activity);
                linkedObject.decreaseUsage();
            } catch (ClassNotFoundException | IOException e1) {}
        }
        return structure;
    }

    public static boolean isLinkedDataClcFile(File file) {
        String filename = file.getName();
        // Only .clc and .llc names are opened. Unreadable files count as not linked data.
        if (filename.endsWith(".clc") || filename.endsWith(".llc")) { //Normal clc file or llc file
            try (PackedFileImpl packedFile = PackedFileImpl.getPackedFile(file)) {
                Object mainObj = packedFile.readMainObject();
                if (mainObj instanceof ClcObjectHolder && AbstractLinkedDataClcObject.class.isAssignableFrom(((ClcObjectHolder)mainObj).getType()) ) {
                    return true;
                }
            } catch (ClassNotFoundException | IOException e1) {}
        }
        return false;
    }

    /**
     * Special case for inserting file which obeys the compressed Object spec of FileSystem backed 
     * persistence containers. Checks if the container is of that type, and in that case uses that handeling, 
     * otherwise puts the incoming file in a temporary folder and uses normal import logic to insert it.  
     * 
     */
    public static PersistenceStructure insertReferenceFileBefore(File f, PersistenceContainer insertionPoint, String yamlName, PersistenceTransaction transaction, PersistenceStructure reference, boolean keepOriginalFile, Activity activity) throws PersistenceException, InterruptedException {
        PersistenceStructure result = null;

        if (insertionPoint instanceof AbstractFileSystemPersistenceContainer) { //Special case

            result = ((AbstractFileSystemPersistenceContainer)insertionPoint).insertCompressedFileBefore(f, yamlName, transaction, reference, activity);

        } else {

            File tempDir = null;
            try {
                //Copy the file to a temporary dir with the file extension ".clc"
                //so it can be imported to another persistence container
                tempDir = FileUtil.getTempDir();
                File importFile = new File(tempDir, yamlName+".clc");
                // A fallback in case removing the temporary directory below fails.
                importFile.deleteOnExit();
                FileUtil.copyFile(f, importFile, activity.getChildActivity(0.5), true);
                activity.checkStop();
                // The copy and the insertion each take half of the progress. An interruption
                // returns null, and the temporary directory is still removed.
                result = insertionPoint.insertFileBefore(importFile, transaction, reference, activity.getChildActivity(0.5));

            } catch (InterruptedException e) {
                // Try clean-up
            } catch (FileNotFoundException e) {
                throw new PersistenceException("Failed to find file we should import "+f.getName());
            } catch (IOException e) {
                throw new PersistenceException("Failed to read/decompress "+f.getName()+". The message from the system was: '"+e.getMessage()+"'");
            } finally {
                if (tempDir!=null) {
                    try {
                        FileUtils.deleteDirectory(tempDir);
                    } catch (IOException e) {
                        // Not fatal
                    }
                }
            }
        }
        return result;
    }
}
