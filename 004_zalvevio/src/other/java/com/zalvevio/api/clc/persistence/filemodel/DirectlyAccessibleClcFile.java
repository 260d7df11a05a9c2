package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.nio.file.Path;

/**
 * Gives a plain filesystem path for a ClcObject. An object already stored in a
 * FileSystemPersistenceModel is accessed in place; any other object is copied into a temporary
 * model under the temp dir. Close it to remove the copy.
 */
public class DirectlyAccessibleClcFile implements Cleanupable, AutoCloseable
{
    ClcObject originalObject;
    Path filepath = null;
    private java.io.File persistenceFolder = null;
    private FileSystemPersistenceModel persistenceModel = null;
    private PersistenceStructure tempObject = null;

    /**
     * Create a {@code DirectlyAccessibleClcFile} with access to the specified {@link ClcObject}.
     *
     * @param object the object that should have its "underlying" file accessible.
     *
     * @throws PersistenceException if there was an error setting it up.
     */
    public DirectlyAccessibleClcFile(ClcObject object) throws PersistenceException
    {
        this.originalObject = object;
        setup();
    }

    // ---- private implementation ----

    protected void initTemporaryPersistenceModel() throws PersistenceException
    {
        // A second call keeps the existing model instead of wiping its folder again.
        if (persistenceModel != null)
            return;
        
        try
        {
            // The folder name is fixed, so a leftover folder from an earlier instance is deleted
            // before the model is built.
            persistenceFolder = new java.io.File(FileUtil.getTempDir(),"direct_access");
            if (persistenceFolder.exists())
                FileUtil.deleteDirectory(persistenceFolder);
        } catch (Exception e)
        {
            throw new PersistenceException("Failed creating temporary persistence", e);
        }
        try
        {
            persistenceFolder.mkdir();
            FileSystemPersistenceModel model = new FileSystemPersistenceModel(persistenceFolder);
            // The index is built on the empty folder before anything is inserted.
            model.rebuildIndex(null, null);
            persistenceModel = model;
        } catch (Exception e)
        {
            throw new PersistenceException("Failed creating temporary persistence",e);
        }
    }

    protected void makeLocalCopy() throws PersistenceException
    {
        initTemporaryPersistenceModel();

        // An object with no persistence model is inserted as the ClcObject from createObject();
        // otherwise the object itself is inserted.
        if (originalObject.getPersistenceModel() == null)
        {
            tempObject = persistenceModel.insertBefore(originalObject.createObject(), null, null);
        }
        else
        {
            tempObject = persistenceModel.insertBefore(originalObject, null, null);
        }
        filepath = persistenceModel.acquireDirectAccess(tempObject.getId());
    }

    private void setup() throws PersistenceException
    {
        PersistenceModel model = originalObject.getPersistenceModel();

        if (model instanceof FileSystemPersistenceModel)
        {
            FileSystemPersistenceModel fsmodel = (FileSystemPersistenceModel) model;
            filepath = fsmodel.acquireDirectAccess(originalObject.getId());
        }
        else
        {
            makeLocalCopy();
        }
    }

    @Override
    public void close()
    {
        try
        {
            // Only a local copy is removed. An object accessed in place stays in its own model.
            // Emptying the bin keeps the removed copy from staying on disk.
            if (tempObject != null)
            {
                persistenceModel.remove(tempObject, null);
                persistenceModel.getRecycleBin().empty();
                tempObject = null;
            }
        }
        catch (Exception ex) // We won't be notified again so we had better clean it up
        {
            // Deletion waits until JVM exit because close will not be called again.
            FileUtil.deleteDirectoryOnExit(persistenceFolder);
            return;
        }

        try
        {
            if (persistenceModel != null)
            {
                persistenceModel = null;
                FileUtil.deleteDirectoryOnExit(persistenceFolder);
            }
        }
        catch (Exception ex)
        {
            FileUtil.deleteDirectoryOnExit(persistenceFolder);
        }
    }

    @Override
    public void cleanup()
    {
        close();
    }

    /**
     * Obtain a {@link ClcObject} that is guaranteed to be accessible with
     * {@link java.io.FileOutputStream} {@link java.io.FileReader} etc.
     *
     * @return the object provided to the constructor, or
     * a local filesystem based copy of it.
     */
    public ClcObject getLocalClcObject()
    {
        // A null tempObject means the original is accessed in place.
        return (tempObject != null) ? tempObject.getObject() : originalObject;
    }

    /**
     * Obtain a local filename that is guaranteed to be accessible with
     * {@link java.io.FileOutputStream} {@link java.io.FileReader} etc.
     *
     * @return the filename of the object provided to the constructor, or
     * of a local filesystem based copy of it.
     */
    public Path getLocalClcFilename()
    {
        return filepath;
    }
}
