/*
 * Wraps a container that lives on a remote server, sending every operation through the model's
 * server facade with the model id and this container's id. Server replies come back as transport
 * structures, and getPersistenceStructure turns them into local containers, file objects or object
 * holders. Server faults are turned into PersistenceException types by convertException. After
 * each change the local child count is adjusted, and either the listeners are told at once or,
 * when a transaction is given, the transaction records the change. Saving an object follows a
 * fixed order: start the insert or update, upload its lazy children, then commit a serialized
 * index document.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.concurrent.StandardThreadExecutor;
import com.zalvevio.api.base.io.ObjectInputStream_Clc;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.NotLoggedInPersistenceException;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.ReaderLockException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerPathList;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.commands.direct.modelapi.CopyRequest;
import com.zalvevio.api.clc.commands.direct.modelapi.CopyServerPersistence;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemAwarePersistenceModel;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneIndexerTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.persistence.progress.ProgressDataHandler;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NoSpaceLeftOnServerDeviceException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainerPathList;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceFile;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.model.SOAPBinaryData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.activation.FileDataSource;
import javax.swing.Icon;
import javax.xml.ws.WebServiceException;

import org.jvnet.staxex.StreamingDataHandler;
import org.slf4j.Logger;

/**
 * A PersistenceContainer that thinly wraps a server side PersistenceContainer
 */
public abstract class AbstractServerPersistenceContainer extends AbstractPersistenceContainer {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbstractServerPersistenceContainer");

    /**
     * Permission flags checked by checkReadPermission and checkWritePermission; both start true
     * and are refreshed only in setPermission, from a freshly fetched copy of this container.
     */
    protected boolean readable = true;
    protected boolean writeable = true;
    /**
     * One executor shared by every instance, created on first use; volatile so the double-checked
     * null test in getThreadPool reads the field written under the class lock.
     */
    private static volatile StandardThreadExecutor threadPool;
    /**
     * Upper bound on worker threads of the shared executor; public, so other code can size work
     * against it.
     */
    public static final int THREAD_POOL_SIZE = 8;
    /**
     * Queue limit of the shared executor, so at most this many submitted tasks wait for a worker.
     */
    private static final int MAX_CONCURRENT_OPERATIONS = 1024;

    /**
     * Super-constructor
     */
    public AbstractServerPersistenceContainer(String id, String name, int count) {
        // count caches the number of children the server reported; methods below raise or lower it
        // locally after successful server calls instead of listing again.
        this.id = id;
        this.name = name;
        this.count = count;
    }

    /**
     * Creates the shared executor lazily: the outer null test avoids locking once it exists, and
     * the inner test under the class lock keeps two racing threads from both creating one.
     */
    private static Executor getThreadPool() {
        if (threadPool == null) {
            synchronized (AbstractServerPersistenceContainer.class) {
                if (threadPool == null) {
                    threadPool = new StandardThreadExecutor();
                    threadPool.setNamePrefix("ServerPersistence-");
                    threadPool.setMaxThreads(THREAD_POOL_SIZE);
                    threadPool.setMaxQueueSize(MAX_CONCURRENT_OPERATIONS);
                    threadPool.start();
                }
            }
        }
        return threadPool;
    }

    /**
     * Runs the command on the shared bounded executor rather than on the caller's thread.
     */
    public void execute(Runnable command) {
        getThreadPool().execute(command);
    }

    /**
     * Assumes the persistence model is a ServerPersistenceModelImpl; any other model makes the
     * cast throw ClassCastException.
     */
    protected CLCServerFacade getFacade() {
        return ((ServerPersistenceModelImpl) getPersistenceModel()).getFacade();
    }

    /**
     * Changes only the local name and tells metadata listeners; no server call is made, so callers
     * use it after the server has already applied the new name.
     */
    void reName(String newName) {
        super.rename(newName);
        notifyListenersMetaData();
    }

    /**
     * Checks run in a fixed order and the first match wins: an unreachable server, then an
     * embedded OperationNotAllowedException text, then out of space, then not logged in, and
     * finally a plain PersistenceException.
     */
    protected static PersistenceException convertException(ServiceException e) {
        if (e.getCause() instanceof WebServiceException) {
            // Only the unreachable-server case is logged here; every other case is returned
            // without logging.
            LOGGER.error("", e);
            return new OperationNotAllowedException(
                    "The server could not be reached. Check connection and login status. "
                            + Platform.getLineSeparator() + Platform.getLineSeparator()
                            + e.getLocalizedMessage());
        }

        // Recovers an OperationNotAllowedException thrown on the server from the message text. For
        // a message like "...OperationNotAllowedException: Folder is locked", the substring starts
        // after the class name plus two characters (the colon and space), giving "Folder is
        // locked".
        final String operationClassName = OperationNotAllowedException.class.getName();
        final String message = e.getMessage();
        final int pos = message == null ? -1 : message.indexOf(operationClassName);
        if (pos != -1)
            return new OperationNotAllowedException(message
                    .substring(pos + operationClassName.length() + 2));

        // Reached only when the message does not name OperationNotAllowedException, so that text
        // match takes priority over the exception's own type.
        if (e instanceof NoSpaceLeftOnServerDeviceException) {
            return new NoSpaceLeftOnDeviceException(
                    "The server is out of storage space. Please contact you server administrator.", e);
        }
        if (e instanceof NotLoggedInException) {
            return new NotLoggedInPersistenceException(e);
        }

        return new PersistenceException(e);
    }

    /**
     * Follows the cause chain recursively and answers true if any link is an InterruptedException;
     * a null cause ends the search with false.
     */
    private static boolean containsInterruptedException(Throwable e) {
        if (e == null)
            return false;
        if (e instanceof InterruptedException)
            return true;
        return containsInterruptedException(e.getCause());
    }

