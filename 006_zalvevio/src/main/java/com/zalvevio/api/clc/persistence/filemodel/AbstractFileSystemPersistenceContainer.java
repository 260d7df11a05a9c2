/*
 * Keeps a tree of persisted objects in directories on disk. Each container is a directory whose
 * subdirectories become child containers and whose files become elements: ".clc" files are read as
 * packed objects and other files are wrapped as plain file objects. Each directory holds hidden
 * bookkeeping files: ".clcinfo" with the container id, ".orderlist2" with the display order as
 * "id*name" lines, ".fileinfocache" with a gzip-serialized map of holders keyed by file name, and
 * ".acl" with group permissions. getList reconciles the directory listing with the order list, the
 * holder cache, the model's id index and the UsageCache, and rewrites the order list and cache
 * when they drift. New or changed objects are written to ".tmp-" files and moved into place while
 * the temporary path is held in a shared lock set. Insert, move, rename and sort update the order
 * list, then either notify listeners at once or, when a transaction is passed, record the change
 * in it.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.PersistenceIntegrityException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.PermissionContainer;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.FolderContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataClcObjectUtils;
import com.zalvevio.api.clc.persistence.FolderSortComparator;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.NoSuchPackedFileEntryException;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.file.StringFileReference;
import com.zalvevio.api.clc.persistence.file.UnknownPackedFileVersionException;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.clc.util.LockSet;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**
 * Concrete containers come from createContainer, which makes FolderContainerImpl children, or
 * hands back the model's recycle bin for directories named ".recycle_bin...". The permission
 * checks here do nothing unless permissionsSupport() returns true.
 */
