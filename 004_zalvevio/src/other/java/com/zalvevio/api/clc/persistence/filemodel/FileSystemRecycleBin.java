/*
 * Keeps removed persistence structures in a directory-backed container and records, for each
 * removed id, the original parent id, removal time and user in a map stored in the directory's
 * .clcinfo packed file. moveBefore writes that map after the superclass has moved the object in.
 * getOriginalContainer, getRemoveTime, getUser and emptyStructuresOlderThan read it back through a
 * cache keyed on the file's modification time. remove deletes an already recycled object from disk
 * for good, and empty wipes the directory except .acl and resets the info file and the count. Read
 * and write access share one check that admits only the model's own bin or an administrator.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.NoSuchPackedFileEntryException;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.RecycleBinObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * A file system based recycle bin that remembers where removed items came from, when they were removed and by whom.
 */
public class FileSystemRecycleBin extends AbstractFileSystemPersistenceContainer implements RecycleBinRestoreSupport
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence,"FileSystemRecycleBin");

    /**
     * A nested holder class, so the two icons are loaded by class initialization on the first
     * getIcon call rather than when the bin class loads.
     */
    private static final class LazyInitialized
    {
        private final static Icon EMPTY_BIN_ICON = IconLoader.loadIcon("actions/trash_16_n_p.png");
        private final static Icon NON_EMPTY_BIN_ICON = IconLoader.loadIcon("actions/fulltrash_16_n_p.png");
    }

    public FileSystemRecycleBin(AbstractFileSystemPersistenceContainer parent, java.io.File file)
    {
        this(parent, file, "Recycle bin");
    }

    public FileSystemRecycleBin(AbstractFileSystemPersistenceContainer parent, java.io.File file, String name)
    {
        super(parent, file);
        this.name = name;
    }

    /**
     * Reports the bytes held by the bin, leaving out the .acl file so that an empty bin with only
     * its access list reports zero.
     */
    public long size()
    {
        java.io.File acl = new java.io.File(getDir(), ".acl");
        long dirSize = FileUtil.size(getDir());
        return dirSize-acl.length();
    }

    /**
     * Recursive delete that keeps going after a failure and returns false if any entry could not
     * be removed or the directory could not be listed; the filter applies only at the top level,
     * so sub-folders are always emptied completely.
     */
    private static boolean deleteContents(java.io.File dir, java.io.FileFilter filter)
    {
        boolean b = true;
        java.io.File[] listOfFiles = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (listOfFiles == null)
            return false;

        for (java.io.File f : listOfFiles)
        {
            if (f.isDirectory())
                b = deleteContents(f, null) && b;   // Delete all content of the sub-folder
            boolean q = f.delete();                 // Delete the sub-folder (itself)
            if (!q)
                LOGGER.error("could not delete "+f.getAbsolutePath());
            b = q && b;
        }
        return b;
    }

    /**
     * Empties the folder and resets {@link #count} to 0.
     */
    @Override
    public void empty()
    {
        // Clears the index of everything recycled, then registers the bin's own id against its
        // directory again, before the files themselves are deleted.
        getPersistenceModel().removeRecycledFromIndex(this);
        getPersistenceModel().addToIdIndex(this, this.getDir());
        // Only .acl survives, so the bin keeps its access settings while every recycled item and
        // the stored origin map are removed.
        deleteContents(getDir(), f -> !".acl".equals(f.getName()));
        notifyListenersContent();

        // Reset the ClcFileInfo file to default and clear the counter
        java.io.File infoFile = new java.io.File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        infoFile.delete();

        // A fresh info file holding only the bin's id means later readOrigMap calls start from an
        // empty map.
        ClcFileInfo clcInfo = new ClcFileInfo();
        clcInfo.setId(getId());
        try (PackedFile pf = PackedFileImpl.getPackedFile(infoFile))
        {
            pf.writeMainObject(clcInfo);
        }
        catch (Exception e)
        {
            LOGGER.error("",e);
        }
        count = 0;
    }

    @Override
    public void remove(final VoidResultHandler resultHandler, PersistenceStructure object, final PersistenceTransaction transaction)
    {
        try
        {
            // On success the handler gets null; any other exception is wrapped so the handler
            // always receives a PersistenceException.
            remove(object, transaction);
            resultHandler.callHandler(null);
        }
        catch (Exception e)
        {
            if (e instanceof PersistenceException)
            {
                resultHandler.callHandler(e);
            }
            else
            {
                resultHandler.callHandler(new PersistenceException(e));
            }
        }
    }

    @Override
    public void update(final VoidResultHandler resultHandler, PersistenceElement object, PersistenceTransaction transaction)
    {
        // The failure goes to the handler instead of being thrown, so callers using the
        // asynchronous form always get a result.
        resultHandler.callHandler(new OperationNotAllowedException("Cannot save to recycle bin."));
    }

    @Override
    public Icon getIcon()
    {
        return count() == 0 ? LazyInitialized.EMPTY_BIN_ICON : LazyInitialized.NON_EMPTY_BIN_ICON;
    }

    public Icon getOpenIcon()
    {
        return getIcon();
    }

    @Override
    public void remove(PersistenceStructure o, PersistenceTransaction transaction) throws PersistenceException
    {
        // Permanent deletion is refused for anything not already in a recycle bin.
        if (!PersistenceUtil.isRecycled(o))
            throw new PersistenceException("Cannot permanently remove " + o.getName() + ". It is not in the recycle bin.");

        getPersistenceModel().removeRecycledFromIndex(o);

        // Delete object on disk
        boolean ok = true;
        java.io.File file;

        // The file to delete is found in one of three ways: a container's directory, emptied
        // first; a FileObject's own file; or, for any other element, the entry named after it
        // inside its parent's directory.
        if (o instanceof PersistenceContainer)
        {
            file = ((AbstractFileSystemPersistenceContainer) o).getDir();
            // Delete all content of folder
            ok = ok && FileUtil.deleteContents(file);
        }
        else if (FileObject.class.isAssignableFrom(o.getType()))
        {
            file = ((FileObject) o.getObject()).getFile();
        }
        else
        {
            file = ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer) o.getParent()).getDir(), o.getName(), true);
        }

        // Short-circuiting means a failed delete of a container's contents skips deleting the
        // folder itself, and the exception names that folder.
        ok = ok && file.delete();

        if (!ok)
            throw new PersistenceException("Could not delete: " + file.getAbsolutePath());

        // Remove from <FileSystemRecycleBin>.listing (AbstractFileSystemPersistenceContainer)
        if (transaction == null)
            notifyListenersRemoved(new PersistenceStructure[]{o});
        else
            ((PersistenceTransactionImpl) transaction).removed(this, o);
        // Keeps the cached item count in step with the listeners' view; empty resets it to 0
        // instead.
        count--;
    }

    @Override
    public void moveBefore(PersistenceStructure object, PersistenceTransaction transaction, PersistenceStructure before) throws PersistenceException
    {
        // The parent and the time are captured before the move, because once it has run the
        // object's parent is this bin.
        PersistenceContainer originalParent = object.getParent();
        long currentTime = System.currentTimeMillis();

        super.moveBefore(object, transaction, before);

        Map<String, RecycleInfo> origMap = readOrigMap();

        // The user comes from the authenticator's session when there is one, and otherwise from
        // the JVM's user.name property.
        String user = null;
        if (this.getAuthenticator() != null)
        {
            user = this.getAuthenticator().getSession().getUserId();
        }
        if (user == null)
        {
            user = System.getProperty("user.name");
        }

        // An existing entry for the same id is replaced, so an object recycled twice keeps only
        // its latest origin, time and user.
        origMap.put(object.getId(), new RecycleInfo(originalParent.getId(), currentTime, user));
        writeOrigMap(origMap);
    }

    @Override
    protected List<PersistenceStructure> getList() throws PersistenceException
    {
        // A bin whose directory does not exist yet lists as empty instead of being passed to the
        // superclass listing.
        if (!existsDir())
        {
            return new ArrayList<>();
        }

        return super.getList();
    }

    // Methods and field for recycled timestamp

    private Map<String, RecycleInfo> cachedOrigMap = null;
    /**
     * Cache of the origin map, valid while the .clcinfo modification time equals the stored value;
     * origMapId is the packed-file entry that holds the map.
     */
    private long cachedOrigMapLastModified;
    private int origMapId = 1;

    private synchronized void writeOrigMap(Map<String, RecycleInfo> origMap)
    {
        java.io.File f = new java.io.File(this.getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        try (PackedFile pf = PackedFileImpl.getPackedFile(f))
        {
            ClcFileInfo clcInfo = (ClcFileInfo) pf.readMainObject();
            if (clcInfo == null)
            {
                new ClcFileInfo().setId(getId());
            }

            // Overwrites the map entry in the packed file, leaving its main ClcFileInfo object as
            // it is.
            pf.overWriteObject(origMapId, origMap);

            // The cache is refreshed from the file's new modification time, so the next read does
            // not parse the file again.
            cachedOrigMap = origMap;
            cachedOrigMapLastModified = f.lastModified();
        }
        catch (Exception e)
        {
            LOGGER.error("",e);
        }

    }

    @SuppressWarnings("unchecked")
    private Map<String, RecycleInfo> readOrigMap()
    {
        java.io.File f = new java.io.File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
        long lastModified = f.lastModified();
        // The file is re-read when its modification time differs from the cached one or nothing
        // has been cached yet; a missing file reports time 0, giving an empty map.
        if (!(cachedOrigMapLastModified == lastModified && cachedOrigMap != null))
        {
            Map<String, RecycleInfo> result = null;
            if (f.exists())
            {
                try (PackedFile pf = PackedFileImpl.getPackedFile(f))
                {
                    ClcFileInfo clcInfo = (ClcFileInfo) pf.readMainObject();
                    if (clcInfo != null && origMapId != 0)
                    {
                        result = (Map<String, RecycleInfo>) pf.readObject(origMapId);
                    }
                }
                catch (NoSuchPackedFileEntryException e)
                {
                    // An info file without the map entry, or one that cannot be read, is replaced
                    // by a new info file, and the result falls back to an empty map.
                    writeNewInfoFile();
                }
                catch (Exception e)
                {
                    LOGGER.error("readOrigMap(): ",e);
                    writeNewInfoFile();
                }
            }
            if (result == null)
            {
                result = new HashMap<>();
            }

            cachedOrigMap = result;
            cachedOrigMapLastModified = lastModified;
        }

        // A copy is returned so callers such as moveBefore can change it freely before passing it
        // to writeOrigMap.
        return new HashMap<>(cachedOrigMap);
    }

    private RecycleInfo getRecycleInfo(PersistenceStructure o)
    {
        Map<String, RecycleInfo> origMap = readOrigMap();

        // Only direct children of this bin have entries; an item inside a recycled folder gets
        // null, so its time, user and origin are unknown.
        if (o.getParent().getId().equals(getId()))
        {
            return origMap.get(o.getId());
        }
        return null;
    }

    @Override
    public PersistenceContainer getOriginalContainer(PersistenceStructure o) throws PersistenceException
    {
        RecycleInfo i = getRecycleInfo(o);

        PersistenceContainer possibleParent = null;

        if (i != null)
        {
            String id = i.origContainer;

            // The model's own id stands for the root, which is the model itself rather than a
            // fetched structure.
            if (getPersistenceModel().getId().equals(id))
                possibleParent = getPersistenceModel();
            else if (getPersistenceModel().exists(id))
                possibleParent = (PersistenceContainer) getPersistenceModel().fetch(id);
        }

        // Both a missing record and an origin folder that has since been deleted end in the same
        // refusal, which tells the user to drag the item instead.
        if (i == null || possibleParent == null)
        {
            throw new OperationNotAllowedException("Original folder can no longer be found in " + getPersistenceModel().getName() + ". Just drag " + o.getName() + " to where you want it instead.");
        }
        return possibleParent;
    }


    @Override
    public Date getRemoveTime(PersistenceStructure o)
    {
        RecycleInfo i = getRecycleInfo(o);
        Date date = null;
        if (i != null)
        {
            long time = i.deleteTime;
            date = new Date(time);
        }
        return date;
    }

    @Override
    public String getUser(PersistenceStructure o)
    {
        RecycleInfo i = getRecycleInfo(o);
        String result = null;
        if (i != null)
        {
            result = i.user;
        }
        return result;

    }

    @Override
    public synchronized void reName(String name,
                                    PersistenceTransaction transaction)
            throws PersistenceExceptionUnchecked
    {
        throw new PersistenceExceptionUnchecked("Cannot rename recycle bin");
    }

    @Override
    public ClcObject getObject()
    {
        if (folderObject == null)
            folderObject = new RecycleBinObject(this);
        folderObject.setParent(getParent());
        return folderObject;
    }

    @Override
    public boolean isRecycleBinRestoreSupportEnabled()
    {
        return true;
    }

    @Override
    public void emptyStructuresOlderThan(long millis) throws PersistenceException
    {
        // Example: with millis of one day, an item recorded two days ago has a deleteTime below
        // minTime and is removed, while an item without a record, or with a time of 0, is always
        // kept.
        long minTime = System.currentTimeMillis() - millis;
        Map<String, RecycleInfo> origMap = readOrigMap();

        Iterator<PersistenceStructure> iter;
        iter = list();

        while (iter.hasNext())
        {
            PersistenceStructure ps = iter.next();
            RecycleInfo info = origMap.get(ps.getId());
            if (info != null && info.deleteTime != 0)
            {
                if (info.deleteTime < minTime)
                {
                    remove(ps, null);
                }
            }
        }
    }

    private void checkBinAccess() throws PersistenceException
    {
        if (getPersistenceModel() == null)
        {
            throw new PersistenceException("Unable to check recycle bin access: Recycle bin has no persistence model set.");
        }

        if (!getPersistenceModel().isActive())
        {
            LOGGER.warn("Unable to check recycle bin access: Persistence model is not active. Name: {}, location: {}", getPersistenceModel().getName(), getPersistenceModel().getDir());
            throw new PersistenceException("Unable to check recycle bin access: "
                    + "The persistence (named: " + getPersistenceModel().getName() + ") is not active.\n\n" +
                    "It may have been moved or deleted, or read access may be denied.");
        }

        if (getId() == null)
        {
            throw new PersistenceException("Unable to check recycle bin access: Recycle bin has no ID");
        }

        // The bin that the model itself reports as its recycle bin is always accessible; any other
        // bin needs administrator permission.
        if (getId().equals((getPersistenceModel().getRecycleBin().getId())))
        {
            return;
        }

        if (getAuthenticator() != null)
        {
            try
            {
                // A failed admin check is swallowed so that the single ownership message below is
                // what gets thrown.
                getAuthenticator().checkAdminPermission();
                return;
            }
            catch (PersistenceException ignored)
            {
            }
        }

        // check failed
        throw new PersistenceException("Only user who owns the recycle bin or administrators can access it.");
    }

    @Override
    public void checkReadPermission() throws PersistenceException
    {
        // Reading and writing share the same rule; there is no read-only access to another user's
        // bin.
        checkBinAccess();
    }

    @Override
    public void checkWritePermission() throws PersistenceException
    {
        checkBinAccess();
    }
}