    /**
     * Maps a server transport structure to its local form, with the given parent set as its
     * parent. The order of the tests matters, because recycle bins and models are also transport
     * containers and must be caught before the generic container case.
     */
    protected PersistenceStructure getPersistenceStructure(TransportPersistenceStructure tps,
                                                           AbstractServerPersistenceContainer parent) {
        if (tps instanceof TransportPersistenceContainer) {
            // A recycle bin is cached through the model only when the parent is the model itself;
            // a recycle bin under any other parent becomes an ordinary server container.
            if (tps instanceof TransportRecycleBin && parent instanceof ServerPersistenceModelImpl) {

                return ((ServerPersistenceModelImpl) parent)
                        .getAndCacheRecycleBin((TransportRecycleBin) tps);
            }
            // A model entry maps to this container's own model object rather than a new wrapper,
            // so model identity stays the same across lists.
            if (tps instanceof TransportPersistenceModel)
                return getPersistenceModel();
            // Readable and writeable flags and the child count come from the server's reply, so
            // the new container needs no extra round trip to know its size.
            return new ServerPersistenceContainerImpl(tps.getId(), tps.getName(), tps.isReadable(),
                    tps.isWriteable(), parent, ((TransportPersistenceContainer) tps).getCount());

        } else if (tps instanceof TransportPersistenceFile) {
            FileObject res = null;
            // Files whose type string equals UnknownClcFileObject's class name get the
            // unknown-file wrapper, created with no holder; every other file type gets a plain
            // server file object.
            if (((TransportPersistenceFile) tps).getType().equals(UnknownClcFileObject.class.getName())) {
                res = new UnknownClcServerPersistenceFileObject(tps.getId(), tps.getName(), null);
            } else {
                res = new ServerPersistenceFileObject(tps.getId(), tps.getName());
            }
            res.setParent(parent);
            return res;
        } else if (tps instanceof TransportPersistenceElement) {
            final TransportPersistenceElement te = (TransportPersistenceElement) tps;
            // Element entries become lazy ClcObjectHolder objects that carry only metadata; the
            // object itself is loaded later through fetchLazyObject.
            ClcObjectHolder holder = new ClcObjectHolder(te.getId(), te.getName(),
                    te.getDescription(), te.getType(), te.getSubType(), te.getRootUniqueId(),
                    te.getRootObjId(), te.getSaveCount(), te.getTypeVersion(), te.getFileSize(), te
                    .getCompressed());
            holder.setObjectVersion(te.getObjectVersion());
            holder.setParent(parent);
            byte[] attributes = te.getAttributes();
            // Attributes arrive as a Java-serialized map. If reading fails, the error is only
            // logged and the holder is returned without an attribute map.
            if (attributes != null) {
                try {
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(attributes));
                    @SuppressWarnings("unchecked")
					HashMap<String, Map<String, Object>> map = (HashMap<String, Map<String, Object>>) ois
                            .readObject();
                    holder.setAttributeMap(map);
                } catch (IOException | ClassNotFoundException e) {
                    LOGGER.error("Failed to set attributes of ObjectHolder", e); //$NON-NLS-1$
                }
            }
            return holder;
        }
        // Reached for any transport type not matched above, including null.
        throw new IllegalStateException("Unknown type of TransportPersistenceStructure: " + tps);
    }

    /**
     * The server hands out the id, scoped by model, container and main element. A ServiceException
     * is rethrown as an IOException that keeps its message and cause.
     */
    public int allocateObjectId(PersistenceElement main, Object o) throws IOException {
        try {
            return getFacade().allocateObjectId(getPersistenceModel().getId(), getId(),
                    main.getId());
        } catch (ServiceException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A null reference is sent as a null id. The local count grows only after the server call
     * succeeds, and the new container is announced through createContainer.
     */
    public PersistenceContainer createContainerBefore(String name, PersistenceTransaction t,
                                                      PersistenceStructure reference) throws PersistenceException {
        try {
            TransportPersistenceContainer container = getFacade().createContainerBefore(
                    getPersistenceModel().getId(), getId(), name, reference == null ? null : reference.getId());
            PersistenceContainer res = createContainer(t, reference, container);
            count++;
            return res;
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * The server may return an existing container instead of creating one, so the count is not
     * simply incremented; list() asks the server again, which resets count to the real number of
     * children.
     */
    public PersistenceContainer createContainerBeforeIfNotExist(String name, PersistenceTransaction t,
                                                                PersistenceStructure reference) throws PersistenceException {
        try {
            TransportPersistenceContainer container = getFacade().createContainerBeforeIfNotExist(
                    getPersistenceModel().getId(), getId(), name, reference == null ? null : reference.getId());
            PersistenceContainer res = createContainer(t, reference, container);
            list();
            return res;
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Shared tail of both create methods: converts the reply, then either notifies listeners at
     * once (no transaction) or records the insert in the transaction for later.
     */
    private PersistenceContainer createContainer(PersistenceTransaction t,
                                                 PersistenceStructure reference, TransportPersistenceContainer container) {
        PersistenceContainer res = (PersistenceContainer) getPersistenceStructure(container, this);
        if (t == null) {
            notifyListenersInserted(new PersistenceStructure[]{res}, reference);
        } else
            ((PersistenceTransactionImpl) t).inserted(this, res, reference);
        return res;
    }

    /**
     * Convenience form with no progress reporting; since NullActivity is passed, an
     * InterruptedException is not expected, but if one occurs it is wrapped as a
     * PersistenceException.
     */
    public File export(PersistenceStructure struct, File destination, PersistenceTransaction t)
            throws PersistenceException {
        try {
            return export(struct, destination, t, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public File export(PersistenceStructure struct, File destination, PersistenceTransaction t,
                       Activity activity) throws PersistenceException, InterruptedException {
        // Creates the destination and any missing parents, so callers may pass a path that does
        // not exist yet.
        if (!destination.exists())
            destination.mkdirs();
        // Folders are exported as a directory named after the folder, and each child is exported
        // into it by the child container's own export, recursively.
        if (struct instanceof FolderObject) {
            File dir = new File(destination, struct.getName());
            // Marks the exported directory for deletion at JVM exit; the JVM deletes only empty
            // directories, and deletes them in reverse order of registration, so files registered
            // later go first.
            dir.deleteOnExit();
            dir.mkdir();
            PersistenceContainer container = ((FolderObject) struct).getPersistenceContainer();
            Iterator<PersistenceStructure> it = container.list();
            // Each child gets an equal share of progress, for example 0.25 each with four
            // children; an empty folder is counted as one so the share is never a division by
            // zero.
            int srcCount = container.count();
            if (srcCount == 0)
                srcCount = 1;

            while (it.hasNext()) {
                final Activity childActivity = activity.getChildActivity(1.0 / srcCount);
                childActivity.checkStop();
                PersistenceStructure src = it.next();
                if (src instanceof PersistenceContainer) {
                    /*
                     * Use the object rather than the container itself as
                     * the PersistenceModel of PersistenceContainer is
                     * ServerPersistenceModel!
                     */
                    src = src.getObject();
                }
                container.export(src, dir, t, childActivity);
            }
            activity.setProgress(1.0);
            return dir;
        } else {
            File tmp;
            // File objects keep their own file name, made legal for the file system; every other
            // type gets its name through ContainerUtils.getFile below.
            if (FileObject.class.isAssignableFrom(struct.getType())) {
                FileObject fo = (FileObject) struct;
                tmp = new File(destination, ContainerUtils.getLegalName(fo.getFileName(), false));
            } else {
                /*
                 * file objects should never be stored with local id, but other
                 * objects may
                 */
                File file = ContainerUtils.getFile(
                        destination,
                        struct.getName(),
                        !FileObject.class.isAssignableFrom(struct.getType())
                                && !FolderObject.class.isAssignableFrom(struct.getType()));
                // Only the name of the file chosen by ContainerUtils is used; the target is always
                // placed directly in the destination.
                tmp = new File(destination, file.getName());
            }
            // Exported files are temporary and are deleted when the JVM exits.
            tmp.deleteOnExit();
            StreamingDataHandler dh = null;
            try {
                // The server streams the stored bytes back as binary data; moveTo writes that
                // stream straight to the target file.
                SOAPBinaryData soapData = (SOAPBinaryData) getFacade().export(
                        getPersistenceModel().getId(), getId(), struct.getId());
                dh = (StreamingDataHandler) soapData.dataHandler;

                // Gives the activity a chance to stop before the download begins; once moveTo runs
                // there is no further stop check.
                activity.checkStop();
                dh.moveTo(tmp);

                activity.setProgress(1.0);
                return tmp;
            } catch (ServiceException e) {
                throw convertException(e);
            } catch (IOException e) {
                throw new PersistenceException(e);
            }

        }

    }

    /**
     * Loads the bytes of a lazy reference from the server model and deserializes them. Children
     * are re-linked to the reference, and for a root reference the object's save count is aligned
     * with its holder. IO, class-loading and fetch failures all become
     * PersistenceExceptionUnchecked.
     */
    public Object fetchLazyObject(LazyReference<?> lazyReference)
            throws PersistenceExceptionUnchecked {
        try (InputStream byteStream = ((ServerPersistenceModelImpl) getPersistenceModel())
                .fetchLazyByteArrayAsStream(lazyReference.getMainObject().getId(),
                        lazyReference.getId())) {
            // The Clc-specific input stream reads the serialized object. The stream from the model
            // is also closed by the try-with-resources block.
            ObjectInputStream ois = new ObjectInputStream_Clc(byteStream);
            Object res = ois.readObject();
            ois.close();
            // An object that holds lazy references gets this reference set as the parent of its
            // lazy children, so those children can load themselves later through the same chain.
            if (res instanceof LazyReferenceUser) {
                final LazyReferenceUser ru = (LazyReferenceUser) res;
                ((LazyReference) lazyReference).setAsParentOnLazyChildren(ru);
            }
            if (lazyReference instanceof RootLazyReference && res instanceof ClcObject) {
                // For recycled items the holder carried by the reference is used directly; for all
                // others the current holder is fetched from the model by id, so the save count
                // reflects the server's latest state.
                if (PersistenceUtil.isRecycled(this))
                    ((ClcObject) res).synchronizeSaveCount((ClcObjectHolder) lazyReference
                            .getMainObject());
                else
                    try {
                        PersistenceStructure s = getPersistenceModel().fetch(
                                lazyReference.getMainObject().getId());
                        ((ClcObject) res).synchronizeSaveCount((ClcObjectHolder) s);
                    } catch (PersistenceException e) {
                        throw new PersistenceExceptionUnchecked(e);
                    }
            }
            return res;
        } catch (IOException e) {
            throw new PersistenceExceptionUnchecked(e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
    }

    /**
     * A directory becomes a new container, and its entries are inserted into it one by one through
     * the three-argument overload. A plain file is uploaded as a single element. Afterwards the
     * insertion is announced or recorded in the transaction.
     */
    public PersistenceStructure insertFileBefore(File file, PersistenceTransaction t,
                                                 PersistenceStructure reference, Activity activity)
            throws PersistenceException, InterruptedException {
        PersistenceStructure res = null;
        if (file.isDirectory()) {
            PersistenceContainer newCont = createContainerBefore(file.getName(), t, reference);
            File[] contents = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Entries whose names begin with a dot are skipped, so hidden files are never
                    // uploaded.
                    if (name.indexOf('.') == 0)
                        return false;
                    return true;
                }
            });
            long size = contents.length;
            // Progress is set after each entry to index divided by total; with four entries it
            // reports 0.0, 0.25, 0.5 and 0.75.
            for (int i = 0; i < contents.length; i++) {
                ((AbstractServerPersistenceContainer) newCont).insertFileBefore(contents[i],
                        t, reference);
                activity.setProgress((double) i / size);
            }
            res = newCont;
        } else {
            try {
                SOAPBinaryData bd = new SOAPBinaryData();
                // Wraps the file so that upload progress is reported to the activity against the
                // file's length in bytes.
                bd.dataHandler = new ProgressDataHandler(new FileDataSource(file), activity, file.length());
                bd.setDataName(file.getName());
                TransportPersistenceElement returned = getFacade().insertFileBefore(
                        getPersistenceModel().getId(), getId(), bd, reference == null ? null : reference.getId());
                // The count grows only after the server confirms the upload.
                count++;
                res = getPersistenceStructure(returned, this);
            } catch (ServiceException e) {
                // An interruption anywhere in the cause chain is raised as InterruptedException,
                // so a cancelled upload is not reported as a server error.
                if (containsInterruptedException(e))
                    throw new InterruptedException();
                throw convertException(e);
            }
        }
        if (t == null) {
            notifyListenersInserted(new PersistenceStructure[]{res}, reference);
        } else {
            /*
             * Tell the transaction about the id change of the object in a
             * packed .clc file
             */
            if (file.getName().toLowerCase().endsWith(".clc")) { //$NON-NLS-1$
				// Reads the packed file's main holder to get its original id. If reading fails,
				// the id change is only logged as a warning and is not recorded, but the insertion
				// itself is still recorded.
				try (PackedFileImpl orgFile = PackedFileImpl.getPackedFile(file)) {
					Object mainObject = orgFile.readMainObject();
					if (mainObject instanceof ClcObjectHolder) {
						ClcObjectHolder orgHolder = (ClcObjectHolder) mainObject;
						String id = orgHolder.getId();
						((PersistenceTransactionImpl) t).idChanged(id, res.getId(),
								orgHolder.getTypeString());
					}
				} catch (IOException | ClassNotFoundException e) {
					LOGGER.warn("Failed to get id from file", e); //$NON-NLS-1$
				}
            }
            ((PersistenceTransactionImpl) t).inserted(this, res, reference);
        }
        return res;
    }

    /**
     * Lists the children on the server and refreshes count from the reply. Inside a recycled
     * subtree the server is asked for recycled content, but the recycle bin itself never asks for
     * it.
     */
    @Override
    public Iterator<PersistenceStructure> list() throws PersistenceException {
        try {
            List<TransportPersistenceStructure> res = getFacade()
                    .list(getPersistenceModel().getId(), getId(),
                            !(this instanceof RecycleBin) && PersistenceUtil.isRecycled(this));
            count = res.size();
            List<PersistenceStructure> converted = new ArrayList<>();
            Iterator<TransportPersistenceStructure> iter = res.iterator();
            while (iter.hasNext()) {
                TransportPersistenceStructure ts = iter.next();
                PersistenceStructure struct = getPersistenceStructure(ts, this);
                // Holders whose type is UnknownClcFileObject are wrapped in the unknown-file
                // object, which keeps the holder, so callers always see a file-object form for
                // them.
                if (struct instanceof ClcObjectHolder
                        && struct.getType().equals(UnknownClcFileObject.class)) {
                    UnknownClcServerPersistenceFileObject unknown = new UnknownClcServerPersistenceFileObject(
                            struct.getId(), struct.getName(), (ClcObjectHolder) struct);
                    unknown.setParent(this);
                    converted.add(unknown);
                } else
                    converted.add(struct);
            }
            return converted.iterator();
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Moves between two locations of the same model are done by the server. When the models
     * differ, the structure is copied through insertBefore instead, and nothing is removed from
     * the source here.
     */
    public void moveBefore(PersistenceStructure struct, PersistenceTransaction t,
                           PersistenceStructure reference) throws PersistenceException {
        if (struct instanceof PersistenceModel)
            throw new OperationNotAllowedException("Cannot insert a location into another location");
        if (getPersistenceModel() != struct.getParent().getPersistenceModel()) {
            insertBefore(struct, t, reference);
            return;
        }

        try {
            AbstractServerPersistenceContainer oldParent = (AbstractServerPersistenceContainer) struct
                    .getParent();
            // The server returns the name the item ends up with, which may differ from its current
            // name. Counts on both parents and the parent link are updated only after the server
            // call succeeds.
            String newName = getFacade().moveBefore(getPersistenceModel().getId(),
                    oldParent.getId(), getId(), struct.getId(), reference == null ? null : reference.getId(),
                    PersistenceUtil.isRecycled(struct));
            oldParent.count--;
            struct.setParent(this);
            count++;
            // The new name is applied in the way that fits each kind of structure: containers
            // through reName, holders through setName, other elements through their loaded object.
            if (!struct.getName().equals(newName)) {
                if (struct instanceof AbstractServerPersistenceContainer)
                    ((AbstractServerPersistenceContainer) struct).reName(newName);
                else if (struct instanceof ClcObjectHolder)
                    ((ClcObjectHolder) struct).setName(newName);
                else {
                    // Objects are renamed inside an event block, and the block is ended on the
                    // event thread while the caller waits, so listeners see the change as one
                    // event. Inside the recycle bin this step is skipped.
                    if (!(this instanceof RecycleBin)) {
                        final ClcObject o = struct.getObject();
                        o.startEventBlock();
                        o.setName(newName);
                        try {
                            Edt.executeAndWait(new Runnable() {
                                public void run() {
                                    o.endEventBlock();
                                }
                            });
                        } catch (InterruptedException e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
            // Without a transaction the old parent announces a removal and this container an
            // insertion; with one, both are recorded in the transaction instead.
            if (t == null) {
                oldParent.notifyListenersRemoved(new PersistenceStructure[]{struct});
                notifyListenersInserted(new PersistenceStructure[]{struct}, reference);

            } else {
                ((PersistenceTransactionImpl) t).removed(oldParent, struct);
                ((PersistenceTransactionImpl) t).inserted(this, struct, reference);
            }

        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Recycled items are removed through their parent's remove with no transaction. Other items
     * are deleted on the server from their own parent, which need not be this container, and that
     * parent's count and listeners are updated.
     */
    public void removeDirect(PersistenceStructure struct) throws PersistenceException {
        if (struct instanceof PersistenceModel)
            throw new OperationNotAllowedException("Cannot remove a location");

        if (PersistenceUtil.isRecycled(struct)) {
            struct.getParent().remove(struct, null);
        } else {

            try {
                AbstractServerPersistenceContainer parent = (AbstractServerPersistenceContainer) struct
                        .getParent();
                getFacade().removeDirect(getPersistenceModel().getId(), parent.getId(),
                        struct.getId());
                parent.count--;
                parent.notifyListenersRemoved(new PersistenceStructure[]{struct});
            } catch (ServiceException e) {
                throw convertException(e);
            }

        }
    }

    /**
     * Always answers false here.
     */
    protected boolean persistenceModelContains(String id) {
        return false;
    }

    /**
     * Loads the child's object first, asks the server to rename, and uses the name the server
     * returns. Local state changes only when that name differs from the current one. Any
     * ServiceException is thrown unchecked.
     */
    public void renameChild(PersistenceStructure child, String newName) {
        try {
            ClcObject obj = null;
            if (child instanceof PersistenceElement) {
                try {
                    obj = ((PersistenceElement) child).getObject();
                } catch (Exception e) {
                    /*
                     * The object could not be loaded; fetch it from the server
                     * as a file object instead.
                     */
                    if (!(child instanceof ClcObjectHolder) || !(child.getPersistenceModel() instanceof ServerPersistenceModel)) {
                        throw e;
                    }
                    try {
                        ServerPersistenceModel pm = (ServerPersistenceModel) child
                                .getPersistenceModel();
                        ClcObjectHolder holder = (ClcObjectHolder) child;
                        child = pm.fetchAsFileObject(holder.getId());
                        obj = child.getObject();
                    } catch (PersistenceException e1) {
                        // Keeps the fallback's failure attached to the original exception, so both
                        // causes are visible.
                        e.addSuppressed(e1);
                        throw e;
                    }
                }
            }
            String realNewName = getFacade().renameChild(getPersistenceModel().getId(), getId(),
                    child.getId(), newName);
            // When the server keeps the current name, nothing local is touched and the save count
            // is not incremented.
            if (child.getName().equals(realNewName))
                return;

            if (child instanceof PersistenceElement) {
                // The object, the holder and, for file objects, the file path all take the new
                // name inside one event block. The block is ended on the event thread while the
                // caller waits.
                obj.startEventBlock();
                obj.setName(realNewName);
                if (child instanceof ClcObjectHolder)
                    ((ClcObjectHolder) child).setName(realNewName);
                if (child instanceof FileObject)
                    ((FileObject) child).setFile(new File(obj.getName()));
                obj.incrementSaveCount(); // We set the save count manually

                final ClcObject f = obj;
                try {
                    Edt.executeAndWait(new Runnable() {
                        public void run() {
                            f.endEventBlock();
                        }
                    });
                } catch (InterruptedException e) {
                    LOGGER.error("", e);
                }
            } else {
                ((AbstractServerPersistenceContainer) child).reName(realNewName);
            }

        } catch (ServiceException e) {
            throw new PersistenceExceptionUnchecked(e);
        }
    }

    /**
     * The server does the sorting; locally only a content-changed event is fired, or recorded in
     * the transaction when one is given.
     */
    public void sort(PersistenceTransaction t) throws PersistenceException {
        try {
            getFacade().sort(getPersistenceModel().getId(), getId());
            if (t == null)
                notifyListenersContent();
            else
                ((PersistenceTransactionImpl) t).contentChanged(this);
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Saves changes to an existing element in a fixed order: sync the save count, startUpdate,
     * upload lazy children, commit the index document, then bump and sync the save count again.
     */
    public void update(PersistenceElement elm, PersistenceTransaction t, Activity progressMeasurer)
            throws PersistenceException {
        ClcObject o = elm.getObject();
        // Objects held inside a container object are saved by saving that container object
        // instead.
        if (o.getContainerObject() != null) {
            /*
             * Objects inside a container object are stored through their
             * container object
             */
            update(o.getContainerObject(), t);
            return;
        }
        // The usage count is raised for the whole save and always lowered again in the finally
        // block, even when saving fails.
        o.increaseUsage();
        try {
            ClcObjectHolder holder = o.getObjectHolder();
            // Syncing before startUpdate makes the transport element carry the object's current
            // save count; startUpdate then increments the holder's count.
            holder.synchronizeSaveCount(o);
            startUpdate(holder);
            // The returned list holds the lazy references that were uploaded; its size is sent to
            // the server as the element count when committing.
            List<?> savedRefs = PersistenceUtil.addAllLazyChildren(getPersistenceModel(),
                    holder.getId(), o, progressMeasurer);
            LuceneDocument document = LuceneIndexerTools.indexToDocument(elm);
            commitUpdate(holder.getId(), document, savedRefs.size());
            o.incrementSaveCount();
            holder.synchronizeSaveCount(o);
            // Drops the dirty cached copies of the references just stored, since the server now
            // holds them.
            for (Iterator<?> iter = savedRefs.iterator(); iter.hasNext();) {
                LazyReference ref = (LazyReference) iter.next();
                LazyReferenceCache.INSTANCE.discardDirty(ref);
            }

            // The dirty flag is cleared only after a successful commit; an IOException leaves the
            // object dirty and skips the progress update below.
            o.setDirty(false);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } finally {
            o.decreaseUsage();
        }
        progressMeasurer.setProgress(1.0);
    }

    /**
     * Always throws: objects here reach storage through the start and commit server calls, not
     * through this method.
     */
    protected void writeObjectToMedia(ClcObject o, PersistenceStructure reference, Activity measurer)
            throws PersistenceException {
        throw new PersistenceException("This method should never be called!");
    }

    /**
     * Starts a server-side "rebuild_index" command for this model, marked as master, and returns
     * the server's process id, which may be null.
     */
    protected String rebuildIndexOnServer() throws ServiceException {
        String serverProcessId = null;

        ServerCommandReference scr = new ServerCommandReference();
        scr.setId("rebuild_index");
        ServerCommandParameters servercommandparameters = new ServerCommandParameters();
        HashMap<String, String> pm = new HashMap<String, String>();
        pm.put("persistenceModelId", getPersistenceModel().getId());

        servercommandparameters.setParameters(pm);
        scr.setCommandParameters(servercommandparameters);
        scr.setMasterCommand(true); // Set the process as master.
        serverProcessId = getFacade().execute(scr);

        return serverProcessId;
    }

    /**
     * Starts the rebuild, waits 500 ms, then polls the session's processes until the matching
     * process is done or is no longer listed. A process missing from the list is treated as
     * finished. The result is always 0.
     */
    public int rebuildIndex(Activity progress, RebuildIndexProcess process)
            throws PersistenceException, InterruptedException {

        String serverProcessId = null;
        try {
            serverProcessId = rebuildIndexOnServer();
        } catch (ServiceException e1) {
            LOGGER.error("", e1);
            throw convertException(e1);
        }
        if (serverProcessId != null) {
            boolean cont = true;
            Thread.sleep(500);

            /*
             * Poll for progress
             */
            while (cont) {
                // cont is cleared at the start of each round and set again only when the process
                // is found still running, so one round without a match ends the polling.
                cont = false;
                try {
                    List<ClcProcessReflection> sessionProcesses = getFacade().getSessionProcesses();
                    if (sessionProcesses != null) {
                        for (ClcProcessReflection clcProcessReflection : sessionProcesses) {
                            if (serverProcessId.equals(clcProcessReflection.getProcessID())) {
                                cont = true;
                                if (progress != null) {
                                    // The server reports progress as a percentage, so 42 becomes
                                    // 0.42 here.
                                    progress.setProgress(clcProcessReflection.getProgress() / 100.0);
                                    progress.setCurrentActivity(clcProcessReflection
                                            .getStatusDescription());
                                }
                                if (clcProcessReflection.isDone()) {
                                    cont = false;
                                    break;
                                }
                                // Waits 3 s after each poll that finds the process still running
                                // before asking again.
                                Thread.sleep(3000);
                            }
                        }
                    }
                } catch (ServiceException e) {
                    throw convertException(e);
                }
            }
        } else
            LOGGER.error("No process id was returned from server.");
        return 0;
    }

    /**
     * Delegates to the model's scored search, keeping the order of the results and dropping the
     * scores.
     */
    public Iterator<PersistenceStructure> search(String query, int start, int max) throws PersistenceException {
        List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
        Iterator<PersistenceStructureScore> it = getPersistenceModel()
                .searchWithScore(query, start, max);
        while (it.hasNext()) {
            PersistenceStructureScore pss = it.next();
            res.add(pss.s);
        }
        return res.iterator();
    }

    /**
     * Currently null
     */
    public Icon getOpenIcon() {
        return null;
    }

    /**
     * Currently null
     */
    public Icon getIcon() {
        return null;
    }

    /**
     * Get the permissions of this container
     *
     * @throws PersistenceException
     */
    public List<PersistencePermissions> getPermissions() throws PersistenceException {
        // Asks the server for the group permissions of this container and maps each entry to a
        // PersistencePermissions holding its group and its read and write flags.
        try {
            List<TransportPermissionObject> res = getFacade().getPermissions(
                    getPersistenceModel().getId(), getId());
            count = res.size();
            List<PersistencePermissions> converted = new ArrayList<PersistencePermissions>();
            Iterator<TransportPermissionObject> iter = res.iterator();
            while (iter.hasNext()) {
                TransportPermissionObject ts = iter.next();
                PersistencePermissions perm = new PersistencePermissions(ts.getGroup(), ts
                        .isReadable(), ts.isWritable());
                converted.add(perm);
            }
            return converted;
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Set the permissions of this container
     *
     * @param groupId
     * @param canRead
     * @param canWrite
     * @param recurse
     * @throws PersistenceException
     */
    public void setPermission(String groupId, boolean canRead, boolean canWrite, boolean recurse)
            throws PersistenceException {
        try {

            // After the server applies the permission, this container is looked up again to learn
            // its new flags. A recycled container is found by listing its parent; any other
            // container is fetched from the model by id.
            getFacade().setPermissions(getPersistenceModel().getId(), getId(), groupId, canRead,
                    canWrite, recurse);
            // synchronize data fields
            AbstractServerPersistenceContainer fetched = null;
            if (PersistenceUtil.isRecycled(this)) {
                Iterator<PersistenceStructure> it = getParent().list();
                while (it.hasNext()) {
                    PersistenceStructure next = it.next();
                    if (next.getId().equals(getId())) {
                        fetched = (AbstractServerPersistenceContainer) next;
                        break;
                    }
                }
            } else
                fetched = (AbstractServerPersistenceContainer) getPersistenceModel().fetch(getId());
            // Only the two permission flags are copied from the fetched copy; metadata and content
            // listeners are then told, since visibility may have changed.
            readable = fetched.readable;
            writeable = fetched.writeable;
            notifyListenersMetaData();
            notifyListenersContent();
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Copy data from holder to transport element
     *
     * @param holder
     * @param element
     */
    private static void copyValuesFromHolder(ClcObjectHolder holder, TransportPersistenceElement element) {
        // Fills a transport element from a holder. The precondition is that the holder's first
        // lazy child is the root LazyReference, because the root object id is taken from it.
        element.setDescription(holder.getDescription());
        element.setId(holder.getId());
        element.setName(holder.getName());
        element.setSaveCount(holder.getSaveCount());
        element.setType(holder.getTypeString());
        element.setSubType(holder.getSubType());
        element.setRootObjId(((LazyReference) holder.getLazyChildren().get(0)).getId());
        // A new unique root id is generated on every call, so repeated starts never reuse one.
        element.setRootUniqueId(LazyReference.getNewUniqueId());
        element.setObjectVersion(holder.getObjectVersion());

        // Attributes are sent as a Java-serialized map, and only when the map is not empty;
        // otherwise the element carries no attributes.
        HashMap<String, Map<String, Object>> attributeMap = holder.getAttributeMap();
        if (attributeMap != null && attributeMap.size() > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(attributeMap);
                oos.flush();
                byte[] byteArray = baos.toByteArray();
                element.setAttributes(byteArray);
            } catch (IOException e) {
                // A serialization failure is thrown unchecked; a failure while closing the stream
                // is ignored.
                throw new PersistenceExceptionUnchecked(e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Registers a new element on the server. The server picks the final name and id, and on
     * success the holder adopts them, takes this container as parent and increments its save
     * count. On failure the holder is left unchanged and false is returned.
     */
    public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure reference)
            throws PersistenceException {
        TransportInsertResult startInsertBefore;
        try {
            TransportPersistenceElement transElm = new TransportPersistenceElement();
            copyValuesFromHolder(holder, transElm);

            startInsertBefore = getFacade().startInsertBefore(getPersistenceModel().getId(),
                    getId(), transElm, reference == null ? null : reference.getId());

        } catch (ServiceException e) {
            throw convertException(e);
        }

        if (startInsertBefore.isSucces()) {
            holder.setName(startInsertBefore.getName());
            holder.setId(startInsertBefore.getId());
            holder.setParent(this);
            holder.incrementSaveCount();
        }
        return startInsertBefore.isSucces();
    }

    /**
     * Tells the server an update of the holder's element begins, then increments the holder's save
     * count; the matching commitUpdate finishes it.
     */
    public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
        try {
            TransportPersistenceElement transElm = new TransportPersistenceElement();
            copyValuesFromHolder(holder, transElm);

            getFacade().startUpdate(getPersistenceModel().getId(), getId(), transElm);

            holder.incrementSaveCount();
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Finishes an insert by sending the index document as Java-serialized bytes, together with the
     * number of lazy children stored. IO errors become PersistenceException, server errors go
     * through convertException.
     */
    public void commitInsert(String id, LuceneDocument doc, int elementCount)
            throws PersistenceException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(doc);
            oos.flush();
            byte[] object = bos.toByteArray();
            oos.close();

            getFacade().commitInsert(getPersistenceModel().getId(), getId(), id, object, elementCount);

        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    /**
     * Same as commitInsert for updates. In addition, the model's cached neighborhood of the
     * element is cleared, so later lookups read the updated state.
     */
    public void commitUpdate(String id, LuceneDocument doc, int elementCount)
            throws PersistenceException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(doc);
            oos.flush();
            byte[] object = bos.toByteArray();
            oos.close();

            getFacade().commitUpdate(getPersistenceModel().getId(), getId(), id, object, elementCount);

            /*
             * Clear the cached neighborhood of the element with id 'id'
             */
            PersistenceModel pm = getPersistenceModel();
            if (pm instanceof ServerPersistenceModelImpl)
                ((ServerPersistenceModelImpl) pm).clearNeighborhoodCache(id);
        } catch (IOException e) {
            throw new PersistenceException(e);
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    @Override
    public PersistenceStructure insertBefore(PersistenceStructure struct, PersistenceTransaction t,
                                             PersistenceStructure reference, Activity progressMeasurer) throws PersistenceException,
            InterruptedException {
        // The original id is kept because startInsertBefore replaces the holder's id, and the
        // dirty root cached under the old id must still be dropped afterwards.
        String origId = struct.getId();
        // Dispatches by kind: folder elements insert their container, file objects and file-type
        // elements upload their file, models are refused, other elements are saved or copied, and
        // containers are copied recursively.
        if (struct.getType().isAssignableFrom(FolderObject.class)
                && struct instanceof PersistenceElement) {
            FolderObject folder = (FolderObject) struct.getObject();
            return insertBefore(folder.getPersistenceContainer(), t, reference, progressMeasurer);
        }
        if (struct instanceof FileObject) {
            FileObject f = (FileObject) struct;
            return insertFileBefore(f.getFile(), t, reference);
        }

        if (struct.getType().isAssignableFrom(FileObject.class)
                && struct instanceof PersistenceElement) {
            FileObject f = (FileObject) ((PersistenceElement) struct).getObject();
            return insertFileBefore(f.getFile(), t, reference);
        }
        if (struct instanceof PersistenceModel)
            throw new OperationNotAllowedException("Cannot insert a location into another location");

        if (struct instanceof PersistenceElement) {
            ClcObject object = null;
            PersistenceElement pElm = (PersistenceElement) struct;
            // If the object cannot be loaded from a server holder, the holder is fetched as a file
            // object and inserted in that form; an unchecked persistence failure is reported as a
            // probably corrupt object.
            try {
                object = pElm.getObject();
            } catch (RuntimeException e) {
                if (struct instanceof ClcObjectHolder
                        && struct.getPersistenceModel() instanceof ServerPersistenceModel) {
                    FileObject fetchAsFile = ((ServerPersistenceModel) struct.getPersistenceModel())
                            .fetchAsFileObject(struct.getId());
                    return insertBefore(fetchAsFile, t, reference);
                } else if (e instanceof PersistenceExceptionUnchecked) {
                    throw new PersistenceException("Could not copy " + pElm.getName() + ". It is probably corrupt.", e);
                } else
                    throw e;
            }
            String oldName = object.getName();
            ClcObjectHolder holder = object.getObjectHolder();
            PersistenceContainer oldParent = object.getParent();
            // An object with no parent and no container object has never been stored, so it is
            // saved as a new element. If startInsertBefore returns false, the code falls through
            // to the copy path below.
            if (oldParent == null && object.getContainerObject() == null) {
                if (startInsertBefore(holder, reference)) {
                    object.startEventBlock();
                    // Here it is enough that at least one object is locked; the copy path below
                    // instead needs every object locked.
                    PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(Collections
                            .singletonList(object), "Object is being saved", this);
                    if (readerLock.getLocked().isEmpty())
                        throw new ReaderLockException(readerLock, "be saved");
                    try {
                        // The object's save count is incremented and copied to the holder, and a
                        // name changed by the server is applied on the event thread while the
                        // caller waits.
                        object.incrementSaveCount();
                        holder.synchronizeSaveCount(object);
                        if ((!oldName.equals(holder.getName()))) {
                            final ClcObject finalObject = object;
                            Edt.executeAndWait(() -> finalObject.setName(holder.getName()));
                        }
                        // Progress is split 0.8 for uploading lazy children, 0.1 for the commit
                        // and 0.1 for clearing caches.
                        List<LazyReference<?>> savedRefs = PersistenceUtil.addAllLazyChildren(
                                getPersistenceModel(), object.getId(), object,
                                progressMeasurer.getChildActivity(0.8));
                        LuceneDocument document = LuceneIndexerTools.indexToDocument(struct, this,
                                true);
						Activity comAct = progressMeasurer.getChildActivity(0.1);
                        commitInsert(object.getId(), document, savedRefs.size());
						comAct.setProgress(1.0);
						Activity discardAct = progressMeasurer.getChildActivity(0.1);
                        for (int i = 0; i < savedRefs.size(); i++) {
                            LazyReference<?> ref = savedRefs.get(i);
                            LazyReferenceCache.INSTANCE.discardDirty(ref);
							// With four references the discard share reports 0.25, 0.5, 0.75 and
							// 1.0 in turn.
							discardAct.setProgress((1.0 + i) / savedRefs.size());
                        }
                        LazyReferenceCache.INSTANCE.discardDirtyRoot(origId, ((LazyReference) holder.getLazyChildren().get(0)).getId());

                        // Only after the commit is the object cached, given this container as
                        // parent, marked clean and counted.
                        UsageCache.getInstance().cache(object);
                        object.setParent(this);
                        object.setDirty(false);
                        count++;
                        if (t == null)
                            notifyListenersInserted(new PersistenceStructure[]{holder},
                                    reference);
                        else
                            ((PersistenceTransactionImpl) t).inserted(this, holder, reference);
                        progressMeasurer.setProgress(1.0);
                        return holder;
                    } catch (IOException e) {
                        throw new PersistenceException(e);
                    } finally {
                        // The lock and the event block are released on every exit from the try
                        // block, including failures.
                        readerLock.release(object);
                        final ClcObject finalObject = object;
                        try {
                            Edt.executeAndWait(new Runnable() {
                                public void run() {
                                    finalObject.endEventBlock();
                                }
                            });
                        } catch (InterruptedException e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }

            // Copy path for objects that already have a home or whose insert start failed; the
            // usage count and lock are held until the finally block.
            object.increaseUsage();
            PermissionToolsBasic.ReaderLock readerLock = null;
            try {
                readerLock = PermissionToolsBasic.getReaderLock(Collections
                        .singletonList(object), "Object is being copied", this);
                if (readerLock.getNotLocked().isEmpty()) {
                    /* Copy on server or file level where possible */
                    if (oldParent != null && !object.isDirty() && object.getContainerObject() == null) {
                        PersistenceModel sourcePersistenceModel = oldParent.getPersistenceModel();
                        if (sourcePersistenceModel instanceof ServerPersistenceModelImpl) {
                            PersistenceStructure res = null;
                            /*
                             * try to perform the copy on the server. If it
                             * returns nothing, revert to local copy
                             */
                            String pmId = getPersistenceModel().getId();
                            String containerId = getId();
                            String oldParentPmId = sourcePersistenceModel.getId();
                            boolean recycled = PersistenceUtil.isRecycled(object);
                            String referenceId = reference == null ? null : reference.getId();

                            ServerDirectCommandFactory sdc = new ServerDirectCommandFactory();
                            Object directServerCommand = sdc
                                    .createDirectServerCommand(CopyServerPersistence.class);
                            CopyServerPersistence performer = (CopyServerPersistence) directServerCommand;
                            // Passes the server command's progress, status text and stop requests
                            // to a child activity that takes all of the progress.
                            DirectControllable controllable = new ControllableActivity(
                                    progressMeasurer.getChildActivity(1));
                            try {
                                TransportPersistenceStructure result = performer.insertCopyBefore(
                                                new CopyRequest(pmId, containerId,
                                                                oldParentPmId, recycled,
                                                                object.getId(), referenceId),
                                                                controllable);
                                // A null result means the server did no copy: if a stop was asked
                                // for, this becomes an interruption; otherwise the code falls back
                                // to the in-memory copy.
                                if (result != null) {
                                    res = getPersistenceStructure(result, this);
                                    if (t == null) {
                                        notifyListenersInserted(
                                                new PersistenceStructure[]{res},
                                                reference);
                                    } else {
                                        ((PersistenceTransactionImpl) t).idChanged(
                                                holder.getId(), res.getId(),
                                                holder.getTypeString());
                                        ((PersistenceTransactionImpl) t).inserted(
                                                this, res, reference);
                                    }

                                    count++;
                                    return res;
                                } else {
                                    if (controllable.getShouldStop())
                                        throw new InterruptedException();
                                }
                            } catch (InterruptedException e) {
                                throw e;
                            } catch (Exception e) {
                                // An interruption wrapped in a PersistenceException is unwrapped
                                // and rethrown as such; any other failure becomes a "Server
                                // execution error".
                                if (e instanceof PersistenceException) {
                                    final PersistenceException pe = (PersistenceException) e;
                                    if (pe.getCause() instanceof InterruptedException) {
                                        throw (InterruptedException) pe.getCause();
                                    }
                                }
                                throw new PersistenceException("Server execution error", e);
                            }
                        } else if (sourcePersistenceModel instanceof FileSystemAwarePersistenceModel
                                && ((FileSystemAwarePersistenceModel) sourcePersistenceModel)
                                .isFileSystemPersistenceModel()
                                && !(object instanceof AbstractLinkedDataClcObject)) {
                            // Objects in a file-system model, linked-data objects excepted, are
                            // copied by uploading their stored file, with progress split 0.8 for
                            // the upload and 0.2 for finishing.
                            File objectFile = ((FileSystemAwarePersistenceModel) sourcePersistenceModel)
                                    .getFile(object);
                            Activity copy = progressMeasurer.getChildActivity(0.8);
                            Activity finish = progressMeasurer.getChildActivity(0.2);
                            PersistenceStructure res = insertFileBefore(objectFile, t, reference, copy);
                            finish.setProgress(1.0);
                            return res;
                        }
                    }
                    /* Copy the in-memory object */
                    Activity copyAct = progressMeasurer.getChildActivity(0.5);
                    // The in-memory copy takes half of the progress; the recursive insert of the
                    // new object takes the other half.
                    ClcObject newObject = object.createObject();
                    copyAct.setProgress(1.0);
                    // A copy of an object that had a parent or a container object takes the
                    // source's local id.
                    if (!(object.getParent() == null && object.getContainerObject() == null))
                        newObject.setId(object.getLocalId());
                    newObject.increaseUsage();
                    try {
                        PersistenceStructure res = insertBefore(newObject, t, reference,
                                progressMeasurer.getChildActivity(0.5));
                        return res;
                    } finally {
                        newObject.decreaseUsage();
                    }
                } else
                    throw new ReaderLockException(readerLock, "be copied");
            } catch (PersistenceExceptionUnchecked e) {
                // Unchecked persistence failures raised while copying are reported as a checked
                // error that names the object as probably corrupt.
                throw new PersistenceException("Could not copy " + pElm.getName() + ". It is probably corrupt.", e);
            } finally {
                if (readerLock != null)
                    readerLock.release(object);
                if (object != null)
                    object.decreaseUsage();
            }
        }
        // Copies a container by creating a new one here and inserting every child into it, each
        // child with an equal share of progress.
        if (struct instanceof PersistenceContainer) {
            PersistenceContainer src = (PersistenceContainer) struct;
            PersistenceContainer destParent = this;
            // Walks up from this container to the root. Copying folder A into A or into A/B fails,
            // because the walk meets A's id.
            while (destParent != null) {
                if (struct.getId().equals(destParent.getId())) {
                    throw new OperationNotAllowedException(
                            "Cannot copy folder to itself or to a subfolder.");

                }
                destParent = destParent.getParent();
            }
            // A stop request is checked before the new container is created and before each child
            // is copied.
            progressMeasurer.checkStop();
            PersistenceContainer newContainer = createContainerBefore(struct.getName(), t,
                    reference);
            Iterator<PersistenceStructure> it = src.list();
            int numberOfObjectsToCopy = src.count();
            List<String> namesOfFailedObjects = new ArrayList<String>();
            while (it.hasNext()) {
                progressMeasurer.checkStop();
                Activity childActivity = progressMeasurer
                        .getChildActivity(1.0 / numberOfObjectsToCopy);
                PersistenceStructure elm = it.next();
                // Skips the newly created container should it appear among the source's children,
                // so it is never copied into itself.
                if (!elm.getId().equals(newContainer.getId())) {
                    try {
                        newContainer.insertBefore(elm, t, reference, childActivity);
                    } catch (PersistenceException e) {
                        // Running out of space aborts the whole copy at once; every other failure
                        // is logged, the child's name is remembered, and copying goes on.
                        if (e instanceof NoSpaceLeftOnDeviceException)
                            throw e;
                        else {
                            LOGGER.error("", e);
                            namesOfFailedObjects.add(elm.getName());
                        }
                    }
                }
            }
            // After every child has been tried, the failed names are reported in one message, such
            // as "a", "b"; the children already copied stay in the new container.
            if (namesOfFailedObjects.size() > 0) {
                StringBuilder msg = new StringBuilder("Some of the elements in " + getName()
                        + " could not be copied. They are probably corrupt: ");
                for (int i = 0; i < namesOfFailedObjects.size(); i++) {
                    String name = namesOfFailedObjects.get(i);
                    if (i > 0) {
                        msg.append(", "); //$NON-NLS-1$
                    }
                    msg.append("\"" + name + "\""); //$NON-NLS-1$
                }
                throw new PersistenceException(msg.toString());
            }

            return newContainer;
        }
        // Reached for structures that are neither elements nor containers.
        throw new IllegalArgumentException("Not a recognized PersistenceStructure: " + struct);
    }


    public void checkReadPermission() throws PersistenceException {
        // Uses the cached flag, which only setPermission refreshes; no server call is made.
        if (readable == false)
            throw new OperationNotAllowedException("This container is not readable.");
    }


    public void checkWritePermission() throws PersistenceException {
        // Uses the cached flag, which only setPermission refreshes; no server call is made.
        if (writeable == false)
            throw new OperationNotAllowedException("This container is not writeable.");
    }


    /**
     * Resolves the path one segment per server call, moving into each container found. A
     * non-container before the last segment is an error, and an empty path returns this container.
     */
    public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
        try {
        	AbstractServerPersistenceContainer currentParent = this;
        	PersistenceStructure currentPs = this;
            for (int i = 0; i < path.length; i++) {
                TransportPersistenceStructure ts = getFacade().getObjectFromPath(
                        new String[]{path[i]}, getPersistenceModel().getId(), currentParent.getId());
                currentPs = getPersistenceStructure(ts, currentParent);
                if (currentPs instanceof AbstractServerPersistenceContainer)
                    currentParent = (AbstractServerPersistenceContainer) currentPs;
                else if (i + 1 != path.length)
                    throw new PersistenceException(StringTools.concatenateWithSeparator("/", path) + " was not found relative to " + this);
            }
            return currentPs;
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }

    public PersistenceContainerPathList getAllContainers(List<String> exclude, int level) throws PersistenceException {
        try {
			// The server returns paths as string arrays, with counts aligned by index; each path
			// becomes a list paired with the count at the same index. A null path array gives an
			// empty result.
			TransportPersistenceContainerPathList transportRes = getFacade()
					.getAllContainers(getPersistenceModel().getId(), getId(), exclude, level);
            PersistenceContainerPathList result = new PersistenceContainerPathList();
			String[][] paths = transportRes.getPaths();
			if (paths != null)
			     for (int i = 0; i < paths.length; i++)
                    result.addPath(Arrays.stream(paths[i]).toList(), transportRes.getCounts()[i]);

            return result;
        } catch (ServiceException e) {
            throw convertException(e);
        }
    }


    /**
     * Adapts an Activity to the direct command's callbacks: percent progress is scaled to a
     * fraction (75 becomes 0.75), and the status text and stop requests are passed straight
     * through.
     */
    private static class ControllableActivity extends DirectControllable {
        Activity activity;

        public ControllableActivity(Activity activity) {
            this.activity = activity;
        }

        public void onProgress(Integer progress) {
            activity.setProgress(progress / 100.0);
        }

        public void onStatusDescription(String statusDescription) {
            activity.setCurrentActivity(statusDescription);
        }

        @Override
        public Boolean getShouldStop() {
            return activity.shouldStop();
        }
    }
}
