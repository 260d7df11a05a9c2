/*
 * Exports ClcObject graphs into packed files and derives legal file names for them. export climbs
 * to the topmost container, lets that object's parent persistence container export it, and writes
 * it itself through writeToPackedFile when it is modified or has no parent. writeToPackedFile
 * walks the graph depth-first in saveRecursive, handing each dirty or forced lazy child to a
 * WritingService whose worker threads call overWriteObject. It then writes the holder as main
 * object and the root reference, and waits for all writes. Progress is split over nested child
 * activities, and a write failure recorded by a worker is rethrown as IOException to the saving
 * thread.
 */
package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataClcObjectUtils;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Utility class for interacting with the file system
 *
 *
 */
public class ContainerUtils {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "ContainerUtils");


    /**
     * This is the maximum number of allowed characters for a file or folder object name
     *
     */
    private static final int MAX_FILENAME_LENGTH = 250;

    /**
     * Callers can use this limit, which getLegalName applies including the four characters
     * reserved for the extension.
     */
    public static int getMaxFileNameLength() { return MAX_FILENAME_LENGTH; }

    /*************************************************************************
     * Exports the topmost container of the ClcObject into the destination
     * directory. If that container has a parent, the parent does the export;
     * the object is written to a packed file if it is modified or has no
     * parent.
     *************************************************************************/
    public static File export(ClcObject obj, File destination) throws PersistenceException {

        try {
            // Runs with NullActivity; an interruption is rethrown wrapped in PersistenceException
            // rather than as InterruptedException.
            return export(obj, destination, NullActivity.INSTANCE);
        } catch(InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

    public static File export(ClcObject obj,
                                    File destinationDir,
                                    Activity activity) throws PersistenceException, InterruptedException {
        // Checked first so no export work starts for a plain file or a path that does not exist.
        if(!destinationDir.isDirectory()) {
            throw new PersistenceException("Export destination must be a directory");
        }

        ClcObject parentObj = obj;
        // Climbs the container chain so the whole topmost object is exported, not only the part
        // passed in.
        while(parentObj.getContainerObject() != null) {
            parentObj = parentObj.getContainerObject();
        }
        PersistenceContainer ancestor = parentObj.getParent();

        // Progress weights: with a parent, a dirty non-folder gives 0.9 to the parent's export and
        // 0.1 to writing the packed file, otherwise 1.0 goes to the parent; with no parent, the
        // full 1.0 goes to writing.
        double subtractor = 0.0;
        double writerAndExtractor = 0.0;

        if (ancestor != null) {
            writerAndExtractor = 1.0;
            if (!(parentObj instanceof FolderObject) && parentObj.isDirty()) {
                // part of the progress goes to writing the modified object below
                writerAndExtractor = 0.9;
                subtractor = 0.1;
            }
        } else {
            subtractor = 1.0;
        }

        File retVal = null;

        if(ancestor != null) {
            // The file returned here is reused as the target of the packed-file write below; if it
            // is null, a name is derived from the object.
            retVal = ancestor.export(parentObj, destinationDir, null, activity.getChildActivity(writerAndExtractor));
        }

        // A folder with no parent is not written at all, and the method then returns null.
        if(!(parentObj instanceof FolderObject)) {
            // Export as a file if its not a folder and
            // it is modified or has no parent
            if(ancestor == null || parentObj.isDirty()) {
                try {
                    if(retVal == null) {
                        retVal = getFile(destinationDir, parentObj.getName(), true);
                    }
                    writeToPackedFile(false, parentObj, retVal,
                            activity.getChildActivity(subtractor), false);
                } catch (final IOException e) {
                    throw new PersistenceException(e);
                }
            }
        }

        // Marks the activity complete even when nothing was written.
        activity.setProgress(1.0);

        return retVal;
    }

    /*************************************************************************
     * Write to a packed file.
     *************************************************************************/
	public static void writeToPackedFile(boolean forcedPersist,
                                               ClcObject object,
                                               File packedFile,
                                               Activity activity,
                                               boolean discardFromCacheAfterSave) throws IOException {
        // Opens the target, delegates the writing, then records on the object holder whether the
        // file uses compression and its final size.
        PackedFileImpl packedFileToManipulate = null;

        final ClcObjectHolder clcObjectHolder = object.getObjectHolder();

        try {

            packedFileToManipulate = PackedFileImpl.getPackedFile(packedFile);


            writeToPackedFile(forcedPersist, object, packedFileToManipulate, activity, discardFromCacheAfterSave);


            clcObjectHolder.setIsCompressed(packedFileToManipulate.isCompressionEnabledInThisFile());
        } finally {
            // Close and release the lock on the file.
            if (packedFileToManipulate != null) {
                packedFileToManipulate.close();

                // the file size is taken after closing the file
                long fileSize = packedFile.length();
                // For linked-data types the holder's size also counts the linked folder found from
                // the packed file's path.
                if (AbstractLinkedDataClcObject.class.isAssignableFrom(clcObjectHolder.getType())) {
                    // Include size of linked folder
                    fileSize += LinkedDataClcObjectUtils.getSizeOfLinkedFolder(packedFile.toPath());
                }
                // Runs even when the write failed, so the holder gets the size of whatever file
                // was left.
                clcObjectHolder.setFileSize(fileSize);
            }
        }
    }

    public static void writeToPackedFile(boolean forcedPersist,
                                         ClcObject object,
                                         PackedFile packedFileToManipulate,
                                         Activity activity,
                                         boolean discardFromCacheAfterSave) throws IOException {

        // Order: children are submitted to worker threads during saveRecursive, the holder is
        // written as main object on this thread, and the root object is written last through
        // writeAndWait.
        final WritingService writingService = new WritingService();
        try {
            final ClcObjectHolder clcObjectHolder = object.getObjectHolder();

            saveRecursive(forcedPersist, object, packedFileToManipulate, activity, discardFromCacheAfterSave, writingService);

            packedFileToManipulate.writeMainObject(clcObjectHolder);

            // Assumes the holder's first lazy child is its root reference; any other type there
            // throws ClassCastException.
            RootLazyReference rootLazyRef = (RootLazyReference)clcObjectHolder.getLazyChildren().get(0);

            // Write the root object and block until all submitted writes have finished.
            writeAndWait(writingService, packedFileToManipulate, rootLazyRef, object, discardFromCacheAfterSave);
        } finally {
            // Shuts the pool down even when saving failed; writes already queued still run, but
            // nothing waits for them.
            writingService.cleanup();
        }
    }

    private static void writeAndWait(final WritingService writingService,
                                     PackedFile packedFileToManipulate,
                                     LazyReference<?> rootLazyRef,
                                     Object objectToWrite,
                                     boolean discardFromCacheAfterSave)
            throws IOException {
        writingService.submit(new WriteJob(packedFileToManipulate, rootLazyRef, objectToWrite, discardFromCacheAfterSave));
        try {
            // Shutting down after the last submit lets awaitTermination return once every queued
            // write has finished, so checkException then sees any failure recorded.
            writingService.executor.shutdown();
            writingService.executor.awaitTermination(100, TimeUnit.DAYS);
            writingService.checkException();
        } catch (InterruptedException e) {
            // eat exception and restore interrupt
            LOGGER.debug("writeAndWait was interrupted: ", e);
            // On interruption checkException is skipped, so a recorded write failure is not thrown
            // here.
            Thread.currentThread().interrupt();
        }
    }


    /*************************************************************************
     * Writes the children to a packed file.
     *************************************************************************/
	private static void saveRecursive(final boolean forcedPersist,
                                      Object taskInput,
                                      PackedFile packedFileToManipulate,
                                      Activity activity,
                                      boolean discardFromCacheAfterSave,
                                      final WritingService writingService) throws IOException {

        // Example: a LazyReferenceUser container with 4 children gives each child 1/(4*2) = 0.125
        // of the progress, leaving the other half for its lazy children.
        int weightingAdjustment = 1;
        if (taskInput instanceof LazyReferenceUser) {
            if (taskInput instanceof LazyReferenceClcObjectContainer
                    || taskInput instanceof ClcObjectContainer) {
                // the progress is split between the contained objects and the lazy children
                weightingAdjustment = 2;
            }
        }


        if (taskInput instanceof LazyReferenceClcObjectContainer) {

            // Contained objects are recursed into before the lazy children, on the calling thread.
            List<?> children = ((LazyReferenceClcObjectContainer) taskInput).getEagerContainedObjects();
            // With no children this is 1/0, which in double is Infinity rather than an exception,
            // and the loop then does not run.
            final double childrenWeight = 1.0 / (children.size() * weightingAdjustment);

            // Save children
            for (Object child : children) {
               saveRecursive(forcedPersist, child, packedFileToManipulate, activity.getChildActivity(childrenWeight), discardFromCacheAfterSave, writingService);
            }
        }
        else if (taskInput instanceof ClcObjectContainer) {
            List<?> children = ((ClcObjectContainer) taskInput).getContainedObjects();
            final double childrenWeight = 1.0 / (children.size() * weightingAdjustment);
            for (Object child : children) {
                saveRecursive(forcedPersist, child, packedFileToManipulate, activity.getChildActivity(childrenWeight), discardFromCacheAfterSave, writingService);
            }
        }

        if (taskInput instanceof LazyReferenceUser) {
            // Get all lazy references that will have to be extracted and written first

            LazyReferenceUser users = (LazyReferenceUser) taskInput;
            List<LazyReference<?>> lazyReferencesToExtract = new ArrayList<LazyReference<?>>();
            for (LazyReference<?> lazyRef : users.getLazyChildren()) {
                // References with nothing stored are skipped; the rest are written when dirty, or
                // always when forcedPersist is set.
                if (!lazyRef.exists()) {
                    continue;
                }

                if (forcedPersist || lazyRef.isDirty()) {
                    lazyReferencesToExtract.add(lazyRef);
                }

            }

            final int referenceCount = lazyReferencesToExtract.size();
            final double childrenWeight = 1.0 / (referenceCount * weightingAdjustment);

            // Below 5 references, each one is checked out on its own.
            if (referenceCount < 5) {
                for (LazyReference<?> lazyRefToExtract : lazyReferencesToExtract) {
                    Object obj = lazyRefToExtract.checkOut();

					// The write is queued before recursing, so the object's own lazy children are
					// submitted after it; submit rethrows any earlier write failure and so stops
					// the walk.
					writingService.submit(new WriteJob(packedFileToManipulate, lazyRefToExtract, obj, discardFromCacheAfterSave));
					saveRecursive(forcedPersist, obj, packedFileToManipulate, activity.getChildActivity(childrenWeight), discardFromCacheAfterSave, writingService);
                }
            } else {
                // There are 5 or more objects to extract and save. Using the prefetcher
                // to get all objects from persistence at the same time.
                final LazyReferencePrefetch.Prefetcher prefetcher = LazyReferencePrefetch.getPrefetcher(lazyReferencesToExtract);

                for (LazyReference<?> lazyRefToExtract : lazyReferencesToExtract) {

                    try {
                        // If the prefetcher is interrupted, the flag is restored and this
                        // reference is neither written nor recursed into; the loop moves on to the
                        // next one.
                        Object obj = prefetcher.checkOut(lazyRefToExtract);

                        writingService.submit(new WriteJob(packedFileToManipulate, lazyRefToExtract, obj, discardFromCacheAfterSave));
                        saveRecursive(forcedPersist, obj, packedFileToManipulate, activity.getChildActivity(childrenWeight), discardFromCacheAfterSave, writingService);

                    } catch (InterruptedException e) {
                        // put the interruption state back
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // Marks this subtree done, which also covers an empty one.
        activity.setProgress(1.0);
    }

    public static File getFile(File dir, String name, boolean appendFileExtension) {
        // The name is shortened and cleaned by getLegalName before being placed in dir.
        String legalFileName = getLegalName(name, appendFileExtension);
        return new File(dir, legalFileName);
    }



    public static String getLegalName(String inputName, boolean appendFileExtension) {
        // Names longer than 246 characters are cut to exactly 246, so that with ".clc" the result
        // fits MAX_FILENAME_LENGTH; four characters are reserved even when no extension is
        // appended.
        String legalFileName = inputName;

        // room kept for the ".clc" extension
        int numExtraForExtension = 4;

        //Make sure the name is no longer than MAX_FILENAME_LENGTH
        if (inputName.length() + numExtraForExtension
                > MAX_FILENAME_LENGTH) {

            //Try to find extension
            int lastDashLocation = inputName.lastIndexOf('-');


            // Example: a 300-character name ending in "-ab" has its dash at 297, a 3-character
            // suffix, so it keeps the first 241 characters, then "_", the character before the
            // dash and "-ab", 246 in all.
            if (lastDashLocation != -1
                    && ((inputName.length() - lastDashLocation) < numExtraForExtension)) {
                //has extension
                int numLastCharToUse = MAX_FILENAME_LENGTH
                        - numExtraForExtension
                        - 1 // for the '_'
                        - 1 // for the extra char added
                        - (inputName.length() - lastDashLocation); // for extension

                legalFileName = inputName.substring(0, numLastCharToUse)
                        + "_" + inputName.charAt(lastDashLocation - 1)
                        + inputName.substring(lastDashLocation, inputName.length());


            } else {
                // Without such a suffix the first 244 characters are kept, then "_" and the last
                // character, again 246.
                int numCharsToUse = MAX_FILENAME_LENGTH - numExtraForExtension
                        - 1 // for the '_'
                        - 1; // for the extra char added
                legalFileName = inputName.substring(0, numCharsToUse)
                        + "_" + inputName.charAt(inputName.length() - 1);
            }

        }
        if (FileUtil.checkForIllegalCharacters(legalFileName)) {
            legalFileName = FileUtil.removeIllegalCharacters(legalFileName);
        }

        if (appendFileExtension) {
            legalFileName += ".clc";
        }

        return legalFileName;
    }

    /**
     * Runs the WriteJobs of one save on a bounded pool and collects the write failure they report.
     */
    private final static class WritingService implements Cleanupable {

        private final ExecutorService executor;

        private final AtomicReference<IOException> exceptionRef = new AtomicReference<IOException>();

        WritingService() {
            // The queue holds 3 jobs per processor; ThreadPoolExecutor adds threads beyond the
            // single core thread only when the queue is full, up to one per processor.
            final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(Platform.getMaxProcessorCount() * 3);
            this.executor = new ThreadPoolExecutor(1,
                    Platform.getMaxProcessorCount(),
                    60, TimeUnit.SECONDS,
                    queue,
                    THREAD_FACTORY,
                    new RejectedExecutionHandler() {
                        // block caller when queue is full
                        @Override
                        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                            // When both queue and threads are full, the submitting thread blocks
                            // in put until a worker frees a slot; if interrupted, the job is not
                            // queued and the flag is restored.
                            try {
                                queue.put(r);
                            } catch (final InterruptedException e) {
                                // eat exception and restore interrupt
                                Thread.currentThread().interrupt();
                            }
                        }
                    });
        }

        public void checkException() throws IOException {
            try {
                // Rethrows the recorded failure; a failure stays recorded, so every later check
                // throws it again.
                if (exceptionRef.get() != null) {
                    throw exceptionRef.get();
                }
            }catch (final IOException e){
                throw e;
            }
        }

        public void submit(final WriteJob job) throws IOException {
            // Checks before queuing so that after a failed write no further jobs are queued, and
            // the caller unwinds with the IOException.
            checkException();
            // Each job shares this service's reference, where run records its failure.
            job.setExceptionReference(exceptionRef);
            this.executor.submit(job);
        }

        @Override public void cleanup() {
            this.executor.shutdown();
        }
    }

    private final static class WriterThreadFactory implements ThreadFactory {

        /**
         * Static and shared by all pools, so thread numbers keep counting across saves.
         */
        private static int instanceCount;

        @Override public Thread newThread(final Runnable runnable) {
            final Thread result = new Thread(runnable, "PackedFileWriter-" + (instanceCount++));
            result.setPriority(ClcProcess.getThreadPriority());
            // Non-daemon, so the JVM keeps running while a writer thread is alive.
            result.setDaemon(false);
            return result;
        }
    }

    private final static ThreadFactory THREAD_FACTORY = new WriterThreadFactory();

    private final static class WriteJob implements Runnable {

        private PackedFile packedFile;

        private LazyReference<?> lazyReference;

        private Object object;

        private final boolean discardFromCacheAfterSave;

        private AtomicReference<IOException> exceptionRef;

        /**
         * The children parameter is the single object written by this job.
         */
        WriteJob(final PackedFile packedFile, final LazyReference<?> lazyReference, final Object children, boolean discardFromCacheAfterSave) {
            this.packedFile = packedFile;
            this.lazyReference = lazyReference;
            this.object = children;
            this.discardFromCacheAfterSave = discardFromCacheAfterSave;
        }

        public void setExceptionReference(AtomicReference<IOException> exceptionRef) {
            this.exceptionRef = exceptionRef;
        }

        /**
         * Writes the object at the position given by its reference's id; any failure, IOException
         * or otherwise, is stored as an IOException in the shared reference instead of being
         * thrown, and a later failure replaces an earlier one.
         */
        @Override public void run() {
            try {
                // write child to file
                packedFile.overWriteObject(lazyReference.getId(), object);
                if (discardFromCacheAfterSave) {
                    // the object graph is not needed anymore, so allow gc as soon as possible
                    LazyReferenceCache.INSTANCE.discardDirtyWhilePersisting(lazyReference);
                }
            } catch (IOException e) {
                exceptionRef.set(e);
            } catch (Throwable t) {
                exceptionRef.set(new IOException(t));
            }
        }
    }
}