public abstract class AbstractFileSystemPersistenceContainer extends AbstractPersistenceContainer {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, AbstractFileSystemPersistenceContainer.class);

    /**
     * read() parses only files whose name ends with this extension; every other file becomes a
     * FileObject.
     */
    public static final String CLC_EXTENSION = ".clc";
    public static final String LINKED_DATA_CLC_EXTENSION = ".llc";

    /**
     * After a listing, getList rewrites the holder cache when more than this many old entries were
     * not matched by any file present, so entries for deleted files get purged even when nothing
     * else changed. With 6 unmatched entries the cache is rewritten; with 5 it is not.
     */
    private static final int OBJECT_HOLDER_CACHE_DELETION_THRESHOLD = 5;

    /**
     * Path locks shared by all containers and keyed by absolute path. Writers hold one while
     * moving a ".tmp-" file into place, and fetchLazyObject takes the same one before it falls
     * back to reading such a file.
     */
    private static final LockSet<String> LOCKED_TMP_SAVE_FILES = new LockSet<>();

    /**
     * Directory backing this container. getDir() may replace it when the directory was renamed or
     * moved behind this object's back, so most code reads it through getDir() rather than
     * directly.
     */
    protected File dir;
    protected static final String ACL_FILE_NAME = ".acl";
    /**
     * Holds "id*name" lines in display order. readOrderList2 parses it, writeOrderList2 rewrites
     * it whole and appendToOrderList adds one line at the end.
     */
    private static final String ORDERLIST_FILE_NAME = ".orderlist2";
    /**
     * Gzip-compressed Java serialization of a ClcObjectHolderCache. It lets getList avoid opening
     * ".clc" files and ".clcinfo" files whose timestamps have not changed.
     */
    private static final String OBJECT_HOLDER_CACHE_FILE_NAME = ".fileinfocache";
    // Classes that may occur in an object holder cache file
    private static final ObjectInputFilter OBJECT_HOLDER_CACHE_FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.clcbio.**;!*");
    // Groups accesses to the orderlist, also when another container modifies it.
    final private Object orderListLock = new Object();
    /**
     * Serializes reading and writing of the holder cache file for this container instance.
     */
    final private Object objectHolderCacheLock = new Object();
    /**
     * Used only by readId, to draw the random part of a new persistence model id.
     */
    private Random random =  new Random();

    /**
     * One pool shared by all containers. getThreadPool creates it on first use with
     * THREAD_POOL_SIZE worker threads.
     */
    private static ExecutorService threadPool;

    private static ExecutorService getThreadPool() {
        if(threadPool == null) {
            threadPool =Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return threadPool;
    }

    public static final int THREAD_POOL_SIZE = 20;

    /**
     * Runs the task asynchronously on the shared fixed-size pool. With all 20 threads busy,
     * further tasks wait in the pool's queue until a thread frees.
     */
    public void execute(Runnable theRunnable) {
        getThreadPool().execute(theRunnable);
    }

    // System folders that are never listed
    private static Collection<String> excludeList = Set.of("$RECYCLE.BIN", "System Volume Information");

    /**
     * Used for normal listings and imports. It rejects every name starting with '.', which hides
     * .clcinfo, .orderlist2, .acl, .fileinfocache and ".tmp-" files, and it rejects the two system
     * folder names in excludeList.
     */
    private static FilenameFilter nameFilter = new FilenameFilter() {
      @Override
        public boolean accept(File dir, String name) {
          // Do not list files starting with '.'- right now used by .clcinfo and .orderlist2 files
          if (name.startsWith(".")) {
            return false;
          }
          if (excludeList.contains(name)) {
            return false;
          }
          return true;
        }
    };

    /**
     * Used by sort() so that in-progress ".tmp-" files are seen. Every other name goes through
     * nameFilter, so ".acl" stays hidden while ".tmp-x.clc" passes.
     */
    private static final FilenameFilter NAME_FILTER_INCL_TMP = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          if (name.startsWith(".tmp-")) {
            return true;
          } else {
            return nameFilter.accept(dir, name);
          }
        }
      };

    /**
     * Reads the id from .clcinfo, or creates it, only when the directory exists and is readable.
     * Otherwise id stays unset until createDir() calls readId().
     */
    AbstractFileSystemPersistenceContainer(PersistenceContainer parent, File dir) {
        this.parent = parent;
        this.dir = dir;

        this.name = dir.getName();
        if (existsDir() && dir.isDirectory() && dir.canRead()) {
            readId();
        }
    }

    /**
     * Takes a known id, such as one from the holder cache in getList, and skips reading .clcinfo
     * entirely, so this constructor never creates an info file.
     */
    AbstractFileSystemPersistenceContainer(PersistenceContainer parent, File dir, String id) {
        this.parent = parent;
        this.dir = dir;

        this.name = dir.getName();
        this.id = id;
    }

    @Override
	public FileSystemPersistenceModel getPersistenceModel() {
        return (FileSystemPersistenceModel)super.getPersistenceModel();
    }

    protected boolean persistenceModelContains(String id) {
    	return getPersistenceModel().persistenceModelContains(id);
    }

    /**
     * Listeners are detached before the rename and re-attached afterwards because the directory
     * changes underneath them. The id index is then pointed at the new path.
     */
    synchronized void reName(String name, PersistenceTransaction t) throws PersistenceExceptionUnchecked {
        FileSystemPersistenceModel pm = getPersistenceModel();
        List<PersistenceListener> listeners = pm.removeAllListeners(this);
        File newDir = ContainerUtils.getFile(new File(getDir().getParent()), name, false);
        synchronized(this) {
            int count = 0;
            // Tries name, name-1, name-2 and so on until one is free; for example, renaming to
            // "Data" while "Data" and "Data-1" exist yields "Data-2". The loop also stops when the
            // candidate resolves to the same canonical name as the current directory, so a rename
            // that changes only letter case on a case-insensitive file system gets no suffix.
            while(!getExactFileName(newDir).equals(getExactFileName(dir)) && fileExists(newDir)) {
                count++;
                newDir = ContainerUtils.getFile(new File(getDir().getParent()), name + "-" + count, false);
            }
        }
        // File.renameTo signals failure by returning false instead of throwing, so this result
        // decides between updating state and throwing.
        boolean success = getDir().renameTo(newDir);
        if (success) {
            dir = newDir;
            // dir must be set before super.rename and addToIdIndex, so that the index records the
            // new path.
            super.rename(newDir.getName());
            getPersistenceModel().addToIdIndex(this, getDir());
            for(PersistenceListener listener : listeners) {
                pm.addListener(this, listener);
            }
            // Without a transaction, listeners hear of the metadata change at once; with one, the
            // change is recorded in the transaction instead.
            if (t == null) {
                notifyListenersMetaData();
            } else {
                ((PersistenceTransactionImpl)t).metaChanged(this);
            }
        } else {
            throw new PersistenceExceptionUnchecked("Could not rename the folder " + getDir().getAbsolutePath() +
                    " to " + newDir.getAbsolutePath());
        }
    }

    /**
     * Resolves the directory lazily. It first rebuilds the path under the parent's current
     * directory with the same name, which covers a moved parent. If that still does not exist, it
     * asks the active model for the container by id and takes that container's directory, which
     * covers a renamed folder. If neither works, the stale path is returned.
     */
    public File getDir() {
        // The dir might have been renamed externally
        if (!dir.exists()) {
            PersistenceContainer parent = getParent();
            if (parent instanceof AbstractFileSystemPersistenceContainer) {
                // dir should already have the correct parent
                dir = new File(((AbstractFileSystemPersistenceContainer)parent).getDir(), dir.getName());
            }
            if (!dir.exists()) {
                // Nope, dir must have been renamed but is still part of the same persistence model
                try {
                    // Only tried while the model is active and still knows this id; a lookup
                    // failure is logged and the old path is kept.
                    if (getPersistenceModel().isActive() && getPersistenceModel().exists(id)) {
                        dir = ((AbstractFileSystemPersistenceContainer)getPersistenceModel().fetch(id)).dir;
                    }
                } catch (PersistenceException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return dir;
    }

    /**
     * Throws FileAlreadyExistsException when the directory already exists, which callers use to
     * detect a race with another creator. Other I/O errors become a PersistenceException with a
     * write-failure message. readId afterwards creates the .clcinfo file for the new directory.
     */
    protected void createDir() throws PersistenceException, FileAlreadyExistsException {
        try {
            Files.createDirectory(dir.toPath());
        } catch (FileAlreadyExistsException e) {
            throw e;
        } catch (IOException e) {
            throw new PersistenceException(DiskSpaceTools.getWriteFailedMessage(e, dir), e);
        }
        readId();
    }

    protected boolean existsDir() {
        return dir.exists();
    }

    /**
     * Read failures on .clcinfo are only logged. A corrupt info file therefore leads to a fresh
     * id, which is written over it.
     */
    protected synchronized void readId() {
        File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        ClcFileInfo fi = null;
        PackedFile pf = null;
        String pmName = name == null ? "null" : name;
        if (infoFile.exists()) {
            try {
                pf = PackedFileImpl.getPackedFileMaximumCompatibility(infoFile);
                fi = (ClcFileInfo)pf.readMainObject();
            } catch (Exception e) {
                FileSystemPersistenceModel.LOGGER.error(pmName + ": Failed to read .clcinfo file", e);
            } finally {
                if (pf != null) {
                    try {
                        pf.close();
                    } catch (IOException e) {
                        FileSystemPersistenceModel.LOGGER.error(pmName + ": Failed to close .clcinfo file", e);
                    }
                }
            }
        }
        if (fi != null) {
            id = fi.getId();
        }
        // A new id is made only when neither the info file nor an earlier assignment supplied one,
        // and it is then saved with writeNewInfoFile. An id already set while no info file exists
        // is kept, and nothing is written.
        if (id == null) {
            if (this instanceof PersistenceModel) {
                // Model ids are "pm" followed by two random base-36 numbers. The loop redraws
                // until the id has at least nine characters and a positive hashCode; for example,
                // if both numbers printed as one character each, the four-character result would
                // be rejected.
                do {
                    id = "pm"+Integer.toString(random.nextInt(Integer.MAX_VALUE), Character.MAX_RADIX) +
                    Integer.toString(random.nextInt(Integer.MAX_VALUE), Character.MAX_RADIX);
                } while (id.length() < 9 || id.hashCode() <= 0);
                // A new id for a model directory that already holds entries only triggers a
                // warning; the entries are left as they are.
                String[] dirList = dir.list();
                if (dirList != null && dirList.length > 0) {
                    FileSystemPersistenceModel.LOGGER.warn("Created new id (.clcinfo) for non-empty persistence model " + pmName + ": " + id);
                }
            } else {
                // Folder ids come from the shared id generator, prefixed with the model's
                // location, like other location-specific ids in this class.
                id = PersistenceUtil.getIdPrependedWithLocation(getPersistenceModel(), PersistenceUtil.getNextId());
            }
            writeNewInfoFile();
        }

        // For a model, compares the info file's timestamp with the first other entry from
        // listFiles. File.listFiles guarantees no order, so which entry gets compared depends on
        // the platform listing.
        if (this instanceof PersistenceModel) {
            File[] listFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File parentDir, String fileName) {
                    return !fileName.equals(infoFile.getName());
                }
            });
            if (listFiles.length > 0 && infoFile.lastModified() > listFiles[0].lastModified()) {
                FileSystemPersistenceModel.LOGGER.warn(pmName + ": .clcinfo has been changed after last change to other file in same persistence model");
                FileSystemPersistenceModel.LOGGER.warn(".clcinfo: " + new Date(infoFile.lastModified()) + " ; " + listFiles[0].getName() + ": " + new Date(listFiles[0].lastModified()));

            }
        }
    }

    /**
     * Deletes any old info file, then writes a new ClcFileInfo with the current id. Failures are
     * logged rather than thrown, so callers go on with the in-memory id.
     */
    protected synchronized void writeNewInfoFile() {
        File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        if (infoFile.exists()) {
            if (!infoFile.delete()) {
                LOGGER.warn("writeNewInfoFile(): Failed to delete old info file " + infoFile);
            }
        }
        ClcFileInfo fi = new ClcFileInfo();
        fi.setId(id);
        PackedFile pf = null;
        try {
            pf  = PackedFileImpl.getPackedFileMaximumCompatibility(infoFile);
            pf.writeMainObject(fi);
        }
        catch (Exception e) {
            FileSystemPersistenceModel.LOGGER.error("Failed to write .clcinfo-file", e);
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                    FileSystemPersistenceModel.LOGGER.error("Failed to close .clcinfo-file", e);
                }
            }
        }
    }

    /**
     * Sets the id of this container and stores it in its .clcinfo file.
     * @param id the new id
     */
    void setId(String id) {
        // Reads the existing .clcinfo, replaces its id and writes it back. The in-memory id
        // changes only after both the read and the write succeed, and I/O or class errors are
        // logged, not thrown.
        File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        ClcFileInfo fi = null;
        PackedFile pf = null;
        try {
            pf = PackedFileImpl.getPackedFileMaximumCompatibility(infoFile);
            fi = (ClcFileInfo)pf.readMainObject();
            fi.setId(id);
            pf.writeMainObject(fi);
            this.id = id;
        } catch (IOException e) {
            LOGGER.error("", e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("", e);
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                    LOGGER.warn("pf.close(): ", e);
                }
            }
        }
    }


    /**
     * Directories whose name begins with ".recycle_bin" map to the model's recycle bin object
     * instead of a new folder container.
     */
    protected PersistenceContainer createContainer(File dir) {
        if (dir.getName().startsWith(".recycle_bin")) {
            return getPersistenceModel().getRecycleBinFromDir(dir);
        }
        return new FolderContainerImpl(this, dir);
    }


    /**
     * Same as the one-argument variant, but hands the known id to the folder so that its .clcinfo
     * is not read.
     */
    protected PersistenceContainer createContainer(File dir, String id) {
        if (dir.getName().startsWith(".recycle_bin")) {
            return getPersistenceModel().getRecycleBinFromDir(dir);
        }
        return new FolderContainerImpl(this, dir, id);
    }

    /**
     * Appends a single line in append mode without reading the file, which puts the entry at the
     * end of the order without a full rewrite. A null name writes just the id, a form
     * readOrderList2 also accepts.
     */
    protected synchronized void appendToOrderList(String id, String name) throws PersistenceException {
        File f = getOrderList2File();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(f, true));
            writer.write(id);
            if (name != null) {
                writer.write("*");
                writer.write(name);
            }
            writer.newLine();
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Truncates the file and rewrites it from idOrder, looking up each name in id2name. An id
     * without a name is written as "id*", which reads back with no name. Ids present only in
     * id2name and not in idOrder are left out of the file.
     */
    synchronized void writeOrderList2(OrderList toBeWritten) {
        File f = getOrderList2File();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(f, false));
            for (String s : toBeWritten.idOrder) {
                String name = toBeWritten.id2name.get(s);
                writer.write(s);
                writer.write("*");
                writer.write(name == null ? "" : name);
                writer.newLine();
            }
        } catch (IOException e) {
            // Write failures are ignored
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an empty cache when the file is missing or unreadable, is rejected by the input
     * filter, or has a version below 1. The caller then simply reads everything from disk.
     */
    private ClcObjectHolderCache readClcObjectHolderCache() {
        synchronized (objectHolderCacheLock) {
            File f = getClcObjectHolderCacheFile();
            if (f.exists()) {
                try (InputStream fileIs = new FileInputStream(f);
                     GZIPInputStream zipIs = new GZIPInputStream(fileIs, 8192);
                     ObjectInputStream input = new ObjectInputStream(zipIs)) {
                    // Only java.lang, java.util and com.zalvevio classes may be deserialized. Any
                    // other class in the file is rejected and the cache is ignored.
                    input.setObjectInputFilter(OBJECT_HOLDER_CACHE_FILTER);
                    final ClcObjectHolderCache cachedHolder = (ClcObjectHolderCache) input.readObject();
                    // The current code writes version 2; a cache with a version below 1 is
                    // ignored.
                    if (cachedHolder.version >= 1) {
                        return cachedHolder;
                    }
                } catch (Exception e) {
                    LOGGER.info("Could not read object holder cache: {}", e.getMessage());
                }
            }
        }
        return new ClcObjectHolderCache();
    }

    /**
     * Write errors are logged at debug level only, because getList works without the cache and
     * merely reads more from disk.
     */
    private void writeClcObjectHolderCache(ClcObjectHolderCache cache) {
        synchronized (objectHolderCacheLock) {
            File f = getClcObjectHolderCacheFile();
            // Skips the write if the file was modified less than 10 seconds ago. A missing file
            // reports lastModified 0, so it is written. Repeated listings inside that window
            // therefore write the cache at most once.
            if (f.lastModified() > System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(10)) {
                return;
            }
            try (ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(f), 8192))) {
                output.writeObject(cache);
            } catch (Exception e) {
                LOGGER.debug("Could not write object holder cache: {}", e.getMessage());
            }
        }
    }

    private File getClcObjectHolderCacheFile() {
        return new File(getDir(), OBJECT_HOLDER_CACHE_FILE_NAME);
    }

    /**
     * A missing file yields an empty OrderList, which makes getList append every object it finds.
     */
    synchronized OrderList readOrderList2() throws PersistenceException {
        File f = getOrderList2File();
        OrderList res = new OrderList();
        if (!f.exists()) {
            return res;
        }
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = input.readLine()) != null) {
                // Splits at the first '*', so a name may itself contain '*'. Examples:
                // "ab12*Report*v2" gives id "ab12" and name "Report*v2"; "ab12*" gives id "ab12"
                // with no name; "ab12" gives only the id.
                int p = line.indexOf((int) '*');
                if (p == -1) {
                    res.idOrder.add(line);
                } else {
                    String id = line.substring(0, p);
                    res.idOrder.add(id);
                    if (p < line.length()-1) {
                        res.id2name.put(id, line.substring(p+1));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // The file can vanish between the exists check and the open; that case is treated like
            // a missing file.
            return res;
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }

    protected File getOrderList2File() {
        return new File(getDir(), ORDERLIST_FILE_NAME);
    }

    protected List<PersistenceStructure> getList() throws PersistenceException {
        return getList(false);
    }

    /**
     * Builds the children in display order. Each directory becomes a child container, which uses
     * the cached id when its .clcinfo timestamp is unchanged; each file goes through read(). With
     * forceIdMapLookUp every child is re-registered in the id index as if its name had changed,
     * which recursive calls use for folders newly found under a changed folder. Objects are then
     * matched to the order list by id, then by name, and the rest are appended.
     */
    protected List<PersistenceStructure> getList(boolean forceIdMapLookUp) throws PersistenceException {
        File[] files = getDir().listFiles(nameFilter);
        // listFiles returns null when the directory is gone or unreadable. The child count is
        // reset and the parent is told its content changed before the exception is thrown.
        if (files == null) {
            count = 0;
            Object o = getParent();
            if (o instanceof AbstractFileSystemPersistenceContainer) {
                AbstractFileSystemPersistenceContainer cont = (AbstractFileSystemPersistenceContainer)o;
                cont.notifyListenersContent();
            }
            throw new PersistenceException("The folder " + getDir().getAbsolutePath() +
                    " is unavailable. It may have been moved or deleted, or read access may be denied.");
        } else {
            count = files.length;
        }
        // Keyed by id, so a later object with the same id replaces the earlier one in this map.
        Map<String,PersistenceStructure> objSet = new HashMap<String,PersistenceStructure>();
        OrderList orderList = readOrderList2();
        ClcObjectHolderCache currentObjectHolderCache = readClcObjectHolderCache();
        // Sized for the expected entries. An old cache of 9 entries gives 9/3*4 = 12, while 2
        // entries give 0 and fall back to the minimum of 8.
        ClcObjectHolderCache newObjectHolderCache = new ClcObjectHolderCache(Math.max(8, currentObjectHolderCache.size() / 3 * 4));
        boolean objectHolderCacheChanged = false;
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                // Removing each match leaves only entries with no file in this listing, and those
                // are what the size check after the loop counts.
                ClcObjectHolderCacheElement cachedObjectHolder = currentObjectHolderCache.remove(fileName);
                if (cachedObjectHolder != null) {
                    File clcinfo = new File(file, ".clcinfo");
                    // For a directory, the cache entry is valid only while the child's .clcinfo
                    // timestamp is unchanged, because that file holds the id stored in the cache.
                    if (cachedObjectHolder.modified != clcinfo.lastModified() || !(cachedObjectHolder.holder instanceof ClcObjectHolder)) {
                        cachedObjectHolder = null;
                    }
                }
                final long lastModified;
                final AbstractFileSystemPersistenceContainer child;
                if (cachedObjectHolder != null) {
                    String cachedId = ((ClcObjectHolder) cachedObjectHolder.holder).getId();
                    child = (AbstractFileSystemPersistenceContainer) createContainer(file, cachedId);
                    lastModified = cachedObjectHolder.modified;
                } else {
                    File clcinfo = new File(file, ".clcinfo");
                    lastModified = clcinfo.lastModified();
                    child = (AbstractFileSystemPersistenceContainer) createContainer(file);
                    objectHolderCacheChanged = true;
                }
                // For a directory, the cache stores a placeholder holder whose only meaningful
                // field is the container id; every other field is empty or zero.
                newObjectHolderCache.put(fileName, new ClcObjectHolderCacheElement(fileName, lastModified, new ClcObjectHolder(child.getId(), "", "", "", "", "", 0, 0, 0, 0L, false)));
                child.parent = this;  // Mark this list as the parent of the element
                String oldId = child.getId();
                if (oldId != null) {
                    // If the order list already maps this id to the same folder name, the folder
                    // counts as unchanged and the index work below is skipped. A missing or
                    // different name means the folder was added, copied or renamed outside the
                    // order list.
                    String lookedUp = orderList.id2name == null ? null : orderList.id2name.get(oldId);
                    if (forceIdMapLookUp || lookedUp == null || !file.getName().equals(lookedUp)) {
                        // An id without this model's location prefix that the model does not know
                        // gets the prefix. setId also rewrites the id inside .clcinfo.
                        if (!oldId.startsWith(PersistenceUtil.getLocationPrepend(getPersistenceModel())) && !getPersistenceModel().exists(oldId)) {
                            child.setId(PersistenceUtil.getIdPrependedWithLocation(getPersistenceModel(), oldId));
                        }
                        FileSystemPersistenceModel.IndexChangeType indexChangeType = getPersistenceModel().addToIdIndex(child, child.getDir());
                        // When the index entry was added or changed, the child gets a fresh
                        // .clcinfo and loses its .acl, so its next permission lookup inherits from
                        // this folder. It is then listed recursively with forced look-ups so that
                        // its descendants are registered too. Only a newly added entry also goes
                        // into the search index.
                        if (indexChangeType != FileSystemPersistenceModel.IndexChangeType.UNCHANGED) {
                            child.writeNewInfoFile();
                            // Remove the ACL file of the child
                            new File(child.getDir(), ACL_FILE_NAME).delete();
                            child.getList(true);
                            if (indexChangeType == FileSystemPersistenceModel.IndexChangeType.ADDED) {
                                getPersistenceModel().index(child, true);
                            }
                        }
                    }
                    // Children without an id are left out of the result.
                    objSet.put(child.getId(), child);
                }
            } else if (file.isFile()) {
                ClcObjectHolderCacheElement cachedObjectHolder = currentObjectHolderCache.remove(fileName);
                long lastModified = file.lastModified();
                if (cachedObjectHolder != null) {
                    // A stored holder whose timestamp differs from the file's is dropped, so the
                    // file is read from disk again.
                    if (cachedObjectHolder.modified != lastModified && cachedObjectHolder.holder instanceof ClcObjectHolder) {
                        cachedObjectHolder = null;
                    }
                }
                // With forced look-up an empty map is passed, so read() finds no id in the order
                // list and registers every file in the id index.
                PersistenceElement elm = read(file, forceIdMapLookUp ? Collections.emptyMap() : orderList.id2name, cachedObjectHolder);
                // A valid cache entry is carried over as it is. A freshly read holder becomes a
                // new entry and marks the cache as changed. Non-holder results, such as plain
                // files, are not cached.
                if (cachedObjectHolder != null) {
                    newObjectHolderCache.put(fileName, cachedObjectHolder);
                } else if (elm instanceof ClcObjectHolder) {
                    newObjectHolderCache.put(fileName, new ClcObjectHolderCacheElement(fileName, lastModified, (ClcObjectHolder) elm));
                    objectHolderCacheChanged = true;
                }
                // Example: a file written 400 ms ago that fails to parse is left out of this
                // listing, while the same failure on a file 2 s old is shown as corrupt.
                if (elm instanceof CorruptClcFileObject && System.currentTimeMillis() - file.lastModified() < 1000) {
                    // Files may appear corrupt while they are being saved.
                    // Corrupt files that have been modified recently are therefore skipped.
                } else {
                    if (elm != null) {
                        // An object already open in memory is reused, so callers see the holder
                        // they are editing, unless the disk copy has a higher save count and is
                        // therefore newer.
                        ClcObject cachedObject = UsageCache.getInstance().getCached(elm.getId());
                        if (cachedObject != null) {
                            ClcObjectHolder cachedHolder = cachedObject.getObjectHolder();
                            // Compare save counts.
                            // If the one we have read off disk is newer, we use that,
                            // otherwise the cached holder is used
                            if (elm instanceof ClcObjectHolder) {
                                if (((ClcObjectHolder)elm).getSaveCount() > cachedObject.getSaveCount()) {
                                    objSet.put(getId(elm), elm);
                                    continue;
                                }
                            }
                            // The in-memory holder is kept but takes the on-disk size, and for
                            // packed objects the compression flag, from the element just read.
                            if (elm instanceof FileObject) {
                                cachedHolder.setFileSize(((FileObject)elm).getFile().length());
                            } else {
                                cachedHolder.setFileSize(((ClcObjectHolder)elm).getFileSize());
                                cachedHolder.setIsCompressed(((ClcObjectHolder)elm).isCompressed());
                            }

                            cachedHolder.setParent(elm.getParent());

                            objSet.put(getId(cachedHolder), cachedHolder);
                        } else {
                            objSet.put(getId(elm), elm);
                        }
                    }
                }
            }
        }
        // The cache is rewritten when any entry was created, or when more than
        // OBJECT_HOLDER_CACHE_DELETION_THRESHOLD entries were left unmatched because their files
        // are gone.
        if (objectHolderCacheChanged || currentObjectHolderCache.size() > OBJECT_HOLDER_CACHE_DELETION_THRESHOLD) {
            writeClcObjectHolderCache(newObjectHolderCache);
        }
        List<PersistenceStructure> newRes = new ArrayList<PersistenceStructure>();
        boolean orderListChanged = false;
        Map<String,PersistenceStructure> objectsByName = null;
        // Walks the stored order so existing objects keep their positions. Each match is removed
        // from objSet, so only newcomers remain for the append step.
        Iterator<String> i = orderList.idOrder.iterator();
        while (i.hasNext()) {
            String id = i.next();
            // Find the object for this orderlist entry, by id or else by name
            PersistenceStructure obj = objSet.get(id);
            // An order-list id that no longer matches, for instance because the object got a new
            // id, can still be matched by the name stored for it, provided the candidate's current
            // id is not listed elsewhere in the order.
            if (obj == null) {
                if (objectsByName == null) {
                    objectsByName = getObjectsByName(objSet);
                }
                String nameFromOrderList = orderList.id2name.get(id);
                PersistenceStructure candidate = objectsByName.get(nameFromOrderList);
                if (candidate != null && !orderList.idOrder.contains(candidate.getId())) {
                    obj = candidate;
                }
            }
             if (obj != null) {
                // The stored name is refreshed so that the next write keeps id and name in step.
                orderList.id2name.put(getId(obj), obj.getName());
                objSet.remove(getId(obj));
                newRes.add(obj);
             } else {
                 String nameFromOrderList = orderList.id2name.get(id);
                 // An unmatched entry is kept while a ".tmp-" file for its name exists, which is
                 // the state between startInsertBefore and commitInsert. Otherwise the entry is
                 // dropped and the file marked for rewriting.
                 File tmpFile = ContainerUtils.getFile(getDir(), ".tmp-" + nameFromOrderList, true);
                 if (!tmpFile.exists()) {
                     // Remove objects from mapping - they are no longer in the folder, so the mapping must be changed
                     i.remove();
                     orderListChanged = true;
                 }
             }
        }
        // Remaining elements after removing from orderlist
        for (PersistenceStructure obj : objSet.values()) {
            // Objects that the order list does not mention go at the end, in HashMap iteration
            // order, which is unspecified.
            newRes.add(obj);
            orderList.idOrder.add(getId(obj));
            orderList.id2name.put(getId(obj), obj.getName());
            orderListChanged = true;
        }
        // The file is rewritten only if an entry was dropped or appended, so a plain listing
        // leaves it untouched.
        if (orderListChanged) {
            writeOrderList2(orderList);
        }
        return newRes;
    }

    /**
     * With duplicate names the last one seen wins. getList builds this map only when an order-list
     * id fails to match.
     */
    private static Map<String, PersistenceStructure> getObjectsByName(Map<String, PersistenceStructure> objSet) {
        Map<String,PersistenceStructure> objectsByName = new HashMap<>();
        for (PersistenceStructure object : objSet.values()) {
            objectsByName.put(object.getName(), object);
        }
        return objectsByName;
    }

    /**
     * A null name maps to the file name "no name", so a path can still be formed.
     */
    private static File getFile(File parentDir, PersistenceStructure struct, boolean addExtension) {
        return ContainerUtils.getFile(parentDir, struct.getName() != null ? struct.getName() : "no name", addExtension);
    }

    /**
     * Reads outside a transaction. Id changes go to a listener that does nothing, and ids are
     * reconciled against the existing model instead of being treated as new.
     */
    protected PersistenceElement read(File file, Map<String, String> id2name, ClcObjectHolderCacheElement cachedElement) {
        return read(file, id2name, cachedElement, IdListener.NOOP, false);
    }

    /**
     * Turns one file into a persistence element. A ".clc" file is taken from the cache entry if
     * one is given, or read from disk otherwise; an unreadable one becomes CorruptClcFileObject,
     * and an unsupported version becomes UnknownClcFileObject. Other files become FileObject.
     * Along the way the holder may get a location-specific id, its stored name is aligned with the
     * file name, the file may be renamed to the legal form of its name, and new entries go into
     * the id and search indexes. treatAsNew is set for imports.
     */
    private PersistenceElement read(File file, Map<String, String> id2name, ClcObjectHolderCacheElement cachedElement, IdListener idListener, boolean treatAsNew) {
        Object o = null;
        boolean addToLuceneIndex = false;
        if (file.getName().endsWith(CLC_EXTENSION)) {
            // The packed file is opened only when something calls get(), so a cache hit opens
            // nothing.
            try (LazyPackedFile pf = new LazyPackedFile(file)) {
                final Object mainObject;
                // The compression flag stored next to the cached holder is applied to it.
                if (cachedElement != null) {
                    mainObject = cachedElement.holder;
                    if (mainObject instanceof ClcObjectHolder) {
                        ((ClcObjectHolder) mainObject).setIsCompressed(cachedElement.compressed);
                    }
                } else {
                    mainObject = pf.get().readMainObject();
                }
                if (mainObject instanceof ClcObjectHolder) {
                    ClcObjectHolder holder = (ClcObjectHolder) mainObject;
                    String idFromFile = holder.getId();
                    String filename = file.getName();
                    // Strips the four characters of ".clc"; for example, "reads.clc" gives
                    // "reads".
                    String filenameWithoutExtension = filename.substring(0, filename.length() - 4);
                    // The id is replaced by one prefixed with this model's location when the order
                    // list does not know it and either the file is being imported or the id is
                    // foreign, meaning it has no location prefix and the model does not know it.
                    // The static preserveIdsOnInsert flag turns this off.
                    if (((id2name == null || !id2name.containsKey(idFromFile))
                          && (treatAsNew
                          || (!idFromFile.startsWith(PersistenceUtil.getLocationPrepend(getPersistenceModel()))
                          && !getPersistenceModel().exists(idFromFile))))
                            && !FileSystemPersistenceModel.preserveIdsOnInsert) {
                        holder.setId(PersistenceUtil.getIdPrependedWithLocation(getPersistenceModel(), idFromFile));
                    }
                    // Looks up by the possibly new id, so a freshly prefixed id normally misses
                    // the order list and leads to an index update.
                    String lookedUp = id2name == null ? null : id2name.get(holder.getId());

                    // The id index is touched only when the order list has no name for the id, or
                    // that name made legal differs from the file name. The result decides whether
                    // the search index needs the object as well.
                    if (lookedUp == null || !filenameWithoutExtension.equals(ContainerUtils.getLegalName(lookedUp, false))) {
                        addToLuceneIndex = getPersistenceModel().addToIdIndex(holder, file) == FileSystemPersistenceModel.IndexChangeType.ADDED;
                    }

                    // Keep the stored name in line with the file name
                    if (cachedElement == null && !getFile(getDir(), holder, true).getName().equals(filename)) {
                        // The file name wins. The holder and any open copy take it without
                        // recording an undo step, and the holder is written back so that the file
                        // agrees.
                        holder.setName(filenameWithoutExtension);
                        ClcObject cachedObject = UsageCache.getInstance().getCached(holder.getId());
                        if (cachedObject != null) {
                            cachedObject.startNoUndoBlock();
                            cachedObject.setName(holder.getName());
                            cachedObject.endNoUndoBlock();
                        }
                        pf.get().writeMainObject(holder);
                    }

                    // Imported or re-identified holders belong to this container from now on.
                    if (treatAsNew || !idFromFile.equals(holder.getId())) {
                        holder.setParent(this);
                    }
                    if (!idFromFile.equals(holder.getId())) {
                        if (treatAsNew) {
                            // For imports, attributes that cannot be derived from the file are
                            // cleared before the holder is rewritten under its new id.
                            removeNonDerivableAttributes(holder);
                        }
                        pf.get().writeMainObject(holder);
                        // Reports the old id, the new id and the type. Inside a transaction this
                        // reaches its idChanged; outside one it goes to NOOP.
                        idListener.idChanged(idFromFile, holder.getId(), holder.getTypeString());
                    }
                    // mainObject must contain lazy references that also are holders if this can contain lazy references at all
                    for (LazyReference<?> reference : ((LazyReferenceUser)holder).getLazyChildren()) {
                        ((RootLazyReference)reference).setMainObject(holder);
                    }
                    // Only a disk read knows the compression setting of the file; for a cache hit
                    // it was restored above.
                    if (cachedElement == null) {
                        holder.setIsCompressed(pf.get().isCompressionEnabledInThisFile());
                    }
                }

                // The object is null if there was an object, but for some
                // reason, we were not able to load it.
                // In that case, show a special corrupt file value.
                o = (PersistenceElement) mainObject;
                // After a disk read, if the legal file name for the object's name differs from the
                // actual name and is free, the file is renamed to it and indexed under the new
                // path. A failed rename is only logged.
                if (o != null) {
                    if (cachedElement == null) {
                        File truncatedFile = getFile(getDir(), (PersistenceStructure) o, true);
                        if (!truncatedFile.exists() && !truncatedFile.getName().equals(file.getName())) {
                            if (!file.renameTo(truncatedFile)) {
                               LOGGER.error("read(): Failed to rename " + file + " to " + truncatedFile);
                            }
                            addToLuceneIndex |= getPersistenceModel().addToIdIndex((PersistenceStructure) o, truncatedFile) == FileSystemPersistenceModel.IndexChangeType.ADDED;
                        }
                    }
                } else {
                    // A null main object means the file opened but held nothing usable.
                    o = new CorruptClcFileObject(file);
                }
                ((PersistenceElement)o).setParent(this);
                // Holders whose type is UnknownClcFileObject are wrapped so that the result keeps
                // both the path and the original holder.
                if (((PersistenceElement) o).getType().equals(UnknownClcFileObject.class)) {
                    o = new UnknownClcFileObject(file, (ClcObjectHolder) o);
                }
                // Linked-data objects need their companion folder. If that folder is missing while
                // the file says linked data is enabled, the object is shown as corrupt.
                if (AbstractLinkedDataClcObject.class.isAssignableFrom(((PersistenceElement) o).getType())) {
                    File linkedFolder = LinkedDataClcObjectUtils.getLinkedFolder(file.toPath()).toFile();
                    if (!linkedFolder.exists() && pf.get().isLinkedDataEnabled()) {
                        o = new CorruptClcFileObject(file);
                    }
                }
            } catch (UnknownPackedFileVersionException e) {
                // A file in an unsupported format version is shown as unknown, with no holder,
                // rather than as corrupt.
                o = new UnknownClcFileObject(file, null);
            } catch (ClassNotFoundException | IOException | RuntimeException e) {
                // Any other failure, including runtime exceptions during deserialization, yields a
                // corrupt-file placeholder instead of failing the whole listing.
                o = new CorruptClcFileObject(file);
            }
        }

        // Non-".clc" files reach this point with nothing read and become plain FileObjects.
        if (o == null) {
            FileObject fo = new FileObject(file);
            o = fo;
        }
        if ( ((PersistenceElement) o).getType().getName().equals(UnknownClcFileObject.class.getName()) &&
              o instanceof ClcObjectHolder) {
          o = new UnknownClcFileObject(file, (ClcObjectHolder) o);
        }
        // Plain files are registered in the id index under their own path; a new entry also
        // triggers search indexing.
        if (o instanceof FileObject) {
            addToLuceneIndex |= getPersistenceModel().addToIdIndex((PersistenceStructure) o, file) == FileSystemPersistenceModel.IndexChangeType.ADDED;
        }
        ((PersistenceElement)o).setParent(this);
        // An object without a name takes the full file name, extension included, without an undo
        // step.
        if (((PersistenceElement)o).getName() == null) {
            ClcObject clcObject = ((PersistenceElement) o).getObject();
            clcObject.startNoUndoBlock();
            clcObject.setName(file.getName());
            clcObject.endNoUndoBlock();
        }
        // Search index failures are logged, so one bad object does not stop the listing.
        if (addToLuceneIndex) {
            try {
                getPersistenceModel().index((PersistenceStructure)o, true);
            } catch (Exception e) {
                LOGGER.error(((PersistenceElement) o).getName() + " could not be indexed: " + e.getMessage());
            }
        }

        // Update the size of the ClcObjectHolder
        if (o instanceof ClcObjectHolder) {
            // The reported size covers the file plus, for linked-data objects, the size of the
            // companion folder.
            long fileSize = file.length();
            if (AbstractLinkedDataClcObject.class.isAssignableFrom(((PersistenceElement) o).getType())) {
                fileSize += LinkedDataClcObjectUtils.getSizeOfLinkedFolder(file.toPath());
            }
            ((ClcObjectHolder) o).setFileSize(fileSize);
        } else if (o instanceof AbstractClcObject) {
            AbstractClcObject object = (AbstractClcObject) o;
            object.getObjectHolder().setFileSize(file.length());
        }

        return (PersistenceElement)o;
    }

    /** Makes a filename unique. The parameter will probably not point to the same file as the
     * destination file of the returned pair.
     *
     * @param f  A file not existing in the file system
     * @param globallyUnique Only relevant to imported files. If true, file will not be added if it exists in the persistence model
     * @return A created temporary file and the unique destination file
     */
    final TempFilePair makeFilenameUnique(File f, boolean globallyUnique) throws PersistenceException {
        // Get extension
        String nameWithoutExtension = f.getName();
        // Splits at the last dot. For example, "data.tar.gz" gives base "data.tar" and extension
        // ".gz"; a name without a dot gets an empty extension.
        String extension = "";
        int dotPos = nameWithoutExtension.lastIndexOf('.');
        if (dotPos != -1) {
            extension = nameWithoutExtension.substring(dotPos);
            nameWithoutExtension = nameWithoutExtension.substring(0,dotPos);
        }

        File newFile = f;
        // Names are tried as base, base-1, base-2 and so on, each with a matching ".tmp-" file,
        // all passed through ContainerUtils.getLegalName. A candidate wins only when the
        // destination does not exist, the model does not already contain its name if
        // globallyUnique is set, and createNewFile on the temporary file succeeds. createNewFile
        // is atomic, so concurrent callers cannot claim the same name. Example: if "data.txt"
        // exists, "data-1.txt" is chosen and ".tmp-data-1.txt" is created.
        File tmpFile = new File(newFile.getParentFile(), ContainerUtils.getLegalName(".tmp-"+ nameWithoutExtension, false) + extension);
        int count = 0;
        File parentDir = f.getParentFile();
        while (true) {
            try {
            if (!fileExists(newFile) && (!globallyUnique || !persistenceModelContains(newFile.getName())) && tmpFile.createNewFile()) {
                break;
            }
            } catch (IOException e) {
                // An I/O error from createNewFile ends the search instead of moving on to further
                // names.
                throw new PersistenceException("Write error when trying to create " + tmpFile.getAbsolutePath() + ": " + e);
            }
            count++;
            newFile = new File(parentDir, ContainerUtils.getLegalName(nameWithoutExtension + "-" + count, false) + extension);
            tmpFile = new File(newFile.getParentFile(), ContainerUtils.getLegalName(".tmp-" + nameWithoutExtension + "-" + count, false) + extension);
        }
        return new TempFilePair(tmpFile, newFile);
    }

    /** Copies the file via the temporary file of the pair and moves it to the destination file,
     * without uncompressing it.
     * @param toBeCopied
     * @param newFilePair
     * @param progress
     * @throws PersistenceException
     * @throws InterruptedException
     */
    private static void copyViaTmpFile(File toBeCopied, TempFilePair newFilePair, Activity progress)
            throws PersistenceException, InterruptedException {
        // Copies without uncompressing and renames to the destination in the same call.
        copyViaTmpFile(toBeCopied, newFilePair, progress, false, true);
    }

    /**
     * Brings an external file into this directory under a unique name. Non-".clc" files must also
     * avoid names the model already contains. A file that may be given up is renamed when possible
     * and copied otherwise. In both cases cleanup removes the reserved temporary file, unless the
     * copy already renamed it to the destination.
     */
    protected File copyExternalFile(File f, boolean keepOriginalFile, Activity progress) throws PersistenceException, InterruptedException {
        TempFilePair newFilePair = makeFilenameUnique(new File(getDir(), f.getName()), !f.getName().toLowerCase().endsWith(".clc"));
        File newFile = newFilePair.destinationFile;
        try {
            if (keepOriginalFile) {
                // Copy file if original file should be kept
                copyViaTmpFile(f, newFilePair, progress);
            } else {
                boolean successfulRename = f.renameTo(newFile);
                if (!successfulRename) {
                    // We could not rename, so copy instead
                    copyViaTmpFile(f, newFilePair, progress);
                }
            }
            // count is the child count of this container; it is raised only once the file is in
            // place.
            count++;
        } finally {
            newFilePair.cleanup();
        }
        return newFile;
    }


    /** Use this when moving files to a persistence container. If one process uses one temp file,
     * it can delete the file if the export or move is not successful. However, if two processes export to
     * the same temp file, one process can delete the file while the other is still writing to it.
     * @param finishedFile The file that we want to make by exporting or moving other files.
     * @return The temp file that we should write to.
     */
    protected static File getTmpSaveFile(File finishedFile) {
        // The temporary name is ".tmp-" plus the final name in the same directory; for example,
        // "reads.clc" gives ".tmp-reads.clc". The leading dot hides it from nameFilter, so
        // listings do not show it.
        return new File(finishedFile.getParentFile(), ".tmp-" + finishedFile.getName());
    }

    /**
     * Writes the object to a standalone packed file with linked data disabled, then moves it over
     * the destination while holding the path lock. Write and move errors are logged or swallowed
     * rather than passed to the caller.
     */
    public static void exportLinkedDataClcObject(ClcObject o, File destination, Activity activity) {
        activity.setCurrentActivity("Exporting");
        File tmpFile = getTmpSaveFile(destination);
        try {
            ClcObjectHolder holder = o.getObjectHolder();
            // Holders below object version 3 are raised to 3 before being written.
            if (holder.getObjectVersion() < 3) {
                holder.setObjectVersion(3);
            }
            PackedFile pf = null;
            try {
                pf = PackedFileImpl.getPackedFile(tmpFile);
                pf.setLinkedDataEnabled(false);
                ContainerUtils.writeToPackedFile(true, o, pf, activity, true);
            } finally {
                if (pf != null) {
                    pf.close();
                }
            }
            if (FileSystemPersistenceModel.LOGGER.isDebugEnabled()) {
                FileSystemPersistenceModel.LOGGER.debug(String.format("Wrote %,d bytes to %s", tmpFile.length(), tmpFile.getAbsolutePath()));
            }
        } catch (IOException | PersistenceIntegrityException e) {
            FileSystemPersistenceModel.LOGGER.debug("Exception when writing packed file: ", e);
            tmpFile.delete();
        }
        boolean renameSuccess = false;
        lockTmpSaveFile(tmpFile);
        try {
            PackedFileImpl.move(tmpFile, destination);
            renameSuccess = true;
        } catch (IOException e) {
            // Ignore, the temporary file is deleted below
        } finally {
            unlockTmpSaveFile(tmpFile);
        }
        if (!renameSuccess) {
            tmpFile.delete();
        }
    }

    /**
     * @param o The object (or might be a container!) to write to file
     * @throws PersistenceException If the object could not be written
     * @param reference The element to insert BEFORE, or null if nothing
     * @param measurer Progress for measuring insert progress.
     */
    protected void writeObjectToMedia(ClcObject o, PersistenceStructure reference, Activity measurer) throws PersistenceException {
        // Writes a new object into this container. findUniqueName reserves "<name>.clc" and its
        // ".tmp-" file and registers the element in the id index. The object is renamed to the
        // chosen name, written to the temporary file and moved into place, and then the order list
        // and the search index are updated.
        checkWritePermission();

        measurer.setCurrentActivity("Finding unique name");
        String newName = findUniqueName(o);
        if (newName.indexOf('/') != -1) {
            newName = newName.replaceAll("/", "_");
        }
        if (newName.startsWith(".")) {
            newName = "_" + newName.substring(1);
        }
        if (!o.getName().equals(newName)) {
            final String finalNewName = newName;
            try {
                // The rename runs on the event-dispatch thread, and this thread waits for it. It
                // is wrapped in a no-undo block so that it does not appear as an undo step; an
                // interruption is only logged.
                Edt.executeAndWait(() -> {
                    o.startNoUndoBlock();
                    o.setName(finalNewName);
                    o.endNoUndoBlock();
                });
            } catch (InterruptedException e) {
                LOGGER.warn("", e);
            }   
        }
        measurer.setCurrentActivity("Indexing");
        // The search document is built from the in-memory object before writing, and it is
        // committed only after the file and the order list exist.
        LuceneDocument doc = getPersistenceModel().indexToDocument(o, this);

        // The parent is set to this container while writing
        measurer.setCurrentActivity("Saving");
        // The previous parent is kept so it can be restored if writing fails.
        PersistenceContainer oldParent = o.getParent();
        o.setParent(this);
        File finishedFile = ContainerUtils.getFile(getDir(), newName, true);
        File tmpFile = getTmpSaveFile(finishedFile);
        try {
            measurer.setCurrentActivity("Saving");
            ClcObjectHolder holder = o.getObjectHolder();
            if (holder.getObjectVersion() < 3) {
                holder.setObjectVersion(3);
            }
            ContainerUtils.writeToPackedFile(true, o, tmpFile, measurer, true);
            if (FileSystemPersistenceModel.LOGGER.isDebugEnabled()) {
                FileSystemPersistenceModel.LOGGER.debug(String.format("Wrote %,d bytes to %s", tmpFile.length(), tmpFile.getAbsolutePath()));
            }
        } catch (IOException | PersistenceIntegrityException e) {
            // On a write failure the earlier steps are undone: the parent is restored, the id
            // index entry removed, and the temporary file and any temporary linked folder deleted.
            FileSystemPersistenceModel.LOGGER.debug("Exception when writing packed file: ", e);
            o.setParent(oldParent);
            getPersistenceModel().removeFromIdIndex(o);
            tmpFile.delete();
            if (AbstractLinkedDataClcObject.class.isAssignableFrom(o.getType())) {
                LinkedDataClcObjectUtils.deleteLinkedFolder(tmpFile.toPath());
            }
            throw new PersistenceException("Error writing to the file " + tmpFile.getAbsolutePath(), e);
        }

        boolean renameSuccess = false;
        // fetchLazyObject takes the same path lock before it falls back to reading a temporary
        // file.
        lockTmpSaveFile(tmpFile);
        try {
            // The linked folder is moved first, so by the time the packed file appears under its
            // final name, its folder is already in place.
            if (AbstractLinkedDataClcObject.class.isAssignableFrom(o.getType())) {
                Path linkedSrc = LinkedDataClcObjectUtils.getLinkedFolder(tmpFile.toPath());
                if (linkedSrc.toFile().exists()) {
                    Path linkedDst = LinkedDataClcObjectUtils.getLinkedFolder(finishedFile.toPath());
                    try {
                        Files.move(linkedSrc, linkedDst, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e) {
                        // Fall back to a non-atomic move
                        Files.move(linkedSrc, linkedDst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            PackedFileImpl.move(tmpFile, finishedFile);
            renameSuccess = true;
        } catch (IOException e) {
            // Ignore, the temporary file is deleted below
        } finally {
            unlockTmpSaveFile(tmpFile);
        }
        if (!renameSuccess) {
            tmpFile.delete();
            if (AbstractLinkedDataClcObject.class.isAssignableFrom(o.getType())) {
                LinkedDataClcObjectUtils.deleteLinkedFolder(tmpFile.toPath());
            }
            throw new PersistenceException("Could not rename tmp file");
        }

        // Without a reference the entry is simply appended. With one, the whole order list is
        // read, changed and rewritten under orderListLock, so that two such edits in this
        // container do not overwrite each other.
        if (reference == null) {
            appendToOrderList(o.getObjectHolder().getId(), o.getObjectHolder().getName());
        } else {
            synchronized (orderListLock) {
                OrderList orderList = readOrderList2();
                insertInOrderList(orderList.idOrder, o.getObjectHolder(), reference);
                orderList.id2name.put(o.getObjectHolder().getId(), o.getObjectHolder().getName());
                writeOrderList2(orderList);
            }
        }
        measurer.setCurrentActivity("Writing index");
        getPersistenceModel().index(doc, false);
    }

    /**
     * The new name is appended with an integer if it is not unique
     */
     protected String findUniqueName(PersistenceElement pElm) throws PersistenceException {

        // Reserves a name by creating both "<name>.clc" and ".tmp-<name>.clc" with createNewFile,
        // moving to "<name>-1", "<name>-2" and so on while either already exists. For example,
        // with "reads.clc" present, "reads-1" is chosen. Afterwards the empty main file is
        // deleted, the temporary file stays behind as the reservation the writer fills, and the
        // element is added to the id index under the final path.
        String origName = pElm.getName();
        if (origName == null) {
            throw new PersistenceException("Name should not be null: " + pElm.getType());
        }

        String newName = origName;
        File file = ContainerUtils.getFile(getDir(), newName, true);
        File tmpFile = getTmpSaveFile(file);

        // Synchronize around the loop to avoid conflicts between threads
        synchronized(this) {
            boolean success;
            int count = 0;
            while(true) {
                // Both paths must be free, so an object still being written under
                // ".tmp-<name>.clc" also blocks the name.
                if (!fileExists(file) && !fileExists(tmpFile)) {
                    try {
                        // If the main file gets created but the temporary file does not, the loop
                        // retries, finds the main file present and moves on to the next suffix.
                        success = file.createNewFile() && tmpFile.createNewFile();
                        if (!success) {
                            FileSystemPersistenceModel.LOGGER.info("Someone beat us to create {}, trying again.", file);
                        }
                    } catch (IOException e1) {
                        // I/O errors during creation are reported as an access or permission
                        // problem.
                        throw new OperationNotAllowedException("Could not create the file " + file.getAbsolutePath() + ".\n\nPlease check your access and write permissions.", e1);
                    }
                    if (success) {
                        FileSystemPersistenceModel.LOGGER.trace("findUniqueName({}) => {}", pElm, file);
                        break;
                    }
                } else {
                    count++;
                    newName = origName + "-" + count;
                    file = ContainerUtils.getFile(getDir(), newName, true);
                    tmpFile = getTmpSaveFile(file);
                }
            }
        }
        // A failure to delete the placeholder is only logged.
        if (!file.delete()) {
            LOGGER.error("findUniqueName(): Failed to delete " + file);
        }

        // Add the element already here so that any children in the tree are correctly
        // related to the parent
        getPersistenceModel().addToIdIndex(pElm, file);
        return newName;
    }

    /**
     * Two containers are equal when they have the same runtime class and the same directory. The
     * other side's directory is read through getDir(), so it may be re-resolved during the
     * comparison.
     */
    @Override
	public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(this.getClass())) {
            return false;
        }
        AbstractFileSystemPersistenceContainer cont = (AbstractFileSystemPersistenceContainer)o;
        if(dir == null) {
            return cont.getDir() == null;
        }

        return dir.equals(cont.getDir());
    }

    /**
     * The hash follows the current dir field, so it changes when the container is renamed or
     * moved.
     */
    @Override
	public int hashCode() {
        return dir.hashCode();
    }

    /**
     * Rebuilds the order list in name order using FolderSortComparator. On Mac everything is
     * sorted together; elsewhere folders come before files. Ids from the old order list whose
     * names belong to in-progress ".tmp-<name>.clc" inserts are appended at the end, so those
     * inserts keep their entries.
     */
    @Override
	public void sort(
		PersistenceTransaction t) throws PersistenceException {
        checkWritePermission();
        boolean foldersFirst = Platform.getCurrentPlatform() != Platform.MAC; // Folders should come first when listing
        
        String[] filenames = getDir().list(NAME_FILTER_INCL_TMP);
        // For temporary files, remember which objects we have been inserting before
        List<String> sortedFilenames = new ArrayList<String>();
        Set<String> tmpFilenames = new HashSet<String>();
        for (String filename : filenames) {
          // Temporary files are not sorted. Only the base name of a ".tmp-<name>.clc" file is
          // remembered; for example, ".tmp-reads.clc" gives "reads".
          if (filename.startsWith(".tmp-")) {
            if (filename.endsWith(".clc")) {
              tmpFilenames.add( filename.substring(".tmp-".length(), filename.length() - ".clc".length()) );
            }
          } else {
            sortedFilenames.add(filename);
          }
        }
        Collections.sort(sortedFilenames, FolderSortComparator.INSTANCE);
        List<String> orderListFolders = new ArrayList<String>();
        List<String> orderListFiles = new ArrayList<String>();
        for(String filename : sortedFilenames) {
        	File f = new File(getDir(), filename);
            PersistenceStructure s = null;
            if (f.isDirectory()) {
                s = createContainer(f);
            } else {
                // Files are read with no order-list map and no cache, so sorting also registers
                // each file in the id index.
                s = read(f, null, null);
            }
            if (s != null) {
                // When foldersFirst is false, files also go into orderListFolders, which keeps one
                // combined sorted list.
                if ( !foldersFirst || f.isDirectory() ) {
                    orderListFolders.add( s.getId() );
                } else {
                    orderListFiles.add( s.getId() );
                }
            }
        }
        synchronized (orderListLock) {
            OrderList orderList = readOrderList2();
            orderListFolders.addAll(orderListFiles);

            // Matching uses the names stored in the old order list, so an in-progress insert with
            // a matching name keeps its id.
            for (Map.Entry<String, String> orderListEntry : orderList.id2name.entrySet()) {
              if (tmpFilenames.contains(orderListEntry.getValue())) {
                orderListFolders.add(orderListEntry.getKey());
              }
            }

            // Names stay in id2name, but writeOrderList2 writes only the ids in the new order.
            orderList.idOrder = orderListFolders;
            writeOrderList2(orderList);
        }
        if (t == null) {
            notifyListenersContent();
        } else {
            ((PersistenceTransactionImpl)t).contentChanged(this);
        }
    }

    /**
     * Runs without progress reporting and wraps an interruption in a PersistenceException.
     */
    @Override
	public File export(PersistenceStructure struct, File destination, PersistenceTransaction t) throws PersistenceException {
        try {
            return exportImpl(struct, destination, t, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public File export(PersistenceStructure struct, File destinationDir, PersistenceTransaction t, Activity activity) throws PersistenceException, InterruptedException {
        return exportImpl(struct, destinationDir, t, activity);
    }

    /**
     * Creates a directory named after the container under destination and exports each child into
     * it through the container's own export, which recurses into subfolders. A failed mkdir, for
     * example because the directory already exists, is only logged, and the export continues.
     */
    private static File exportContainer(PersistenceContainer container, File destination, PersistenceTransaction t, Activity activity) throws PersistenceException, InterruptedException {
        File dst = new File(destination, container.getName());
        if (!dst.mkdir()) {
            LOGGER.error("exportContainer(): Failed to make directory " + dst);
        }
        Iterator<PersistenceStructure> list = container.list();
        while (list.hasNext()) {
            container.export(list.next(), dst, t, activity);
        }
        return dst;
    }

    /**
     * Exports one structure into destination and returns the file or directory created. Folders
     * recurse through exportContainer, linked-data objects are rewritten as standalone packed
     * files, and anything else is copied byte for byte from its file.
     */
    private File exportImpl(PersistenceStructure struct, File destination, PersistenceTransaction t, Activity activity) throws PersistenceException, InterruptedException {
        checkReadPermission();
        // Make directories if they do not exist
        if (!destination.exists() && !destination.mkdirs()) {
            LOGGER.error("exportImpl(): Failed to make directories " + destination);
        }
        File file;
        // Plain files carry their own path; other objects are located as "<name>.clc" in this
        // container.
        if (struct instanceof FileObject) {
            FileObject fo = (FileObject) struct;
            file = fo.getFile();
        } else {
            file = ContainerUtils.getFile( getDir(), struct.getName(), true );
        }
        try {
            File dst;
            if(struct instanceof FolderContainer) {
                dst = exportContainer((FolderContainer)struct, destination, t, activity);
            } else if(struct instanceof FolderObject) {
                PersistenceContainer container = ((FolderObject)struct).getPersistenceContainer();
                dst = exportContainer(container, destination, t, activity);
            } else if (AbstractLinkedDataClcObject.class.isAssignableFrom(struct.getType())) {
                dst = new File(destination, file.getName());
                exportLinkedDataClcObject(struct.getObject(), dst, activity);
            } else {
                dst = new File(destination, file.getName());
                FileUtil.copyFile(file, dst, activity);
            }
            activity.setProgress(1.0);
            return dst;
        } catch (IOException e) {
            throw new PersistenceException("Error during export to the file " + destination.getAbsolutePath(), e);
        }
    }

    /**
     * Creates a subfolder called name, or name-1, name-2 and so on if taken, and places it before
     * reference in the order. createDir throws FileAlreadyExistsException when another thread or
     * process made the folder first; the loop then sees the folder exists and tries the next
     * suffix.
     */
    @Override
	public PersistenceContainer createContainerBefore( String name, PersistenceTransaction t, PersistenceStructure reference)
            throws PersistenceException {
        checkWritePermission();
        // A leading dot would hide the folder from nameFilter, so it is replaced; for example,
        // ".data" becomes "_data".
        if (name.startsWith(".")) {
            name = "_" + name.substring(1); // Folder names may not start with '.'
        }
        File dir = ContainerUtils.getFile( getDir(), name, false ); // We cannot overwrite a folder
        FolderContainerImpl res = null;
        synchronized(this) {
            int count = 0;
            boolean uniqueDirCreated = false;
            while(true) {
                if (dir.exists()) {
                    count++;
                    dir = ContainerUtils.getFile(getDir(), name + "-" + count, false);
                } else {
                    res = new FolderContainerImpl(this, dir);
                    try {
                        res.createDir();
                        uniqueDirCreated = true;
                    } catch (FileAlreadyExistsException e) {
                        // If another thread beat us to creating the dir, we'll try again with a different name.
                    }
                    if (uniqueDirCreated) {
                        break;
                    }
                }
            }
            // The new folder starts with a copy of this folder's ACL entries; any failure to read
            // or write them is ignored.
            try {
                ((AbstractFileSystemPersistenceContainer) res).writePermissionsList(getPermissionsLocal());
            } catch (IOException e) {
                // ignored
            }

        }
        if (reference == null) {
            appendToOrderList(res.getId(), res.getName());
        } else {
            synchronized (orderListLock) {
                OrderList orderList = readOrderList2();
                insertInOrderList(orderList.idOrder, res, reference);
                orderList.id2name.put(res.getId(), res.getName());
                writeOrderList2(orderList);
            }
        }
        count++;
        if (t == null) {
            PersistenceStructure inserted = res;
            PersistenceStructure before = reference;
            notifyListenersInserted(new PersistenceStructure[] { inserted }, before);
        } else {
            ((PersistenceTransactionImpl)t).inserted(this, res, reference);
        }
        // The id index and the search index are updated last, after listeners or the transaction
        // have been told.
        getPersistenceModel().addToIdIndex(res, dir);
        getPersistenceModel().index(res, false);
        return res;
    }

    /**
     * Like createContainerBefore, but an existing folder of that name is reused instead of getting
     * a suffix, and the returned container reads that folder's id from its .clcinfo. In both cases
     * the folder is then added to the order list and to the child count.
     */
    @Override
	public PersistenceContainer createContainerBeforeIfNotExist(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        checkWritePermission();
        if (name.startsWith(".")) {
            name = "_" + name.substring(1); // Folder names may not start with '.'
        }
        File dir = ContainerUtils.getFile( getDir(), name, false ); // We cannot overwrite a folder
        FolderContainerImpl res = null;
        synchronized(this) {
            // A FileAlreadyExistsException here means another creator won the race; the folder
            // exists either way.
            if (!dir.exists()) {
                try {
                    dir = ContainerUtils.getFile( getDir(), name, false ); // We cannot overwrite a folder
                    res = new FolderContainerImpl(this, dir);
                    res.createDir();
                } catch (FileAlreadyExistsException e) {
                	
                }

            }
            // We know for sure that the dir now exists because if we get a FileAlreadyExistsException
            // inside the synchronized block, the dir exists.
            res = new FolderContainerImpl(this, dir);
        }
        if (reference == null) {
            appendToOrderList(res.getId(), res.getName());
        } else {
            synchronized (orderListLock) {
                OrderList orderList = readOrderList2();
                insertInOrderList(orderList.idOrder, res, reference);
                orderList.id2name.put(res.getId(), res.getName());
                writeOrderList2(orderList);
            }
        }
        count++;
        if (t == null) {
            PersistenceStructure inserted = res;
            PersistenceStructure before = reference;
            notifyListenersInserted(new PersistenceStructure[] { inserted }, before);
        } else {
            ((PersistenceTransactionImpl)t).inserted(this, res, reference);
        }
        getPersistenceModel().addToIdIndex(res, dir);
        getPersistenceModel().index(res, false);
        return res;
    }

	/**
	 * The recycle bin can be listed without a read-permission check.
	 */
	@Override
	public Iterator<PersistenceStructure> list() throws PersistenceException {
        if (! (this instanceof RecycleBin) ) {
            checkReadPermission();
        }
        return getList().iterator();
    }

    /**
     * Moves src to dest, or to "<base>-N<ext>" in this container's directory when dest is taken;
     * for example, with "reads.clc" taken the result is "reads-1.clc". If Files.move fails for a
     * directory, for instance across file systems, the directory is recreated and its entries
     * moved one by one through this method. The source is then emptied and deleted.
     */
    private File moveFile(File src, File dest) throws PersistenceException {
        // Get rid of the file extension
        File realDest = new File(dest.getAbsolutePath());
        String nameWithoutExtension = realDest.getName();
        String extension = "";
        int dotPos = nameWithoutExtension.lastIndexOf('.');
        if (dotPos != -1) {
            extension = nameWithoutExtension.substring(dotPos);
            nameWithoutExtension = nameWithoutExtension.substring(0,dotPos);
        }
        synchronized(this) {
            int count = 0;
            while(realDest.exists()) {
                count++;
                realDest = new File(getDir(), nameWithoutExtension + "-" + count + extension);
            }
            try {
                Files.move(Paths.get(src.getAbsolutePath()), Paths.get(realDest.getAbsolutePath()));
            } catch (IOException e) {
                if (src.isDirectory()) {
                    // We must move files one by one
                    boolean success = realDest.mkdir();
                    if (!success) {
                        throw new OperationNotAllowedException("Could not create folder " + src.getName() + " in " + dest.getAbsolutePath(), e);
                    }
                    // The per-entry move includes hidden files such as .clcinfo and .acl; only the
                    // names in excludeList are skipped.
                    File[] files = src.listFiles(new FilenameFilter() {

                      @Override
                        public boolean accept(File dir, String name) {
                            return !excludeList.contains(name);
                        }

                    });
                    for (int i = 0; i < files.length; i++) {
                        moveFile(files[i], new File(realDest, files[i].getName()));
                    }
                    FileUtil.deleteContents(src);
                    success = src.delete();
                    if (!success) {
                        this.count++;
                        throw new OperationNotAllowedException("Could not delete source folder " + src.getAbsolutePath(), e);
                    }
                } else {
                    throw new OperationNotAllowedException("Could not move the file " + src.getName() + " to " + dest.getAbsolutePath(), e);
                }
            }
        }
        count++;
        return realDest;
    }

    /**
     * Handles three cases. An object from another model, or from a container not backed by this
     * file system, is copied in through insertBefore and reindexed. An object already in this
     * container is only reordered. An object from another folder of the same model is moved on
     * disk, renamed if a suffix was needed, and both order lists, the id index and the child
     * counts are updated.
     */
    @Override
	public void moveBefore( PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference)
        throws PersistenceException {
        // Remember the old parent, as it changes when inserting the object into the new location
        PersistenceContainer oldParent = object.getParent();
        if (object instanceof PersistenceModel) {
            throw new OperationNotAllowedException("Cannot insert a location into another location");
        }
        // Moving into the recycle bin needs no write permission on the bin itself. The source
        // folder, and for folders the moved folder too, must still be writable.
        if (!(this instanceof RecycleBin)) {
            checkWritePermission();
        }
        if (oldParent != null) {
            oldParent.checkWritePermission();
        }
        if (object instanceof PermissionContainer) {
            ((PermissionContainer)object).checkWritePermission();
        }

        // First handle if source is not FileSystemPersistenceContainer
        if(oldParent != null && !oldParent.getPersistenceModel().getId().equals(this.getPersistenceModel().getId()) ) {
            insertBefore(object, t, reference);
            updateSearchIndex(object);
            return; // no update in correct order list as not possible
        } else
        if ( !(oldParent instanceof AbstractFileSystemPersistenceContainer) ) {
            insertBefore(object, t, reference);
            updateSearchIndex(object);
            return; // no update in correct order list as not possible
        }

        // Then handle that source is AbstractFileSystemPersistenceContainer
        if (equals(oldParent)) {
            synchronized (orderListLock) {
                OrderList orderList = readOrderList2();
                moveInOrderList(orderList.idOrder, object, reference, true);
                writeOrderList2(orderList);
            }
        } else {
            File dest = null;
            File src = null;
            String newName = object.getName();
            if (object instanceof PersistenceModel) { throw new OperationNotAllowedException("Cannot insert a location into another location"); }
            File realDest;
            if (object instanceof AbstractFileSystemPersistenceContainer) {
                src = ((AbstractFileSystemPersistenceContainer)object).getDir();
                dest = ContainerUtils.getFile(getDir(), object.getName(), false);
                { PersistenceContainer destParent = this; while(destParent != null) {
                    // Walks up from this container. Meeting the moved folder's id means the target
                    // lies inside it.
                    if(object.getId().equals(destParent.getId()) ) {
                        throw new OperationNotAllowedException("Cannot move folder to itself or to a subfolder.");
                    }
                destParent = destParent.getParent(); }}
                realDest = moveFile(src, dest);
                newName = realDest.getName();
            } else if (FileObject.class.isAssignableFrom(object.getType())){
                FileObject fileObject = (FileObject) object.getObject();
                boolean useExtension = false;
                if ((Object) fileObject instanceof UnknownClcFileObject) {
                  useExtension = true;
                }
                src = fileObject.getFile();
                dest = ContainerUtils.getFile(getDir(), object.getName(), useExtension);
                realDest = moveFile(src, dest);
                newName = realDest.getName();
                try {
                    fileObject.setFile(realDest);
                } catch (PersistenceExceptionUnchecked e) {
                    // Maybe the file is corrupt
                    LOGGER.error("That file is corrupt: " + src);
                }

            } else {
                // Packed objects are located by name in the old parent's directory. The new name
                // is the moved file's name without its extension; for example, "reads-1.clc" gives
                // "reads-1".
                src = ContainerUtils.getFile( ((AbstractFileSystemPersistenceContainer)oldParent).getDir(), object.getName(), true);
                dest = ContainerUtils.getFile( getDir(), object.getName(), true);
                realDest = moveFile(src, dest);
                newName = realDest.getName().substring(0, realDest.getName().lastIndexOf('.'));
                // The companion folder of a linked-data object is moved as well, whenever it
                // exists.
                if (AbstractLinkedDataClcObject.class.isAssignableFrom(object.getType())) {
                    // If the object is a linked data object, its linked folder must be moved too
                    File linkedSrc = LinkedDataClcObjectUtils.getLinkedFolder(src.toPath()).toFile();
                    if (linkedSrc.exists()) {
                        File linkedDst = LinkedDataClcObjectUtils.getLinkedFolder(dest.toPath()).toFile();
                        moveFile(linkedSrc, linkedDst);
                    }
                }
            }

            object.setParent(this);
            // A moved folder object updates its directory and name in place. Its listeners are
            // removed and re-added for the changed container, and the model is told that the
            // subtree moved from oldDir.
            if (object instanceof PersistenceContainer) {
                AbstractFileSystemPersistenceContainer cont = (AbstractFileSystemPersistenceContainer)object;
                File oldDir = cont.dir;
                FileSystemPersistenceModel pm = cont.getPersistenceModel();
                cont.dir = realDest;
                cont.name = newName;
                // Move listeners with object
                List<PersistenceListener> listeners = pm.removeAllListeners(cont);
                for(PersistenceListener listener : listeners) {
                    pm.addListener(cont, listener);
                }
                getPersistenceModel().containerMoved(cont, oldDir);
            } else {
                // When moveFile had to add a suffix, the holder stored in the packed file is
                // rewritten with the new name, and the in-memory objects are renamed inside event
                // and no-undo blocks. The event block is closed on the event-dispatch thread.
                if (!newName.equals(object.getName()) && !FileObject.class.isAssignableFrom(object.getType())) {
                    // Name of file has changed, rename to make sure contents of file has correct name also.
                    PackedFile pf = null;
                    try {
                        boolean exists = realDest.exists();
                        pf = new StringFileReference(realDest.getAbsolutePath()).createFile();
                        ClcObjectHolder holder = (ClcObjectHolder)pf.readMainObject();
                        if (holder != null) {
                            holder.setName(newName);
                            pf.writeMainObject(holder);
                            pf.close();
                            pf = null;
                            if (object instanceof ClcObjectHolder) {
                                ((ClcObjectHolder)object).setName(newName);
                            }
                            ClcObject clcObject = object.getObject();
                            clcObject.startEventBlock();
                            clcObject.startNoUndoBlock();
                            clcObject.setName(newName);
                            clcObject.endNoUndoBlock();
                            try {
                                Edt.executeAndWait(() -> {
                                    clcObject.endEventBlock();
                                });
                            } catch (InterruptedException ex) {
                                LOGGER.error("", ex);
                            }
                        } else {
                            String message = "Rename after move: Could not read from file " + realDest.getAbsolutePath();
                            if (!exists) {
                                message += ". The file did not exist!";
                            }
                            // A destination that cannot be read is deleted. That is an error
                            // unless the object sits in the recycle bin, in which case it is only
                            // logged.
                            realDest.delete();
                            // The reason that we were not able to read the file could be that the recycle
                            // bin has just been emptied
                            if (!PersistenceUtil.isRecycled(object)) {
                                throw new PersistenceException(message);
                            } else {
                                LOGGER.error(message);
                                LOGGER.error("We expect this to be harmless - the recycle bin was probably emptied before move finished.");
                            }
                        }
                    } catch (IOException e) {
                      if (pf == null) {
                          throw new PersistenceException("Error creating the file " + realDest.getAbsolutePath(), e);
                      } else {
                          throw new PersistenceException("Error writing to the file " + realDest.getAbsolutePath(), e);
                      }
                    } catch (ClassNotFoundException e) {
                        throw new PersistenceException(e);
                    } finally {
                        if (pf != null) {
                            try {
                                pf.close();
                            } catch (IOException e) {
                                LOGGER.warn("pf.close(): ", e);
                            }
                        }
                    }
                }
            }
            // update get idIndex
            getPersistenceModel().addToIdIndex(object, realDest);

            // The object is added to this container's order list under its new name and its name
            // is removed from the source's list. The source's idOrder is left for its next getList
            // to prune.
            synchronized (orderListLock) {
                OrderList orderList = readOrderList2();
                moveInOrderList(orderList.idOrder, object, reference, false);
                orderList.id2name.put(object.getId(), object.getName());
                writeOrderList2(orderList);
            }
            synchronized (((AbstractFileSystemPersistenceContainer)oldParent).orderListLock) {
                OrderList srcOrderList = ((AbstractFileSystemPersistenceContainer)oldParent).readOrderList2();
                srcOrderList.id2name.remove(object.getId());
                ((AbstractFileSystemPersistenceContainer)oldParent).writeOrderList2(srcOrderList);
            }
            ((AbstractFileSystemPersistenceContainer)oldParent).count--;
        }
        // Objects coming from a different model instance are reindexed recursively under this
        // model.
        if (oldParent.getPersistenceModel() != this.getPersistenceModel()) {
            getPersistenceModel().recursiveIndex(object);
        }
        PackedFileImpl.clearCache();
        // Without a transaction, listeners of both containers hear of the move at once. With one,
        // it records a removal from the old parent and an insertion here.
        if (t == null) {
            PersistenceStructure moved = object;
            PersistenceStructure before = reference;
            ((AbstractFileSystemPersistenceContainer)oldParent).notifyListenersRemoved(new PersistenceStructure[] { moved });
            notifyListenersInserted(new PersistenceStructure[] { moved }, before);
        } else {
            ((PersistenceTransactionImpl)t).removed((AbstractPersistenceContainer)oldParent, object);
            ((PersistenceTransactionImpl)t).inserted(this, object, reference);
        }
    }

    private void updateSearchIndex(PersistenceStructure object) throws PersistenceException {
        getPersistenceModel().recursiveIndex(object,true);
    }

    /**
     * Saves an existing object over its file. An object inside a container object is saved by
     * saving that container. Save counts prevent overwriting a newer disk copy; otherwise the
     * count is raised, the file rewritten, the dirty flag cleared and the search document
     * replaced.
     */
    @Override
	public void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) throws PersistenceException {
        checkWritePermission();
        if (object == null) {
            throw new PersistenceException("argument to update cannot be null!");
        }

        ClcObject o = object.getObject();
        ClcObjectHolder holder = null;
        if(o.getContainerObject() != null) {
        	update(object.getContainerObject(), t, progressMeasurer);
        	return;
        }

        File objFile = ContainerUtils.getFile(getDir(), object.getName(), true);
        if (!objFile.exists()) {
            throw new OperationNotAllowedException("File not found: " + objFile.getAbsolutePath());
        }

        PackedFile pf = null;
        ClcObjectHolder oldHolder = null;
        try {
            holder = o.getObjectHolder();
            if(holder == null) {
                LOGGER.error("getObjectHolder() returned null");
                throw new PersistenceException("Object is corrupt. ObjectHolder is null. Please contact support");
            }
            pf = PackedFileImpl.getPackedFile(objFile);
            oldHolder = (ClcObjectHolder)pf.readMainObject();
            // Example: disk count 7 and object count 7 is allowed and the file is written with 8.
            // Disk count 8 and object count 7 is refused with the "Save As" message.
            if (oldHolder.getSaveCount() > o.getSaveCount()) {
                throw new OperationNotAllowedException(composeObjectOutOfDateMessage(object.getName()));
              }
            // An old-format file is upgraded by writing the holder at version 3 before the full
            // rewrite below.
            if (oldHolder.getObjectVersion() < 3) {
                holder.setObjectVersion(3);
                pf.writeMainObject(holder);
            }
        } catch (IOException e) {
            if (pf == null) {
                throw new PersistenceException("Error opening the file " + objFile.getAbsolutePath() + " for reading and writing", e);
            } else {
              throw new PersistenceException("Error reading from the file " + objFile.getAbsolutePath(), e);
            }
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e);
        } catch (NullPointerException e) {
            // Find out which object that is null.
            String errMsg = "The following objects were null: ";
            if (pf == null) {
                errMsg += " pf,";
            }
            if (oldHolder == null) {
                errMsg += " oldHolder, ";
            }
            if (holder == null) {
                errMsg += " holder";
            }
            throw new PersistenceException(errMsg, e);

        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                }
            }
        }

        // The count is raised before the document and the file are produced, so both carry the new
        // value.
        o.incrementSaveCount();
        LuceneDocument doc = getPersistenceModel().indexToDocument(o);
        try {
            ContainerUtils.writeToPackedFile(false, o, objFile, progressMeasurer, true);
        } catch (IOException e) {
            throw new PersistenceException("Error writing to the file " + objFile.getAbsolutePath(), e);
        }
        o.setDirty(false);

        getPersistenceModel().index(doc, true);

        progressMeasurer.setProgress(1.0);
    }

    private static String composeObjectOutOfDateMessage(String name) {
      String msg = "Changes have been made to " + name + " since this copy was opened. "+
      "To save your work, right click on the tab name in the viewing area and choose the option \"Save As...\"";
      return msg;
    }

    /**
     * Returns the last part of the canonical path of the file, or "" if it cannot be determined.
     * This is slow, only use it in exceptional cases.
     * @param f
     * @return
     */
    private static String getExactFileName(File f) {

        // On a case-insensitive file system the canonical path gives the name as stored, so
        // comparing it with the requested name exposes case differences. For example, asking for
        // "foo" when "Foo" exists yields "Foo".
        String returnVal;
        try {
            returnVal = f.getCanonicalPath();
            returnVal = returnVal.substring( returnVal.lastIndexOf( File.separator ) + 1 );
        } catch ( IOException e )
        {
            returnVal = "";
        }

        return returnVal;

    }

    /**
     * Use this to check if a file exists on the file system. This method should normally be called before creating
     * new files or renaming old ones. In some cases, we need to override this method to handle special behavior of
     * certain file systems.
     *
     * The current implementation simply returns f.exists()
     * @param f
     * @return
     */
    protected boolean fileExists(File f) {
        return f.exists();
    }

    /**
     * Checks whether the file exists with this exact case.
     * Example: Foo will not be found if called with 'foo'.
     * @param f
     * @return
     */
    protected boolean fileExistsCaseSensitive(File f) {
        if (! f.exists())
            return false;
        return getExactFileName(f).equals(f.getName());
    }

    /**
     * Shortcuts for copying an object into this container. A clean, top-level object from a
     * file-system model is copied as its file. A clean object from another kind of model is
     * exported to the temp directory and the export is moved in. Everything else, including
     * linked-data objects, dirty objects and objects inside container objects, takes the generic
     * copy in the superclass.
     */
    @Override
    protected PersistenceStructure insertCopyBefore(ClcObject oldObject, PersistenceTransaction t,
            PersistenceStructure reference,
            boolean pmContainsId,
            Activity progressMeasurer) throws PersistenceException, InterruptedException {
        if (AbstractLinkedDataClcObject.class.isAssignableFrom(oldObject.getType())) {
            return super.insertCopyBefore(oldObject, t, reference, pmContainsId,
                    progressMeasurer);
        }

        // Check if we can optimize the insert by copying the file if this is a non-pm
        // object.
        if (oldObject.getContainerObject() == null && !oldObject.isDirty()) {
            PersistenceModel oldModel = oldObject.getPersistenceModel();
            PersistenceContainer oldParent = oldObject.getParent();
            if (oldModel instanceof FileSystemPersistenceModel) {
                // FileObject and FolderObject paths use the name as it is; packed objects add
                // ".clc".
                File mainFile = ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer)oldObject.getParent()).getDir(), oldObject.getName(),
                  !FileObject.class.isAssignableFrom(oldObject.getType()) && !FolderObject.class.isAssignableFrom(oldObject.getType()));

                // The copy is read with treatAsNew, so it gets its own location-prefixed id unless
                // preserveIdsOnInsert is set.
                PersistenceStructure res = insertFileBefore(mainFile, t, reference, progressMeasurer);

                progressMeasurer.setProgress(1.0);
                return res;
            } else if (oldParent != null) {
                // Export the object to a temporary folder and insert the exported file
                File export = null;
                try {
                    File tempDir = FileUtil.getTempDir();
                    // Half of the progress goes to the export and half to the insert. The export
                    // is passed with keepOriginalFile false, so it is renamed into place when
                    // possible.
                    export = oldParent.export(oldObject, tempDir, t, progressMeasurer.getChildActivity(0.5));
                    progressMeasurer.checkStop();
                    PersistenceStructure insertedObject = insertFileBefore(export, t, reference, false, progressMeasurer.getChildActivity(0.5));
                    progressMeasurer.setProgress(1d);
                    return insertedObject;
                } catch (IOException e) {
                    throw new PersistenceException(e);
                } finally {
                    // A failed delete only warns if the file still exists, which is not the case
                    // after the export was renamed into this container.
                    if (export != null && !export.delete()) {
                        if (export.exists()) {
                            LOGGER.warn("Unable to delete temporary file {}, may leak.", export);
                        }
                    }
                }
            } else {
                return super.insertCopyBefore(oldObject, t, reference, pmContainsId, progressMeasurer);
            }

        } else {
            return super.insertCopyBefore(oldObject, t, reference, pmContainsId,
                    progressMeasurer);
        }
    }

    /**
     * Imports a file or a directory tree. A directory becomes a new folder whose entries are
     * imported recursively through the four-argument overload, so nested files are always copied
     * and the originals kept. A single file is copied or moved in, read as a new object and placed
     * in the order list.
     */
    public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t,
                    PersistenceStructure reference,
                    boolean keepOriginalFile,
                    Activity progress) throws PersistenceException, InterruptedException {
        PersistenceStructure res = null;

        if (f == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        // A dot name would be hidden by nameFilter after import, so it is refused up front.
        if (f.getName().indexOf('.') == 0) {
            throw new OperationNotAllowedException("Cannot import " + f.getName() + ". Names that start with '.' are not allowed.");
        }
        checkWritePermission();
        if (f.isDirectory()) {
            PersistenceContainer newCont =
                createContainerBefore( f.getName(), t, reference );
            // Hidden and excluded entries of the source tree are not imported. Each entry gets an
            // equal share of the progress; with 4 entries, each gets 0.25.
            File[] contents = f.listFiles(nameFilter);
            for (int i = 0; i < contents.length; i++) {
                Activity childActivity = progress.getChildActivity(1d / (double) contents.length);
                ((AbstractFileSystemPersistenceContainer)newCont).insertFileBefore(contents[i], t, reference, childActivity);
            }
            res = newCont;
        } else {
            long start1 = System.currentTimeMillis();
            File newFile = copyExternalFile(f, keepOriginalFile, progress);
            long stop1 = System.currentTimeMillis();
            long start2 = System.currentTimeMillis();
            // Inside a transaction, id changes made by read() are forwarded to the transaction's
            // idChanged.
            IdListener idListener = t == null
                    ? IdListener.NOOP
                    : ((PersistenceTransactionImpl)t)::idChanged;
            res = read(newFile, null, null, idListener, true);
            long stop2 = System.currentTimeMillis();
            LOGGER.debug("File copy {}, read {}", stop1 - start1, stop2 - start2);
            if (reference == null) {
                appendToOrderList(res.getId(), res.getName());
            } else {
                synchronized (orderListLock) {
                    OrderList orderList = readOrderList2();
                    insertInOrderList(orderList.idOrder, res, reference);
                    orderList.id2name.put(res.getId(), res.getName());
                    writeOrderList2(orderList);
                }
            }
            if (t == null) {
                PersistenceStructure inserted = res;
                PersistenceStructure before = reference;
                notifyListenersInserted(new PersistenceStructure[] { inserted }, before);
            } else {
                ((PersistenceTransactionImpl)t).inserted(this, res, reference);
            }
        }
        return res;
    }

    /**
     * This overload always keeps the original file.
     */
    @Override
    public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t,
        PersistenceStructure reference,
        Activity progress) throws PersistenceException, InterruptedException {
        return insertFileBefore(f, t, reference, true, progress);
    }

    /**
     * Renames a child of this container on disk and updates the index.
     */
    @Override
	public void renameChild(PersistenceStructure child, String newName){
        // For folders, the rename goes through reName, which handles suffixes and listeners. For
        // files, the new path is made unique, the linked folder is moved first, then the file, the
        // in-memory object is renamed, and packed objects have their holder written back with a
        // raised save count. Finally the child is re-registered in the id and search indexes. A
        // name unchanged after trimming, or one starting with '.', is ignored without error.
        try {
            checkWritePermission();
            if (child instanceof RecycleBin) {
                throw new PersistenceExceptionUnchecked("Cannot rename recycle bin");
            }
            if(child instanceof PersistenceContainer) {
                ((PersistenceContainer)child).checkWritePermission();
            }
        } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
        // Slashes would create subpaths, so they become '_', and surrounding spaces are trimmed;
        // for example, " a/b " gives "a_b".
        newName = newName.replace('/','_');
        newName = newName.trim();

          File oldDir = (child instanceof AbstractFileSystemPersistenceContainer) ? ((AbstractFileSystemPersistenceContainer)child).getDir() : null;
          if ( !child.getName().equals(newName) && !newName.startsWith(".") ) {
              // Rejects a child whose parent is a different container.
              if (!getId().equals(child.getParent().getId())) {
                  throw new IllegalArgumentException("renameChildElement() called on wrong persistence container: " + child.getParent());
              }

              // See if the element we are renaming is a container or is a file
              boolean fileOrFolder = child instanceof FileObject || child instanceof FolderObject;
              if (child instanceof AbstractFileSystemPersistenceContainer) {
                  // Check if a folder with the new name already exists. Append an integer if this is the case
                  ((AbstractFileSystemPersistenceContainer)child).reName(newName, null);
              } else {
                  // Plain files and folder objects use their name as the file name, while packed
                  // objects get ".clc". An UnknownClcFileObject with an original holder also gets
                  // ".clc".
                  boolean useExtension = !fileOrFolder;
                  // Rename the file itself now
                  File oldFile;
                  if (child instanceof FileObject) {
                    oldFile = ((FileObject)child).getFile();
                  } else {
                    oldFile = ContainerUtils.getFile(getDir(), child.getName(), useExtension);
                  }
                  if (!oldFile.exists()) {
                    throw new PersistenceExceptionUnchecked("File: " + oldFile.getAbsolutePath() + " does not exist");
                  }
                  if (child instanceof UnknownClcFileObject && ((UnknownClcFileObject) child).getOriginalHolder() != null) {
                    useExtension = true;
                  }
                  File newFile = ContainerUtils.getFile(getDir(), newName, useExtension);
                  String realName = newName;
                  String nameWithoutExtension = newFile.getName();
                  String extension = "";
                  int dotPos = nameWithoutExtension.lastIndexOf('.');
                  if (dotPos != -1) {
                      extension = nameWithoutExtension.substring(dotPos);
                      nameWithoutExtension = nameWithoutExtension.substring(0,dotPos);
                  }
                  final ClcObject childObject = child.getObject();
                  synchronized(this) {
                      int count = 0;
                      // For plain files the suffix goes before the extension and the model's ids
                      // are checked as well; for example, renaming to "notes.txt" when that name
                      // exists gives "notes-1.txt". The loop stops once the target is free or
                      // resolves to the old file itself.
                      if(child instanceof FileObject) {
                          while (!getExactFileName(newFile).equals(getExactFileName(oldFile)) && (fileExists(newFile) || persistenceModelContains(newFile.getName()))) {
                              count++;
                              realName = nameWithoutExtension + "-" + count + extension;
                              newFile = ContainerUtils.getFile(getDir(), realName, useExtension);
                          }
                      } else {
                          // For other objects each free candidate is claimed with the atomic
                          // createNewFile, and the move below then targets that path. The suffix
                          // is added to the bare name; for example, "reads" taken gives "reads-1".
                          while(!getExactFileName(newFile).equals(getExactFileName(oldFile))) {
                              if(!fileExists(newFile)) {
                                  try {
                                      if (newFile.createNewFile()) {
                                      break;
                                      }
                                  } catch (IOException e) {
                                      throw new PersistenceExceptionUnchecked("Failed to create file " + newFile + ": " + e.getMessage(), e);
                                  }
                              }
                              count++;
                              realName = nameWithoutExtension + "-" + count;
                              newFile = ContainerUtils.getFile(getDir(), realName, useExtension);
                          }
                      }

                      try {
                          if (AbstractLinkedDataClcObject.class.isAssignableFrom(child.getType())) {
                              Path linkedSrc = LinkedDataClcObjectUtils.getLinkedFolder(oldFile.toPath());
                              if (linkedSrc.toFile().exists()) {
                                  Path linkedDst = LinkedDataClcObjectUtils.getLinkedFolder(newFile.toPath());
                                  try {
                                      Files.move(linkedSrc, linkedDst, StandardCopyOption.ATOMIC_MOVE);
                                  } catch (IOException e) { // Fall back to a non-atomic move
                                      try {
                                          Files.move(linkedSrc, linkedDst, StandardCopyOption.REPLACE_EXISTING);
                                      } catch (IOException e1) {
                                          throw new PersistenceExceptionUnchecked("Error renaming the linked file " + linkedDst, e1);
                                      }
                                  }
                              }
                          }
                          PackedFileImpl.move(oldFile, newFile);
                          if (child instanceof FileObject) {
                              ((FileObject)child).setFile(newFile);
                          }
                      } catch (IOException e) {
                          throw new PersistenceExceptionUnchecked("Rename failed: " + e.getMessage(), e);
                      }

                      // The old index entry is removed here, and a new one is added once the names
                      // are updated.
                      getPersistenceModel().removeFromIdIndex(child);
                  }
                  try {
                      childObject.startEventBlock();
                      childObject.setName(realName);  // Tell the user that the persistence model has renamed the object
                      // If the open object holds a different holder than the listed child, it
                      // adopts the child as its holder, and its usage count is raised back to the
                      // old value.
                      if (child instanceof ClcObjectHolder) {
                          if (childObject.getObjectHolder() != child) {
                              int oldUsage = childObject.getUsage();
                              childObject.setObjectHolder((ClcObjectHolder)child);
                              while (childObject.getUsage() < oldUsage) {
                                  childObject.increaseUsage(); // Keep the usage count of the object
                              }
                              childObject.setName(realName);  // Tell the user that the persistence model has renamed the object
                          }
                      }
                  } catch (PersistenceExceptionUnchecked e) {
                      // Maybe the file is corrupt
                      LOGGER.error("That file is corrupt: " + realName);
                  } finally {
                      // The event block is always closed, on the event-dispatch thread, with this
                      // thread waiting for it.
                      try {
                          Edt.executeAndWait(() -> {
                              childObject.endEventBlock();
                          });
                      } catch (InterruptedException ex) {
                          LOGGER.error("", ex);
                      }
                  }

                  // Then store the new name within the clc file
                  if (!fileOrFolder) {
                      // The holder is written back with a raised save count, so the name stored in
                      // the file matches the new file name.
                      PackedFile pf = null;
                      try {
                          pf = new StringFileReference(newFile.getAbsolutePath()).createFile();
                          childObject.incrementSaveCount();
                          ClcObjectHolder holder = childObject.getObjectHolder();
                          pf.writeMainObject(holder);
                      } catch (IOException e) {
                        if (pf == null) {
                          throw new PersistenceExceptionUnchecked("Error creating the file " + newFile.getAbsolutePath(), e);
                        } else {
                          throw new PersistenceExceptionUnchecked("Error writing to the file " + newFile.getAbsolutePath(), e);
                        }
                      } finally {
                          if (pf != null) {
                              try {
                                  pf.close();
                              } catch (IOException e) {
                              }
                          }
                      }
                  }
              }
              // For an UnknownClcFileObject, the original holder also gets the new name.
              boolean clcExtension = child instanceof PersistenceElement && !fileOrFolder;
              if (child instanceof UnknownClcFileObject && ((UnknownClcFileObject)child).getObjectHolder() != null) {
                  clcExtension = true;
                  ((UnknownClcFileObject)child).getOriginalHolder().setName(child.getName());
              }
              // The index path is rebuilt from the child's current name; packed objects get
              // ".clc", while plain files and folder objects do not.
              getPersistenceModel().addToIdIndex(child, ContainerUtils.getFile(getDir(), child.getName(), clcExtension));
              getPersistenceModel().index(child, true);
              // For folders, the model is told that the subtree now lives at the new path; oldDir
              // was captured before the rename.
              if (child instanceof PersistenceContainer) {
                  getPersistenceModel().containerMoved((PersistenceContainer)child, oldDir);
              }
          }




    }

    /**
     * Reads one object by id from a packed file opened for reading. For a root reference to a
     * ClcObject the main holder is read too, and after the file is closed the object's save count
     * is synchronized from it. A loaded object that holds lazy references gets this reference set
     * as their parent. A missing entry raises PersistenceIntegrityException naming the file and
     * the id.
     */
    public static Object fetchLazyObject(File mainFile, LazyReference<?> lazyReference ) throws IOException {
        Object res = null;
        PackedFile pf = null;
        ClcObjectHolder holderFromDisk = null;
        try {
            pf = PackedFileImpl.getPackedFileForReading(mainFile);
            res = pf.readObject(lazyReference.getId());
            if (res instanceof ClcObject &&
                lazyReference instanceof RootLazyReference) {
                holderFromDisk = (ClcObjectHolder)pf.readMainObject();
            }
        } catch (NoSuchPackedFileEntryException e) {
            throw new PersistenceIntegrityException("Data not present in file. mainId:" + mainFile.getName() +
                                                    " - objId: " + lazyReference.getId(), e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceExceptionUnchecked(e);
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                }
            }
        }
        if (res instanceof LazyReferenceUser) {
            ((LazyReference)lazyReference).setAsParentOnLazyChildren((LazyReferenceUser)res);
        }
        if (res instanceof ClcObject && lazyReference instanceof RootLazyReference) {
            ((ClcObject)res).synchronizeSaveCount(holderFromDisk);
        }
        return res;
    }

    /**
     * Looks for the main file as "<main name>.clc" in the last known directory. If that fails and
     * the file is gone, it retries after getDir() finds a moved directory. With the same
     * directory, it reads the ".tmp-" file under its path lock, which covers the moment a new save
     * is being moved in. If that also fails but the main file has reappeared, it starts over. A
     * file that exists but fails to read is tried once more before giving up.
     */
    @Override
    public Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
        // The directory is captured before any lookup, so a change made by getDir() can be
        // detected afterwards.
        File assumedDir = dir;
        PersistenceElement main = lazyReference.getMainObject();

        // This file may not exist
        File mainFile = ContainerUtils.getFile(assumedDir, main.getName(), true);
        try {
            return fetchLazyObject(mainFile, lazyReference);
        } catch (IOException e) {
            // Check if something changed with the file system
            if (!mainFile.exists()) {
                File correctDir = getDir();
                if (!correctDir.equals(assumedDir)) {
                    // The folder has probably been moved - recurse to try again
                    return fetchLazyObject(lazyReference);
                } else {
                    // We may be just at the point where a new version of this file is being renamed
                    // to this file. Try to find and fetch from the temp file
                    try {
                        File file = getTmpSaveFile(mainFile);
                        lockTmpSaveFile(file);
                        try {
                            return fetchLazyObject(file, lazyReference);
                        } finally {
                            unlockTmpSaveFile(file);
                        }
                    } catch (IOException e1) {
                        // If a newer main file exists, check the references again
                        if (mainFile.exists()) {
                            return fetchLazyObject(lazyReference);
                        }
                        throw new PersistenceExceptionUnchecked("File not found: " + mainFile.getAbsolutePath(), e);
                    }
                }
            } else {
                // Something unknown is happening, try once more
                try {
                    return fetchLazyObject(mainFile, lazyReference);
                } catch (IOException e1) {
                    throw new PersistenceExceptionUnchecked("Error reading from the file " + mainFile.getAbsolutePath(), e1);
                }
            }
        }
    }

    /**
     * Locks by absolute path, so different File objects naming the same file share one lock.
     */
    protected static void lockTmpSaveFile(File file) {
        LOCKED_TMP_SAVE_FILES.lock(file.getAbsolutePath());
    }

    protected static void unlockTmpSaveFile(File file) {
        LOCKED_TMP_SAVE_FILES.unlock(file.getAbsolutePath());
    }

    /**
     * Allocates a new object id in the file of the main element. The object o is not written to disk.
     *
     * @param main
     * @param o
     * @return
     * @throws IOException
     */
    @Override
    public int allocateObjectId(PersistenceElement main, Object o) throws IOException {
        // Opens the main file for multiple use and reserves a new object id in it without writing
        // o. An UnknownClcFileObject with an original holder is located by its name alone, without
        // ".clc". canWrite is false for a missing file, so a missing or read-only file is reported
        // as not found.
        int res = 0;
        boolean useExtension = true;
        if (main instanceof UnknownClcFileObject && ((UnknownClcFileObject) main).getOriginalHolder() != null) {
          useExtension = false;
        }
        File mainFile = ContainerUtils.getFile(getDir(), main.getName(), useExtension);
        if (!mainFile.canWrite()) {
            throw new IOException("File not found:" + mainFile.getAbsolutePath());
        }
        PackedFile pf = null;
        try {
            pf = PackedFileImpl.getPackedFileForMultiUse(mainFile);
            // Allocate an id for o, do not write the object to disk
            res = pf.allocateNewId();
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }


    /**
     * The search runs over the whole model, not just this folder.
     */
    @Override
    public Iterator<PersistenceStructure> search(String query, int start, int max)
            throws PersistenceException {
        return getPersistenceModel().search(query,start, max);
    }

    @Override
    public int rebuildIndex(Activity progress, RebuildIndexProcess process) throws PersistenceException, InterruptedException {
        return getPersistenceModel().rebuildIndex(progress, process);
    }

    /**
     * Does an extra search through all folder to generate .clcinfo files
     *
     * @throws PersistenceException
     */
    protected void recursiveList() throws PersistenceException {
        // Listing runs getList in each folder, and creating each child container reads or creates
        // its .clcinfo, so a full walk leaves every folder with an id file.
        Iterator<PersistenceStructure> it = list();
        while(it.hasNext()) {
            PersistenceStructure s = it.next();
            if (s instanceof AbstractFileSystemPersistenceContainer) {
                ((AbstractFileSystemPersistenceContainer)s).recursiveList();
            }
        }
    }

    /**
     * First half of a two-phase update. It checks the save count as update does, upgrades old
     * versions, raises the holder's save count and writes only the holder into the file.
     * commitUpdate later replaces the search document.
     */
    public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
        checkWritePermission();
        File objFile = ContainerUtils.getFile(getDir(), holder.getName(), true);
        if (!objFile.exists()) {
            throw new OperationNotAllowedException("File not found: " + objFile.getAbsolutePath());
        }
        ClcObjectHolder oldHolder = null;
        PackedFile pf = null;
        try {
            pf = PackedFileImpl.getPackedFile(objFile);
            oldHolder = (ClcObjectHolder)pf.readMainObject();
            if (oldHolder.getSaveCount() > holder.getSaveCount()) {
                throw new OperationNotAllowedException(composeObjectOutOfDateMessage(holder.getName()));
            }
            if (oldHolder.getObjectVersion() < 3) {
                holder.setObjectVersion(3);
            }
            holder.incrementSaveCount();
            pf.writeMainObject(holder);
        } catch (IOException e) {
            if (pf == null) {
                throw new PersistenceException("Error opening the file " + objFile.getAbsolutePath() + " for reading and writing", e);
            } else {
              throw new PersistenceException("Error reading from the file " + objFile.getAbsolutePath(), e);
            }
        } catch (ClassNotFoundException e) {
            throw new PersistenceException(e);
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * First half of a two-phase insert. It returns false without changes if the location-prefixed
     * id already exists. Otherwise it reserves a unique name, writes the holder into
     * ".tmp-<name>.clc" and inserts the id into the order list. While that temporary file exists,
     * getList keeps the order-list entry even though no object matches it; commitInsert later
     * renames the file into place.
     */
    public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure reference) throws PersistenceException {
        checkWritePermission();
        String idPrependedWithLocation = PersistenceUtil.getIdPrependedWithLocation(this.getPersistenceModel(), holder);
        if (persistenceModelContains(idPrependedWithLocation)) {
            return false;
        }
        holder.setId(idPrependedWithLocation);
        String newName = findUniqueName(holder);

        if (newName.indexOf('/') != -1) {
            newName = newName.replaceAll("/", "_");
        }
        if (newName.startsWith(".")) {
            newName = "_" + newName.substring(1);
        }
        if (!holder.getName().equals(newName)) {
            holder.setName(newName);
        }

        File file = ContainerUtils.getFile(getDir(), holder.getName(), true);
        // Same path getTmpSaveFile would give, and one findUniqueName has already created as the
        // reservation.
        File tmpFile = new File(getDir(), ".tmp-" + file.getName());


        PackedFile pf = null;
        try  {
            pf = PackedFileImpl.getPackedFile(tmpFile);
            holder.incrementSaveCount();
            pf.writeMainObject(holder);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            if (pf != null) {
                try {
                    pf.close();
                } catch (IOException e) {
                }
            }
        }
        synchronized (orderListLock) {
            OrderList orderList = readOrderList2();
            insertInOrderList(orderList.idOrder, holder, reference);
            orderList.id2name.put(holder.getId(), holder.getName());
            writeOrderList2(orderList);
        }
        holder.setParent(this);
        return true;
    }

    /**
     * Finds the final name through the order list written by startInsertBefore, renames the
     * temporary file and any temporary linked folder into place, then commits the search document.
     * An id missing from the order list falls back to the empty name.
     */
    public void commitInsert(String id, LuceneDocument doc, int elementCount) throws PersistenceException {
        OrderList orderList = readOrderList2();
        String name = orderList.id2name.get(id);
        if (name == null) {
            name = "";
        }
        File file = ContainerUtils.getFile(getDir(), name, true);
        File tmpFile = new File(getDir(), ".tmp-" + file.getName());
        boolean success = tmpFile.renameTo(file);
        // Move linked folder (might not exist)
        if (success) {
            File linkedTmp = LinkedDataClcObjectUtils.getLinkedFolder(tmpFile.toPath()).toFile();
            if (linkedTmp.exists()) {
                File linked = LinkedDataClcObjectUtils.getLinkedFolder(file.toPath()).toFile();
                success = linkedTmp.renameTo(linked);
            }
        }
        // On failure the temporary file and the temporary linked folder are both deleted before
        // the exception is thrown.
        if (!success) {
            tmpFile.delete();
            LinkedDataClcObjectUtils.deleteLinkedFolder(tmpFile.toPath());
            throw new PersistenceException("Could not rename " + tmpFile.getName() + " to " + file.getName());
        }

        getPersistenceModel().index(doc, false);
    }

    /**
     * The file was already written in startUpdate, so committing only replaces the search
     * document.
     */
    public void commitUpdate(String id, LuceneDocument doc, int elementCount) throws PersistenceException {
        getPersistenceModel().index(doc, true);
    }

    /* Throws OperationNotAllowedException if read access is denied. */
    @Override
    public void checkReadPermission() throws PersistenceException {
        // When permissions are supported, the model must be active and a session present. User
        // "root" and the user's own home folder pass at once. Otherwise some ACL entry with read
        // rights must name one of the user's groups, and a corrupt ACL denies access.
        if (permissionsSupport()) {
            if (!getPersistenceModel().isActive()) {
                throw new OperationNotAllowedException("Not active");
            }
            Session session = getPersistenceModel().getAuthenticator().getSession();
            if (session == null) {
                throw new OperationNotAllowedException("Not logged in");
            }
            String userId = session.getUserId();
            if (userId.equals("root")) {
                return;
            }

            // First check if the folder is a user home folder of the current user
            if (getPersistenceModel().checkPermissionUserHomeFolder(dir, userId, false))
                return;

            List<String> groups;
            try {
                groups = getPersistenceModel().getAuthenticator().getGroups(userId, getPersistenceModel().getAuthenticator().getSession());
            } catch (Authenticator.UserGroupException e) {
                throw new OperationNotAllowedException(e.getMessage());
            }
            List<PersistencePermissions> permissions;
            try {
                permissions = getPermissionsLocal();
            } catch (IOException e) {
                throw new OperationNotAllowedException("Access is denied to " + getName() + " since ACL file is corrupt.");
            }
            // Any one matching entry grants access; entries cannot deny.
            for(PersistencePermissions pp : permissions) {
                if (pp.canRead() && groups.contains(pp.getGroupId())) {
                    return; // We found a good permission
                }
            }
            throw new OperationNotAllowedException("User " + userId + " does not have read access to folder " + getName() + ".");
        }
    }

    @Override
    public void checkWritePermission() throws PersistenceException {

        // Same rules as checkReadPermission, with canWrite in place of canRead and the home-folder
        // check asked about write access.
        if (permissionsSupport()) {

            if (!getPersistenceModel().isActive()) {
              throw new OperationNotAllowedException("Not active");
            }
            Session session = getPersistenceModel().getAuthenticator().getSession();
            if (session == null) {
              throw new OperationNotAllowedException("Not logged in");
            }
            String userId = session.getUserId();
            if (userId.equals("root")) {
              return;
            }

            // First check if the folder is a user home folder of the current user
            if (getPersistenceModel().checkPermissionUserHomeFolder(dir, userId, true))
              return;

            List<String> groups;
            try
            {
              groups = getPersistenceModel().getAuthenticator().getGroups(userId, getPersistenceModel().getAuthenticator().getSession());
            } catch (Authenticator.UserGroupException e)
            {
              throw new OperationNotAllowedException(e.getMessage());
            }
            List<PersistencePermissions> permissions;
            try
            {
              permissions = getPermissionsLocal();
            } catch (IOException e)
            {
              throw new OperationNotAllowedException("Access is denied to " + getName() + " since ACL file is corrupt.");
            }
            for (PersistencePermissions pp : permissions)
            {
              if (pp.canWrite() && groups.contains(pp.getGroupId())) {
                  return; // We found a good permission
              }
            }
            throw new OperationNotAllowedException("User " + userId + " does not have write access to folder " + getName() + ".");
        }
    }

    /** Cached ACL entries of this container and the time they were read. */
       private List<PersistencePermissions> cachedPermissionsLocal = null;
       /**
        * Cache for getPermissionsLocal, valid for one second after each read or write.
        * setPermissionLocal clears it.
        */
       private Long cachedPermissionsLocalLookUpTime  = null;

        /** Never throws IOException; falls back to the parent's permissions. */
        private List<PersistencePermissions> getFirstValidPermissions() {
            // Climbs toward the model until a readable ACL is found. The model itself falls back
            // to an empty list, which grants nothing.
            List<PersistencePermissions> res = null;
            try {
                res = getPermissionsLocal();
            } catch (IOException e) {
                // Only a corrupt ACL leads here; a missing one is already handled inside
                // getPermissionsLocal by inheriting.
                if (this instanceof PersistenceModel) {
                    res = new ArrayList<PersistencePermissions>();
                } else {
                    res = ((AbstractFileSystemPersistenceContainer)getParent()).getFirstValidPermissions();
                }
            }
            return res;
        }

    /**
     * Returns this folder's ACL entries, reusing a result up to 1000 ms old. A folder without
     * ".acl" takes its parent's entries, recursively up to the model whose default is empty, and
     * writes them as its own file; after that, later changes to the parent no longer reach it
     * unless applied recursively.
     */
    private List<PersistencePermissions> getPermissionsLocal() throws IOException {
       List<PersistencePermissions> inCache = cachedPermissionsLocal;
       Long time = cachedPermissionsLocalLookUpTime;
       // Example: a list read at 5000 ms is reused until 6000 ms; at 6001 ms the file is read
       // again.
       if (inCache != null && time != null && System.currentTimeMillis() - time  <= 1000) {
           return inCache;
       }
       List<PersistencePermissions> res = null;

       File acl = new File(getDir(), ACL_FILE_NAME);
       if (!acl.exists()) {
           if (this instanceof PersistenceModel) {
               res = new ArrayList<PersistencePermissions>();
           } else {
               res = ((AbstractFileSystemPersistenceContainer)getParent()).getPermissionsLocal();
           }
           try {
               writePermissionsList(res);
           } catch (IOException e) {
              LOGGER.warn("", e);
           }
       }
       else {
          res = new ArrayList<PersistencePermissions>();
          BufferedReader bf = null;
          try {
              bf = new BufferedReader(new FileReader(acl));
              String line;
              while ( (line =  bf.readLine()) != null) {
                  // Each line is "group, read, write" with 1 or 0 flags; for example, "staff, 1,
                  // 0" gives read without write. Any other field count or flag value makes the
                  // whole file count as corrupt.
                  String[] split = StringTools.split(line, ',');
                  if (split.length == 0) { // Empty line
                      continue;
                  } else if (split.length != 3) {
                      throw new IOException("Illegal line in acl: " + line);
                  }
                  String groupId = split[0].trim();
                  boolean canRead = false;
                  boolean canWrite = false;
                  if ("1".equals(split[1].trim())) {
                      canRead = true;
                  } else if ("0".equals(split[1].trim())) {
                      canRead = false;
                  } else {
                      throw new IOException("Illegal canRead value: " + line);
                  }
                  if ("1".equals(split[2].trim())) {
                      canWrite = true;
                  } else if ("0".equals(split[2].trim())) {
                      canWrite = false;
                  } else {
                      throw new IOException("Illegal canWrite value: " + line);
                  }
                  res.add(new PersistencePermissions(groupId, canRead, canWrite));
              }
          } catch (IOException e) {
              throw e;
          } finally {
              if (bf != null) {
                  try {
                      bf.close();
                  } catch (IOException e) {
                      // Okay not to close a read stream
                  }
              }
          }
       }
       cachedPermissionsLocal = res;
       cachedPermissionsLocalLookUpTime = System.currentTimeMillis();
       return res;
    }

    /**
     * Replaces the entry for groupId, matched case-insensitively, with the new rights; with both
     * rights false the group is removed. The base list comes from getFirstValidPermissions, so a
     * corrupt ACL is replaced by the nearest readable ancestor's entries. With recurse, each child
     * folder goes through setPermission, which checks admin rights and notifies. A failing child
     * does not stop the others, and the last failure is rethrown.
     */
    protected void setPermissionLocal(String groupId, boolean canRead, boolean canWrite, boolean recurse) throws PersistenceException {
        cachedPermissionsLocal = null;
        if (groupId == null) {
            throw new PersistenceException("not a valid group id: " + groupId);
        }
        List<PersistencePermissions> permissionsList = getFirstValidPermissions();
        List<PersistencePermissions> newPermissionsList = new ArrayList<PersistencePermissions>();
        for(PersistencePermissions permissions : permissionsList) {
            if (permissions.getGroupId().toLowerCase().equals(groupId.toLowerCase())) {
                continue;
            }
            newPermissionsList.add(permissions);
        }
        // Insert the permission
        if (canRead || canWrite) {
            newPermissionsList.add(new PersistencePermissions(groupId, canRead, canWrite));
        }
        // Write the Acl file
        try {
            writePermissionsList(newPermissionsList);
        } catch (IOException e) {
            throw new PersistenceException("Could not update permissions for " + getName(), e);
        }
        PersistenceException savedException = null;
        if (recurse) {
            Iterator<PersistenceStructure> it = list();
            while(it.hasNext()) {
                PersistenceStructure ps = it.next();
                if (ps instanceof PersistenceContainer) {
                    try {
                        ((PersistenceContainer)ps).setPermission(groupId, canRead, canWrite, recurse);
                    } catch (PersistenceException e) {
                        savedException = e;
                    }
                }
            }
        }
        if (savedException != null) {
            throw savedException;
        }
    }

    /**
     * Replaces the file with one "group, 1, 0" line per entry and caches the list as if freshly
     * read.
     */
    private void writePermissionsList(List<PersistencePermissions> newPermissionsList) throws IOException {
        File acl = new File(getDir(), ACL_FILE_NAME);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(acl);
            for(PersistencePermissions permissions : newPermissionsList) {
                pw.println(permissions.getGroupId() + ", " +
                        (permissions.canRead() ? "1" : "0" ) + ", " +
                        (permissions.canWrite() ? "1" : "0"));
            }
            pw.flush();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        cachedPermissionsLocal = newPermissionsList;
        cachedPermissionsLocalLookUpTime = System.currentTimeMillis();
    }

    /**
     * Admin only. A corrupt ACL is logged and reported as no permissions.
     */
    public List<PersistencePermissions> getPermissions() throws PersistenceException {
        getAuthenticator().checkAdminPermission();
        try {
            return getPermissionsLocal();
        } catch (IOException e) {
            // Could not read permissions - for now, claim that the folder has no permissions
            LOGGER.error("ACL seems to be corrupt for " + getDir().getAbsolutePath() + ": " + e.getMessage());
            return new ArrayList<PersistencePermissions>();
        }
    }

    /**
     * Listeners hear of both a metadata and a content change.
     */
    @Override
    public void setPermission(String groupId, boolean canRead, boolean canWrite, boolean recurse) throws PersistenceException {
        getAuthenticator().checkAdminPermission();
        setPermissionLocal(groupId, canRead, canWrite, recurse);
        notifyListenersMetaData();
        notifyListenersContent();
    }

    /**
     * Resolves a path of names starting at this container. Every segment except the last must be a
     * folder. The last is tried as a folder, then through getChildFromName as a file, and an empty
     * path returns this container.
     */
    @Override
    public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
        if (path.length == 0) {
            return this;
        }
        AbstractFileSystemPersistenceContainer currentContainer = this;

        // Try to get containers for all but the last child
        for (int i = 0; i < path.length-1; i++) {
            // A missing intermediate folder surfaces as a PersistenceException.
            currentContainer = currentContainer.getChildFolderFromName(path[i]);
        }

        // Try to get the last child as a folder. If it fails, it is probably a file.
        try {
            return currentContainer.getChildFolderFromName(path[path.length-1]);
        } catch (PersistenceException e) {
            LOGGER.debug("getObjectFromPath(): Did not find folder " + path[path.length-1] + ", trying file", e);
            return currentContainer.getChildFromName(path[path.length-1]);
        }
    }

    private AbstractFileSystemPersistenceContainer getChildFolderFromName(String childName) throws PersistenceException {
        File childFile = ContainerUtils.getFile(getDir(), childName, false);
        if (childFile.isDirectory()) {
            return (AbstractFileSystemPersistenceContainer)createContainer(childFile);
        } else {
            throw new PersistenceException(childFile.getAbsolutePath() + " not found");
        }

    }

    /**
     * Reads the file directly, with an empty order-list map, so its id gets registered in the
     * index. A corrupt result is accepted only when the path is an existing file. An open copy in
     * UsageCache wins unless the disk copy has a higher save count.
     */
    private PersistenceStructure getChildFromName(String childName) throws PersistenceException {
        File currentDir = getDir();
        File childFile = ContainerUtils.getFile(currentDir, childName, true);
        PersistenceElement elm = read(childFile, Collections.emptyMap(), null);
        if (elm != null && (!(elm instanceof CorruptClcFileObject) || childFile.isFile())) {
            ClcObject cachedObject = UsageCache.getInstance().getCached(elm.getId());
            if (cachedObject != null) {
                ClcObjectHolder cachedHolder = cachedObject.getObjectHolder();
                // Compare save counts.
                // If the one we have read off disk is newer, we use that,
                // otherwise the cached holder is used
                if (elm instanceof ClcObjectHolder) {
                    if (((ClcObjectHolder)elm).getSaveCount() > cachedObject.getSaveCount()) {
                        return elm;
                    }
                }

                cachedHolder.setParent(elm.getParent());

                elm = cachedHolder;
            }
            PersistenceStructure child = elm;
            return child;

        } else {
            throw new PersistenceException(childFile.getAbsolutePath() + " not found");
        }

    }


    /**
     * In-memory form of ".orderlist2". idOrder holds the display order and id2name the last known
     * name of each id; callers edit both fields directly.
     */
    static class OrderList {
        public Map<String, String> id2name = new HashMap<String, String>();
        public List<String> idOrder = new ArrayList<String>();
    }

    @Override
    public void removeDirect(PersistenceStructure ps)
            throws PersistenceException {
         getPersistenceModel().removeDirect(ps);
    }

    void decrementChildCount() {
        synchronized(this) {
            count--;
        }
    }

    @Override
    protected void notifyListenersRemoved(PersistenceStructure[] removed) {
        super.notifyListenersRemoved(removed);
    }

    /**
     * A temporary file and the destination file it is moved to.
     * The temporary file is deleted on cleanup unless no cleanup is needed.
     */
    private static final class TempFilePair implements AutoCloseable {
        private final File tmpFile;
        private final File destinationFile;
        /**
         * Stays true until the temporary file has been renamed into place or deleted. cleanup()
         * deletes only while the flag is set and then clears it, so repeated calls do nothing.
         */
        private boolean cleanup;

        private TempFilePair(File tmpFile, File destinationFile) {
            this.tmpFile = tmpFile;
            this.destinationFile = destinationFile;
            this.cleanup = true;
        }

        private void noCleanupNeeded() {
            cleanup = false;
        }

        private void cleanup() {
            if (!cleanup) return;
            try {
                Files.delete(tmpFile.toPath());
            } catch (IOException e) {
                LOGGER.warn("Could not delete file " + tmpFile.getAbsolutePath() + ": " + e);
            } finally {
                cleanup = false;
            }
        }

        @Override
        public void close() {
            cleanup();
        }
    }

    /**
     * Copies toBeCopied into the pair's temporary file, uncompressing if asked, and when requested
     * renames it to the destination. A successful rename turns cleanup off because the temporary
     * file no longer exists. On interruption cleanup is also turned off before the exception is
     * rethrown, so the caller's cleanup leaves the temporary file in place.
     */
    private static void copyViaTmpFile(File toBeCopied, TempFilePair newFilePair, Activity progress, boolean uncompress, boolean moveToFinalDestination)
            throws PersistenceException, InterruptedException {
        File newFile = newFilePair.destinationFile;
        File tmpFile = newFilePair.tmpFile;
        try {
            FileUtil.copyFile(toBeCopied, tmpFile, progress, uncompress);
            if (moveToFinalDestination) {
                // Move to correct file name
                boolean renameSuccess = tmpFile.renameTo(newFile);
                if (!renameSuccess) {
                    throw new IOException("Could not rename " + tmpFile + " to " + newFile);
                }
                newFilePair.noCleanupNeeded(); // the tmp file has already been renamed
            }
        } catch (InterruptedException e) {
            newFilePair.noCleanupNeeded();
            throw e;
        } catch (IOException e) {
            throw new PersistenceException("Read or write error while copying from " + toBeCopied.getAbsolutePath() +
                    " to " + newFile.getAbsolutePath(), e);
        }
    }

    /**
     * Imports a compressed ".clc" by uncompressing it into a reserved temporary file. A
     * linked-data result is moved to a second reserved ".llc" temporary name and handed to
     * ContainerUtils; if that inserts it, that object's file is returned, and otherwise the file
     * is renamed to the reserved ".clc" destination. Any other result is renamed straight to the
     * destination.
     */
    private File copyUncompressExternalClcFile(File f, String name, Activity progress) throws PersistenceException, InterruptedException {
        TempFilePair newFilePair = makeFilenameUnique(new File(getDir(), name + ".clc"), false);
        File newFile = newFilePair.destinationFile;
        try {
            copyViaTmpFile(f, newFilePair, progress, true, false);

            if (ContainerUtils.isLinkedDataClcFile(newFilePair.tmpFile)) {
              try (TempFilePair updatedTmpFilePair = makeFilenameUnique(new File(getDir(), name + ".llc"), false)) {
                // makeFilenameUnique created this second temporary file as a reservation, so it
                // already exists at this point.
                if (Platform.isWindows()) {
                  // On Windows, renaming fails if the target already exists
                  if (!updatedTmpFilePair.tmpFile.delete()) {
                    LOGGER.warn("Unable to delete temporary file: {}", updatedTmpFilePair.tmpFile.getAbsolutePath());
                  }
                }
                if (!newFilePair.tmpFile.renameTo(updatedTmpFilePair.tmpFile)) {
                  throw new PersistenceException("Read or write error while renaming from " +
                          newFilePair.tmpFile.getAbsolutePath() + " to " + updatedTmpFilePair.tmpFile.getAbsolutePath());
                }
                // The first temporary file no longer exists after the rename, so its cleanup is
                // turned off.
                newFilePair.noCleanupNeeded();
                PersistenceStructure ps = ContainerUtils.attemptInsertLinkedDataClcFileBefore(
                        updatedTmpFilePair.tmpFile, Optional.of(name), this, progress, null);
                if (ps != null) {
                  return (((FileSystemAwarePersistenceModel) ps.getPersistenceModel()).getFile(ps));
                }
                if (!updatedTmpFilePair.tmpFile.renameTo(newFile)) {
                  throw new PersistenceException("Read or write error while renaming from " +
                          updatedTmpFilePair.tmpFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                }
                // The second temporary file is now the destination, so closing the
                // try-with-resources pair deletes nothing.
                updatedTmpFilePair.noCleanupNeeded();
              }
            } else { //normal file
              if (!newFilePair.tmpFile.renameTo(newFile)) {
                throw new PersistenceException("Read or write error while renaming from " +
                        newFilePair.tmpFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
              }
            }
            newFilePair.noCleanupNeeded();
            count++;
        } finally {
            // Runs even on exceptions, deleting the reserved temporary file unless it was renamed.
            newFilePair.cleanup();
        }
        return newFile;
    }

    /**
     * Like insertFileBefore for a single file, but the source is copied while being uncompressed
     * and stored under the given name plus ".clc", with a suffix if taken, or inserted as linked
     * data. The source file is kept.
     */
    public PersistenceStructure insertCompressedFileBefore(File f, String name, PersistenceTransaction t,
                               PersistenceStructure reference, Activity activity) throws PersistenceException, InterruptedException {
        PersistenceStructure res = null;

        if (f == null || name == null) {
            throw new IllegalArgumentException("file cannot be null");
        }
        if (f.getName().indexOf('.') == 0) {
            throw new OperationNotAllowedException("Cannot import " + f.getName() + ". Names that start with '.' are not allowed.");
        }
        checkWritePermission();
        if (f.isDirectory()) {
            throw new IllegalArgumentException("file cannot be a directory");
        }

        long start1 = System.currentTimeMillis();
        File newFile = copyUncompressExternalClcFile(f, name, activity);
        long stop1 = System.currentTimeMillis();
        long start2 = System.currentTimeMillis();
        IdListener idListener = t == null
                ? IdListener.NOOP
                : ((PersistenceTransactionImpl)t)::idChanged;
        res = read(newFile, null, null, idListener, true);
        long stop2 = System.currentTimeMillis();
        LOGGER.debug("File copy {}, read {}", stop1 - start1, stop2 - start2);
        if (reference == null) {
            appendToOrderList(res.getId(), res.getName());
        } else {
          synchronized (orderListLock) {
            OrderList orderList = readOrderList2();
            insertInOrderList(orderList.idOrder, res, reference);
            orderList.id2name.put(res.getId(), res.getName());
            writeOrderList2(orderList);
          }
        }
        if (t == null) {
            PersistenceStructure inserted = res;
            PersistenceStructure before = reference;
            notifyListenersInserted(new PersistenceStructure[] { inserted }, before);
        } else {
            ((PersistenceTransactionImpl)t).inserted(this, res, reference);
        }
        return res;
    }

  /**
   * Opens the packed file only on the first get() and returns that same instance afterwards.
   * close() closes it only if it was opened.
   */
  private static final class LazyPackedFile implements AutoCloseable {
    private final File file;
    private PackedFileImpl packedFile;

    public LazyPackedFile(File file) {
      this.file = file;
    }

    public PackedFileImpl get() throws IOException {
      if (packedFile == null) {
        packedFile = PackedFileImpl.getPackedFile(file);
      }
      return packedFile;
    }

    @Override
    public void close() throws IOException {
      if (packedFile != null) {
        packedFile.close();
      }
    }
  }

  /**
   * Serialized form of the holder cache: a map from file name to cache element, plus a format
   * version that is checked on read.
   */
  private static class ClcObjectHolderCache extends HashMap<String, ClcObjectHolderCacheElement> {
      /**
       * Both constructors set the version from this constant, and readClcObjectHolderCache
       * discards caches with a version below 1.
       */
      private static final int CURRENT_CACHE_VERSION = 2;

      private static final long serialVersionUID = 1L;

      private final int version;

      public ClcObjectHolderCache() {
          version = CURRENT_CACHE_VERSION;
      }
      public ClcObjectHolderCache(int initialCapacity) {
          super(initialCapacity);
          version = CURRENT_CACHE_VERSION;
      }
  }

  private static class ClcObjectHolderCacheElement implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * lastModified of the file, or of the ".clcinfo" inside a directory, at the time of caching; a
     * mismatch makes getList ignore the entry.
     */
    private final long modified;
    /**
     * Declared as Object, so code checks it with instanceof before using it as a ClcObjectHolder.
     */
    private final Object holder;
    /**
     * The holder's compression flag at caching time, which read() puts back on the cached holder.
     */
    private final boolean compressed;

    public ClcObjectHolderCacheElement(String name, long modified, ClcObjectHolder holder) {
        this.modified = modified;
        this.holder = holder;
        this.compressed = holder.isCompressed();
    }
  }

    @FunctionalInterface
    private interface IdListener {
        /**
         * read() calls this when an imported holder's id changes, passing the old id, the new id
         * and the holder's type string.
         */
        void idChanged(String orgId, String newId, String type);

        /**
         * Used outside transactions, where nothing needs to hear of id changes.
         */
        IdListener NOOP = (orgId, newId, type) -> {};
    }
}
