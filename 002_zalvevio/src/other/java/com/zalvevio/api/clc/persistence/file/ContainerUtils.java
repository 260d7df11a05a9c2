package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.FileUtil;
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
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Utility for packing objects to disk.
 */
public class ContainerUtils
{
  /**
   * One factory is shared by every WritingService, so thread names keep counting up across saves.
   */
  private final static ThreadFactory THREADFACTORY = new WriterThreadFactory();

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence,
      "ContainerUtils");

  /** Maximum length of a file name */
  private static final int MAX_FILENAME_LENGTH = 250;

  /**
   * Accessor for the maximum file name length.
   * 
   * @return the maximum file name length
   */
  public static int getMaxFileNameLength()
  {
    return MAX_FILENAME_LENGTH;
  }

  /**
   * Export a {@link ClcObject} from a persistence context to a file system
   * directory.
   * 
   * @param clcObject
   *          the object.
   * @param dir
   *          a directory to save the packed file to.
   * @return the saved packed file
   * @throws PersistenceException
   *           if the save fails.
   */
  public static File export(ClcObject clcObject, File dir) throws PersistenceException
  {
    try
    {
      return export(clcObject, dir, NullActivity.INSTANCE);
    }
    catch (InterruptedException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * Export a {@link ClcObject} from a persistence context to a file system
   * directory with progress monitoring capabilities.
   * 
   * @param object
   *          the object.
   * @param dir
   *          a directory to save the packed file to.
   * @param activity
   *          allows for progress monitoring and cancellation.
   * @return the saved packed file
   * @throws PersistenceException
   *           if the save fails.
   * @throws InterruptedException
   *           if the operation is cancelled.
   */
  public static File export(ClcObject object, File dir, Activity activity)
      throws PersistenceException, InterruptedException
  {
    if (!dir.isDirectory())
    {
      throw new PersistenceException("Export destination must be a directory");
    }

    ClcObject root = object;
    // The outermost container is exported, not the object passed in, so a contained object is
    // never written alone.
    while (root.getContainerObject() != null)
    {
      root = root.getContainerObject();
    }

    PersistenceContainer saveTo = root.getParent();
    File file = null;
    if (saveTo != null)
    {
      // The container export gets 90% of the progress and the packed-file write below gets the
      // rest; file stays null when there is no parent.
      file = saveTo.export(root, dir, null, activity.getChildActivity(0.9));
    }

    // Objects without a parent, or dirty ones, are written to a packed file in the directory.
    // FolderObjects are not written.
    if (root instanceof FolderObject)
    {
      // nothing to write for folders
    }
    else if (saveTo == null || root.isDirty())
    {
      try
      {
        if (file == null)
        {
          // The object we should save has not been persisted yet...
          file = getFile(dir, root.getName(), true);
        }
        // Only dirty lazy references are written here, and nothing is dropped from the cache.
        writeToPackedFile(false, root, file, activity.getChildActivity(0.1), false);
      }
      catch (IOException e)
      {
        throw new PersistenceException(e);
      }
    }
    activity.setProgress(1.0);
    // A FolderObject without a parent returns null, since nothing is written for it.
    return file;
  }

  /**
   * Save an object graph to a packed file. The object is saved together with its
   * contained objects and its lazy children.
   * 
   * @param saveUnpeeked
   *          if true then all existing lazy references are saved, not only dirty ones
   * @param object
   *          the object.
   * @param file
   *          a file.
   * @param activity
   *          for progress monitoring and cancellation.
   * @param discardFromCache
   *          if true then objects will be removed from the {@link LazyReferenceCache} as they have been
   *          persisted.
   * @throws IOException
   *           if the save fails.
   */
  public static void writeToPackedFile(boolean saveUnpeeked, ClcObject object, File file,
      Activity activity, boolean discardFromCache) throws IOException
  {
    PackedFile pf = null;
    try
    {
      pf = PackedFileImpl.getPackedFile(file);
      writeToPackedFile(saveUnpeeked, object, pf, activity, discardFromCache);
    }
    finally
    {
      if (pf != null)
      {
        // Closed even when the write fails, so the file handle is never left open.
        pf.close();
      }
    }
  }

  /*
   * package private
   */
  static void writeToPackedFile(boolean saveUnpeeked, ClcObject object, PackedFile pf,
      Activity activity, boolean discardFromCache) throws IOException
  {
    WritingService writingService = new WritingService();

    try
    {
      ClcObjectHolder holder = object.getObjectHolder();
      saveRecursive(saveUnpeeked, object, pf, activity, discardFromCache, writingService);
      // Child writes queued by saveRecursive may still be running on the writer thread when the
      // main object is written.
      pf.writeMainObject(holder);

      // write the root reference, then wait for it and all earlier queued writes
      writeAndWait(writingService, pf,
          (LazyReference<?>) (RootLazyReference) holder.getLazyChildren().get(0), object,
          discardFromCache);
    }
    finally
    {
      // shutdown lets jobs already queued finish but accepts no new ones, so the writer thread
      // ends afterwards.
      writingService.cleanup();
    }
  }

  /**
   * Submit a job and wait until it is complete.
   */
  private static void writeAndWait(WritingService writingService, PackedFile pf,
      LazyReference<?> ref, Object toSave, boolean discardFromCache) throws IOException
  {
    try
    {
      writingService.submitAndWait(new WriteJob(pf, ref, toSave, discardFromCache));
    }
    catch (InterruptedException ex)
    {
      // not declared; the interrupted flag is restored for the caller to check
      LOGGER.debug("writeAndWait was interrupted: ", ex);
      // The job may not have finished, so callers must check the flag rather than assume the data
      // is on disk.
      Thread.currentThread().interrupt();
    }
    catch (ExecutionException ex)
    {
      // Unwraps the cause so callers see the original IOException or runtime failure, not the
      // executor wrapper.
      Throwable cause = ex.getCause(); // cause is the callable-exception
      if (cause instanceof RuntimeException)
      {
        throw (RuntimeException) cause;
      }
      else if (cause instanceof Error)
      {
        throw (Error) cause;
      }
      else if (cause instanceof IOException)
      {
        throw (IOException) cause;
      }
      else
      {
        // writer-callable doesn't throw anything else, so should not happen...
        throw new AssertionError(cause);
      }
    }
  }

  private static void saveRecursive(boolean saveUnpeeked, Object object, PackedFile pf,
      Activity activity, boolean discardFromCache, WritingService writingService) throws IOException
  {
    /*
     * 2x the number of children we have:
     * 1/2 for the contained objects
     * 1/2 for the lazy children.
     */
    int multiplier = 1;
    if (object instanceof LazyReferenceUser && (object instanceof LazyReferenceClcObjectContainer || object instanceof ClcObjectContainer))
    {
      // Contained objects and lazy children each get half of this object's progress.
      multiplier = 2;
    }

    // contained objects
    if (object instanceof LazyReferenceClcObjectContainer)
    {
      LazyReferenceClcObjectContainer holder = (LazyReferenceClcObjectContainer) object;
      List<?> children = holder.getEagerContainedObjects();
      // An empty list gives an infinite increment, but it is never used because the loop body does
      // not run.
      double progressInc = (1.0 / (children.size() * multiplier));
      for (Object child : children)
      {
        saveRecursive(saveUnpeeked, child, pf, activity.getChildActivity(progressInc),
            discardFromCache, writingService);
      }
    }
    else if (object instanceof ClcObjectContainer)
    {
      ClcObjectContainer c = (ClcObjectContainer) object;
      List<?> children = c.getContainedObjects();
      double progressInc = (1.0 / (children.size() * multiplier));
      for (Object child : children)
      {
        saveRecursive(saveUnpeeked, child, pf, activity.getChildActivity(progressInc),
            discardFromCache, writingService);
      }
    }

    if (object instanceof LazyReferenceUser)
    {
      LazyReferenceUser h = (LazyReferenceUser) object;
      List<LazyReference> children = new ArrayList<LazyReference>();

      List<LazyReference> possiblyDirtyRoots = (List<LazyReference>) (List) h.getLazyChildren();

      for (LazyReference ref : possiblyDirtyRoots)
      {
        // A reference that does not exist is always skipped; otherwise all are written when
        // saveUnpeeked is set, else only dirty ones.
        if (ref.exists() && (saveUnpeeked || ref.isDirty()))
        {
          children.add(ref);
        }
      }

      int size = children.size();
      double progressInc = (1.0 / (size * multiplier));
      // prefetch only when there are 5 or more children
      if (size < 5)
      {
        for (LazyReference child : children)
        {
          // Each child is queued before recursing, so on the single FIFO writer thread a parent is
          // written before its own lazy children.
          Object peekedObject = child.checkOut();
          writingService.submit(new WriteJob(pf, child, peekedObject, discardFromCache));
          saveRecursive(saveUnpeeked, peekedObject, pf,
              activity.getChildActivity(progressInc), discardFromCache, writingService);
        }

      }
      else
      {
        // The prefetcher lets the next children load while earlier ones are being written.
        LazyReferencePrefetch.Prefetcher prefetch = LazyReferencePrefetch.getPrefetcher(children);

        for (LazyReference child : children)
        {
          try
          {
            Object peekedObject = prefetch.checkOut(child);
            writingService.submit(new WriteJob(pf, child, peekedObject, discardFromCache));
            // An interrupted checkout skips this child only, so it is not written and the
            // remaining children still are.
            saveRecursive(saveUnpeeked, peekedObject, pf,
                activity.getChildActivity(progressInc), discardFromCache, writingService);
          }
          catch (InterruptedException e)
          {
            // restore the interrupted state and go on with the next child
            Thread.currentThread().interrupt();
          }
        }
      }
    }
    activity.setProgress(1.0);
  }

  /**
   * Get a local file for a <code>PersistenceElement</code>.
   * 
   * @param container
   *          a dir where the element will be saved later
   * @param baseName
   *          the base name from which to derive the file name
   * @param appendClc
   *          'true' if the file name should computed to end in '.clc'
   * @return a new file associated with the specified parent <code>dir</code>
   */
  public static File getFile(File container, String baseName, boolean appendClc)
  {
    String fileName = getLegalName(baseName, appendClc);
    return new File(container, fileName);
  }

  /**
   * General function for getting legal file names.
   * 
   * @param baseName
   *          the base name from which a file name is desired
   * @param addExtension
   *          if true then an extension is added
   * @return a file name
   */
  public static String getLegalName(String baseName, boolean addExtension)
  {

    String outputName = baseName;
    // The +4 leaves room for ".clc". A 260-character name with no late '-' keeps its first 244
    // characters, then "_" and its last character: 246, or 250 with ".clc".
    if (baseName.length() + 4 > MAX_FILENAME_LENGTH)
    {
      int dot = baseName.lastIndexOf('-');
      // A '-' in the last three characters keeps that suffix. With length 260 and '-' at 257: 241
      // characters + "_" + the character before '-' + "-xy" = 246. Because the name is long, dot
      // is never 0, so dot - 1 is valid.
      if (dot != -1 && baseName.length() - dot < 4)
      {
        outputName = baseName.substring(0, MAX_FILENAME_LENGTH - 6
            - (baseName.length() - dot))
            + "_" + baseName.charAt(dot - 1) + baseName.substring(dot, baseName.length());
      }
      else
      {
        outputName = baseName.substring(0, MAX_FILENAME_LENGTH - 6) + "_"
            + baseName.charAt(baseName.length() - 1);
      }
    }

    String fileName = outputName;
    // Truncation runs first, so the length limit is checked on the name before illegal characters
    // are handled.
    if (FileUtil.checkForIllegalCharacters(fileName))
    {
      fileName = FileUtil.removeIllegalCharacters(fileName);
    }
    if (addExtension)
    {
      fileName += ".clc";
    }
    return fileName;
  }

  /**
   * A single-threaded executor using the writer thread factory and a completion service.
   * Rejected jobs block until there is room in the queue.
   */
  private static final class WritingService implements Cleanupable
  {
    private final List<Future<Void>> futures;
    private final ExecutorService executor;
    private final CompletionService<Void> inner;

    public WritingService()
    {
      futures = new ArrayList<Future<Void>>(8);
      // One thread and five queue slots bound how many checked-out objects wait in memory to be
      // written.
      BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(5);

      executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue, THREADFACTORY,
          new RejectedExecutionHandler()
          {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
            {
              try
              {
                // Blocks the submitting thread until a slot frees, instead of failing; the job is
                // appended at the tail, so FIFO order is kept.
                queue.put(r);
              }
              catch (InterruptedException e)
              {
                // keep the interrupted flag
                Thread.currentThread().interrupt();
              }
            }
          });
      inner = new ExecutorCompletionService<Void>(executor);
    }

    public void submit(Callable<Void> task)
    {
      // The futures are kept so submitAndWait can rethrow a failure from any earlier job.
      futures.add(inner.submit(task));
    }

    /**
     * first submit the task and wait for it to complete. Then wait for all previously sent
     * jobs to finish.
     * 
     * @param task
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public void submitAndWait(Callable<Void> task) throws InterruptedException,
        ExecutionException
    {
      try
      {
        // On one FIFO thread, this task finishes only after all earlier jobs have run; get() on
        // the kept futures then rethrows the first failure.
        inner.submit(task).get();

        for (Future<Void> f : futures)
        {
          f.get();
        }
      }
      finally
      {
        // Cleared even on failure, so futures never carry over into the next wait.
        futures.clear();
      }
    }

    @Override
    public void cleanup()
    {
      executor.shutdown();
    }
  }

  /**
   * Simple threadfactory creating non-daemon threads.
   */
  private static final class WriterThreadFactory implements ThreadFactory
  {
    private static int i = 0;

    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "PackedFileWriter-" + (i++));
      t.setPriority(ClcProcess.getThreadPriority());
      // Non-daemon, so the JVM does not exit in the middle of a write.
      t.setDaemon(false);
      return t;
    }

  }

  private static final class WriteJob implements Callable<Void>
  {
    private PackedFile pf;
    private LazyReference<?> lazyReference;
    private Object object;
    private final boolean discardFromCacheAfterSave;

    WriteJob(final PackedFile pf, final LazyReference<?> ref, final Object o, boolean discard)
    {
      this.pf = pf;
      this.lazyReference = ref;
      this.object = o;
      this.discardFromCacheAfterSave = discard;
    }

    @Override
    public Void call() throws Exception
    {
      pf.overWriteObject(lazyReference.getId(), object);
      if (discardFromCacheAfterSave)
      {
        LazyReferenceCache.INSTANCE.discardDirtyWhilePersisting(lazyReference);
      }
      // Clearing the fields lets the written object be collected even though its Future is still
      // held in the futures list.
      object = null;
      lazyReference = null;
      pf = null;
      return null;
    }

  }
}
