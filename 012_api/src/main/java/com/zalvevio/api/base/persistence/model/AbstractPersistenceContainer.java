package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.ReaderLockException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.collections4.IteratorUtils;
import org.slf4j.Logger;

/**
 * This abstract class provides default implementations of methods in
 * {@link PersistenceContainer}s. It includes default implementations for
 * <ul>
 * <li>the asynchronous methods: each request is wrapped in a
 * {@link Runnable} which is run on a new thread and which then calls the
 * actual (synchronous) method. Please refer to the various asynchronous
 * methods for details about what they do and when they fail.
 * <li>{@link #removeListener(PersistenceListener)} and
 * {@link #addListener(PersistenceListener)}.
 * </ul>
 */
public abstract class AbstractPersistenceContainer implements PersistenceContainer, Executor {

    private final static Logger LOGGER = com.zalvevio.api.base.logging.ClcLogger.getLogger(ClcLogger.Core, AbstractPersistenceContainer.class);
    protected String id;
    protected String name;
    protected PersistenceContainer parent = null;
    protected int count = 0;
    protected FolderObject folderObject = null;

    /**
     *
     * @return {@link #folderObject}, if it is not <tt>null</tt>. Otherwise,
     * {@link #folderObject} is set to a new {@link FolderObject} and
     * {@link #folderObject} is returned.
     */
    @Override
    public ClcObject getObject() {
        if (folderObject == null) {
            folderObject = new FolderObject(this);
        }
        // The parent is reapplied on every call, so a cached folder object follows a later
        // setParent.
        folderObject.setParent(getParent());
        return folderObject;
    }

    /**
     * Only an existing cached folder object is renamed. Without one, only the name field changes.
     */
    protected void rename(String newName) {
        name = newName;
        if (folderObject != null) {
            folderObject.getObjectHolder().setName(newName);
        }
    }

    /**
     * Implementation of {@link Executor#execute(Runnable)}
     *
     * @param task the runnable to execute
     */
    @Override
    public void execute(Runnable task) {
        startNewThread(task);
    }

    /**
     * Execute a runnable (invoked by {@link #execute(Runnable) the execute
     * method}). This implementation starts a new thread and runs it there.
     *
     * @param task the runnable to execute
     */
    protected void startNewThread(Runnable task) {
        // Every task gets its own thread at the priority taken from ClcProcess.
        Thread thread = new Thread(task, "AbstractPersistenceContainer");
        thread.setPriority(ClcProcess.getThreadPriority());
        thread.start();
    }

    @Override
    public Class<?> getType() {
        // getObject() may create the folder object. The paired usage calls leave its usage count
        // where it was.
        ClcObject o = getObject();
        Class<?> c = o.getClass();
        o.increaseUsage();
        o.decreaseUsage();
        return c;
    }

    protected void notifyListenersContent() {
        PersistenceModel pm = getPersistenceModel();
        List<PersistenceListener> l = pm.getListeners(this);
        if (l != null) {
            Iterator<PersistenceListener> i = l.iterator();
            while (i.hasNext()) {
                PersistenceListener listener = i.next();
                listener.contentChanged();
            }
        }
    }

    protected void notifyListenersInserted(PersistenceStructure[] a, PersistenceStructure before) {
        PersistenceModel pm = getPersistenceModel();
        PersistenceStructure beforePerm = before;
        // Only when this container is the model itself and no reference is given, listeners
        // receive the recycle bin as the reference. The new structures are then placed before it
        // instead of after it.
        if (isSame(this, pm)) {
            if (before == null) {
                beforePerm = pm.getRecycleBin();
            }
        }
        List<PersistenceListener> l = pm.getListeners(this);
        if (l != null) {
            Iterator<PersistenceListener> i = l.iterator();
            while (i.hasNext()) {
                PersistenceListener listener = i.next();
                listener.structuresInserted(a, beforePerm);
            }
        }
    }

    /**
     * Returns whether two containers are "the same", i.e. the identical
     * instance.
     *
     * @param pm1 the first PersistenceContainer
     * @param pm2 the second PersistenceContainer
     * @return whether the two are the same.
     */
    private static boolean isSame(PersistenceContainer pm1, PersistenceContainer pm2) {
        return pm1 == pm2;
    }

    protected void notifyListenersRemoved(PersistenceStructure[] a) {
        PersistenceModel pm = getPersistenceModel();
        List<PersistenceListener> l = pm.getListeners(this);
        if (l != null) {
            Iterator<PersistenceListener> i = l.iterator();
            while (i.hasNext()) {
                PersistenceListener listener = i.next();
                listener.structuresRemoved(a);
            }
        }
    }

    protected void notifyListenersMetaData() {
        PersistenceModel pm = getPersistenceModel();
        List<PersistenceListener> l = pm.getListeners(this);
        if (l != null) {
            Iterator<PersistenceListener> i = l.iterator();
            while (i.hasNext()) {
                PersistenceListener listener = i.next();
                listener.metaDataChanged();
            }
        }
    }

    /**
     * Gets the {@link PersistenceModel} to which this container belongs, by
     * delegating through the {@link #parent}. The parent therefore needs to
     * be set with {@link PersistenceContainer#setParent(PersistenceContainer)
     * setParent}.
     *
     * @return the persistence model to which this persistence object belongs
     */
    @Override
    public PersistenceModel getPersistenceModel() {
        // Requires a parent. Without one this throws NullPointerException, unless a subclass
        // overrides it.
        return parent.getPersistenceModel();
    }

    /**
     * Gets a unique identifier for this {@link PersistenceElement}, which can
     * be used to identify this object in the {@link PersistenceModel} to which
     * it belongs. The only requirement for the identifier is that is unique
     * within the {@link PersistenceModel}. Hence, it may be as "cryptic" and
     * insensible to the user as a given implementation of
     * {@link PersistenceModel} chooses to use.
     *
     * @return an identifier which is unique within the {@link PersistenceModel}
     * to which this {@link PersistenceElement} belongs
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Sets the {@link PersistenceContainer} to which this object belongs.
     *
     * @param parent the parent container.
     * @see #getPersistenceModel()
     * @see #parent
     */
    @Override
    public void setParent(PersistenceContainer parent) {
        this.parent = parent;
    }

    /**
     * Gets the name of this object.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the {@link #parent}.
     *
     * @return the parent
     */
    @Override
    public PersistenceContainer getParent() {
        return parent;
    }

    /**
     * Gets the usage from the cached {@link FolderObject}, if there is one. If
     * not, 0 is returned.
     *
     * @return usage
     */
    @Override
    public int getUsage() {
        // A container whose folder object was never created reports 0 without creating one.
        if (folderObject == null) {
            return 0;
        }
        return folderObject.getUsage();
    }

    /**
     * Adds the specified listener. This is done by delegating to
     * addListener on the {@link PersistenceModel} with this container as the
     * key.
     *
     * @param listener the listener to add
     */
    @Override
    public void addListener(PersistenceListener listener) {
        getPersistenceModel().addListener(this, listener);

    }

    /**
     * Removes the specified listener. This is done by delegating to
     * removeListener on the {@link PersistenceModel} with this container as
     * the key.
     *
     * @param listener the listener to remove
     */
    @Override
    public void removeListener(PersistenceListener listener) {
        getPersistenceModel().removeListener(this, listener);
    }

    @Override
    public void search(final IteratorResultHandler handler, final SearchExpression expr, final int start, final int max) {
        // Runs the synchronous search through execute(). Any Exception reaches the handler as a
        // PersistenceException, wrapped if needed. Errors are not caught, and then the handler is
        // never called.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<PersistenceStructure> res = search(expr, start, max);
                    handler.callHandler(res);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void search(final IteratorResultHandler handler, final String query, final int start, final int max) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<PersistenceStructure> res = search(query, start, max);
                    handler.callHandler(res);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void sort(final VoidResultHandler handler, final PersistenceTransaction t) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    sort(t);
                    handler.callHandler(null);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void export(final VoidResultHandler handler, final PersistenceElement structure, final File destination, final PersistenceTransaction t) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    export(structure, destination, t);
                    handler.callHandler(null);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public final void insertBefore(final PersistenceStructureResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference) {
        insertBefore(handler, object, t, reference, NullActivity.INSTANCE);
    }

    @Override
    public void insertBefore(final PersistenceStructureResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference, final Activity progressMeasurer) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Object res = insertBefore(object, t, reference, progressMeasurer);
                    handler.callHandler(res);
                } catch (PersistenceException pe) {
                    handler.callHandler(pe);
                } catch (Exception e) {
                    handler.callHandler(new PersistenceException(e));
                }
            }
        };
        execute(r);
    }

    @Override
    public final void insertFileBefore(final PersistenceStructureResultHandler handler, final File f, final PersistenceTransaction t, final PersistenceStructure reference) {
        insertFileBefore(handler, f, t, reference, NullActivity.INSTANCE);
    }

    @Override
    public void insertFileBefore(final PersistenceStructureResultHandler handler, final File f, final PersistenceTransaction t, final PersistenceStructure reference, final Activity activity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Object res = insertFileBefore(f, t, reference, activity);
                    handler.callHandler(res);
                } catch (PersistenceException pe) {
                    handler.callHandler(pe);
                } catch (Exception e) {
                    handler.callHandler(new PersistenceException(e));
                }
            }
        };
        execute(r);
    }

    @Override
    public void createContainerBefore(final PersistenceContainerResultHandler handler, final String name, final PersistenceTransaction t, final PersistenceStructure reference) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Object res = createContainerBefore(name, t, reference);
                    handler.callHandler(res);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void list(final IteratorResultHandler handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<PersistenceStructure> res = list();
                    handler.callHandler(res);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        // Goes straight to startNewThread instead of execute(), so a subclass that overrides
        // execute() does not change how listing runs.
        startNewThread(r);
    }

    @Override
    public void moveBefore(final VoidResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ClcObject cached = null;
                try {
                    // When moving out of a recycled container, the cached object is evicted and
                    // its dirty state dropped before the move. The cached copy is kept so it can
                    // be restored if the move fails.
                    if (PersistenceUtil.isRecycled(AbstractPersistenceContainer.this)) {
                        cached = UsageCache.getInstance().getCached(object.getId());
                        UsageCache.getInstance().evict(object.getId());
                        if (object instanceof ClcObjectHolder) {
                            ((ClcObjectHolder) object).discardDirty();
                        }
                    }
                    moveBefore(object, t, reference);
                    // If the object is now recycled, any cached copy made during the move is
                    // evicted. A failure here is only logged, so a completed move still reports
                    // success.
                    if (PersistenceUtil.isRecycled(object)) {
                        try {
                            UsageCache.getInstance().evict(object.getId());
                        } catch (RuntimeException rte) {
                            LOGGER.warn("moveBefore(): ", rte);
                        }
                    }
                    handler.callHandler(null);
                } catch (Exception e) {
                    // Puts the evicted object back in the cache, so a failed move leaves the cache
                    // as it was.
                    if (cached != null) {
                        UsageCache.getInstance().cache(cached);
                    }
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void remove(final VoidResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    remove(object, t);
                    handler.callHandler(null);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void remove(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
        // default implementation is to do a "normal" move to the recycle bin
        RecycleBin recycle = getPersistenceModel().getRecycleBin();
        // Evicts the object before it goes to the recycle bin, so no cached copy of it outlives
        // the move. The evicted instance is kept for a restore on failure.
        ClcObject cached = UsageCache.getInstance().getCached(object.getId());
        UsageCache.getInstance().evict(object.getId());
        if (object instanceof ClcObjectHolder) {
            ((ClcObjectHolder) object).discardDirty();
        }
        try {
            recycle.moveBefore(object, t, null);
        } catch (PersistenceException e) {
            if (cached != null) {
                UsageCache.getInstance().cache(cached);
            }
            throw e;
        } catch (RuntimeException e) {
            if (cached != null) {
                UsageCache.getInstance().cache(cached);
            }
            throw e;
        }
        try {
            // A second eviction removes anything cached during the move. Its failure is logged
            // rather than thrown, because the move has already succeeded.
            UsageCache.getInstance().evict(object.getId());
        } catch (RuntimeException rte) {
            LOGGER.warn("remove(): ", rte);
        }
    }

    @Override
    public void update(final VoidResultHandler handler, final PersistenceElement object, final PersistenceTransaction t) {
        update(handler, object, t, NullActivity.INSTANCE);
    }

    @Override
    public void update(final VoidResultHandler handler, final PersistenceElement object, final PersistenceTransaction t, final Activity progressMeasurer) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    update(object, t, progressMeasurer);
                    handler.callHandler(null);
                } catch (Exception e) {
                    if (e instanceof PersistenceException) {
                        handler.callHandler(e);
                    } else {
                        handler.callHandler(new PersistenceException(e));
                    }
                }
            }
        };
        execute(r);
    }

    @Override
    public void refresh(VoidResultHandler handler) {
        // Unlike the other handler methods, this runs on the caller's thread. Only runtime
        // exceptions are passed to the handler.
        try {
            refresh();
            handler.callHandler(null);
        } catch (RuntimeException e) {
            handler.callHandler(new PersistenceException(e));
        }
    }

    @Override
    public PersistenceStructure insertBefore(PersistenceStructure struct, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        // The overload without progress turns an interrupt into a PersistenceException.
        try {
            return insertBefore(struct, t, reference, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Half of the progress goes to making the copy and half to saving it. The copy step reports
     * 0.5 before createObject() runs and 1 after it.
     */
    protected PersistenceStructure insertCopyBefore(ClcObject oldObject, PersistenceTransaction t, PersistenceStructure reference, boolean pmContainsId, Activity progressMeasurer) throws PersistenceException, InterruptedException {
        PersistenceStructure res;
        Activity copyAct = progressMeasurer.getChildActivity(0.5);
        Activity saveAct = progressMeasurer.getChildActivity(0.5);
        copyAct.setCurrentActivity("Copying");
        copyAct.setProgress(0.5);
        ClcObject newObject = oldObject.createObject();
        copyAct.setProgress(1);
        // The local id is reused only when the target model does not already hold this id.
        // Otherwise the copy keeps its new id, so the two entries do not collide.
        if (!pmContainsId) {
            newObject.setId(oldObject.getLocalId());
        }
        // Keeps the copy loaded while it is inserted. The finally block always undoes this, even
        // if the insert throws.
        newObject.increaseUsage();
        try {
            saveAct.setCurrentActivity("Saving copy");
            res = insertBefore(newObject, t, reference, saveAct);
            saveAct.setProgress(1);
        } finally {
            newObject.decreaseUsage();
        }
        return res;
    }

    @Override
    public PersistenceStructure insertBefore(PersistenceStructure struct, PersistenceTransaction t, PersistenceStructure reference, Activity progressMeasurer) throws PersistenceException, InterruptedException {
        long start = System.currentTimeMillis();
        try {
            // Branch order matters. Folders and files wrapped as elements are unwrapped first, and
            // a model is rejected before the general PersistenceElement branch. A model that is
            // also an element would otherwise be copied as an ordinary object.
            if (struct.getType().isAssignableFrom(FolderObject.class) && struct instanceof PersistenceElement) {
                FolderObject folder = (FolderObject) (struct.getObject());
                return insertBefore(folder.getPersistenceContainer(), t, reference, progressMeasurer);
            } else if (struct instanceof FileObject) {
                FileObject f = (FileObject) struct;
                return insertFileBefore(f.getFile(), t, reference, progressMeasurer);
            } else if (struct.getType().isAssignableFrom(FileObject.class) && struct instanceof PersistenceElement) {
                FileObject f = (FileObject) (struct.getObject());
                return insertFileBefore(f.getFile(), t, reference, progressMeasurer);
            } else if (struct instanceof PersistenceModel) {
                throw new OperationNotAllowedException("Cannot insert a location into another location");
            } else if (struct instanceof PersistenceElement) {
                PersistenceElement pElm = (PersistenceElement) struct;
                PersistenceContainer structParent = struct.getParent();
                String idPrependedWithLocation = PersistenceUtil.getIdPrependedWithLocation(getPersistenceModel(), pElm);
                boolean pmContainsId = persistenceModelContains(idPrependedWithLocation);
                
                // new object (no parent, id not in model)
                if (!pmContainsId && structParent == null && struct.getObject().getContainerObject() == null) {
                    final ClcObject o = pElm.getObject();
                    // The event block starts before the lock is taken. Both exit paths below end
                    // it on the event thread.
                    o.startEventBlock();
                    PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(Collections.<ClcObject>singletonList(o), "Object is being saved", this);
                    // Saving needs the reader lock on this single object. If nothing could be
                    // locked, the save is refused before any state is changed.
                    if (readerLock.getLocked().isEmpty()) {
                        throw new ReaderLockException(readerLock, "be saved");
                    }
                    ClcObjectHolder holder;
                    try {
                        holder = o.getObjectHolder();
                        o.incrementSaveCount();
                        // set id to the id-prepended version
                        String origId = o.getId();
                        // The object takes the location-prefixed id before it is written, so the
                        // stored id is unique in this model. The original id is kept because the
                        // lazy-reference cache still knows the dirty root under it.
                        o.setId(idPrependedWithLocation);
                        writeObjectToMedia(o, reference, progressMeasurer);
                        // This expects the holder to have at least one lazy child. If the list is
                        // empty, get(0) throws IndexOutOfBoundsException after the object has
                        // already been written.
                        LazyReferenceCache.INSTANCE.discardDirtyRoot(origId, holder.getLazyChildren().get(0).getId());
                        UsageCache.getInstance().cache(o);
                        o.setParent(this);
                        o.setDirty(false);
                        // Of the code in this class, only this branch increases the count.
                        count++;
                        // With no transaction, listeners hear of the insert at once. Otherwise the
                        // transaction records it, and that cast fails for any transaction that is
                        // not a PersistenceTransactionImpl.
                        if (t == null) {
                            notifyListenersInserted(new PersistenceStructure[]{holder}, reference);
                        } else {
                            ((PersistenceTransactionImpl) t).inserted(this, holder, reference);
                        }
                    } catch (Throwable e) {
                        // On any failure the lock is released and the event block opened above is
                        // ended on the event thread before rethrowing. An interrupt while waiting
                        // for the event thread is only logged, so the original failure is what
                        // propagates.
                        readerLock.release(o);
                        try {
                            Edt.executeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    o.endEventBlock();
                                }
                            });
                        } catch (InterruptedException e2) {
                            LOGGER.warn("Problem releasing read lock", e2);
                        }
                        throw e;
                    }
                    // The success path releases the lock and ends the event block the same way as
                    // the failure path, then returns the holder captured inside the try.
                    ClcObjectHolder localHolder = holder;
                    readerLock.release(o);
                    try {
                        Edt.executeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                o.endEventBlock();
                            }
                        });
                    } catch (InterruptedException e) {
                        LOGGER.warn("Problem releasing read lock", e);
                    }
                    return localHolder;
                } else { // otherwise we need to copy the object from wherever it resided in order to move it to this persistence container
                    ClcObject oldObject = null;
                    PermissionToolsBasic.ReaderLock readerLock = null;
                    try {
                        oldObject = pElm.getObject();
                        // The usage is raised before locking so the source object stays loaded
                        // while it is copied. The finally block releases the lock first and then
                        // the usage, and it does so on every exit path.
                        oldObject.increaseUsage();
                        readerLock = PermissionToolsBasic.getReaderLock(Collections.<ClcObject>singletonList(oldObject), "Object is being copied", this);
                        // Copying needs every requested lock; any object left unlocked aborts the
                        // copy.
                        if (!readerLock.getNotLocked().isEmpty()) {
                            throw new ReaderLockException(readerLock, "be copied");
                        }
                        PersistenceStructure res = insertCopyBefore(oldObject, t, reference, pmContainsId, progressMeasurer);
                        return res;
                    } catch (RuntimeException rte) {
                        // When the source is a holder on a server model and the copy fails, the
                        // element is fetched again as a file and inserted as that file. The retry
                        // uses the overload without progress, so no progress is reported for it.
                        if (struct instanceof ClcObjectHolder && struct.getPersistenceModel() instanceof ServerPersistenceModel) {
                            ServerPersistenceModel fp = (ServerPersistenceModel) struct.getPersistenceModel();
                            FileObject fetchAsFile = fp.fetchAsFileObject(struct.getId());
                            return insertBefore(fetchAsFile, t, reference);
                        } else {
                            // Unchecked persistence failures raised while reading the source are
                            // turned into a checked exception that names the element as probably
                            // corrupt. Other runtime exceptions pass through unchanged.
                            if(rte instanceof PersistenceExceptionUnchecked) {
                                throw new PersistenceException("Could not copy " + pElm.getName() + ". It is probably corrupt.", rte);
                            }
                            throw rte;
                        }
                    } catch (PersistenceException e) {
                        if (struct instanceof ClcObjectHolder && struct.getPersistenceModel() instanceof ServerPersistenceModel) {
                            ServerPersistenceModel fp = (ServerPersistenceModel) struct.getPersistenceModel();
                            FileObject fetchAsFile = fp.fetchAsFileObject(struct.getId());
                            return insertBefore(fetchAsFile, t, reference);
                        } else {
                            throw e;
                        }
                    } finally {
                        if (readerLock != null) {
                            readerLock.release(oldObject);
                        }
                        if (oldObject != null) {
                            oldObject.decreaseUsage();
                        }
                    }
                }
            } else if (struct instanceof PersistenceContainer) {
                PersistenceContainer src = (PersistenceContainer) struct;
                // prevent copying of folder to itself
                PersistenceContainer destParent = this;
                // Walks from this container up through its parents, comparing ids rather than
                // instances. A source found anywhere on that chain would make the copy recurse
                // into its own output.
                while (destParent != null) {
                    if (struct.getId().equals(destParent.getId())) {
                        throw new OperationNotAllowedException("Cannot copy folder to itself or to a subfolder.");
                    }
                    destParent = destParent.getParent();
                }
                progressMeasurer.checkStop();
                // The new container is created before any child is copied. If a child fails, the
                // exception comes after the loop, so the new container and the children that did
                // copy stay in place.
                PersistenceContainer newCont = createContainerBefore(struct.getName(), t, reference);
                Iterator<PersistenceStructure> it;
                List<String> namesOfFailedObjects = new ArrayList<String>();
                PersistenceException savedException = null;
                it = src.list();
                int srcCount = src.count();
                while (it.hasNext()) {
                    progressMeasurer.checkStop();
                    PersistenceStructure elm = it.next();
                    // The count can be 0 while list() still yields items. Raising it to 1 avoids
                    // dividing by zero. With 4 children, each child gets a 1/4 = 0.25 share of the
                    // progress.
                    if (srcCount == 0) {
                        srcCount = 1;
                    }
                    // Each child gets its own slice of the overall progress.
                    Activity childActivity = progressMeasurer.getChildActivity(1.0 / (double) srcCount);
                    // Skips the freshly created container if it shows up in the source listing, so
                    // it is never copied into itself.
                    if (!elm.getId().equals(newCont.getId())) {
                        try {
                            newCont.insertBefore(elm, t, reference, childActivity);
                        } catch (PersistenceException e) {
                            savedException = e;
                            namesOfFailedObjects.add(elm.getName());
                        }
                    }
                }
                progressMeasurer.setProgress(1);
                if (namesOfFailedObjects.size() > 0) {
                    String msg = "Some of the elements in " + getName() + " could not be copied. They may be corrupt: ";
                    // Builds a comma-separated list of quoted names; for failures "x" and "y" the
                    // message ends with "x", "y". The message names this destination container
                    // through getName().
                    for (int i = 0; i < namesOfFailedObjects.size(); i++) {
                        String name = namesOfFailedObjects.get(i);
                        if (i > 0) {
                            msg += ", ";
                        }
                        msg += "\"" + name + "\"";
                    }
                    throw new PersistenceException(msg, savedException);
                }
                return newCont;
            } else {
                throw new IllegalArgumentException("Not a recognized PersistenceStructure: " + struct);
            }
        } finally {
            // Runs on every exit, including failures. "% 5d" right-aligns the milliseconds in five
            // columns, so 42 ms is logged as "   42".
            long stop = System.currentTimeMillis();
            LOGGER.debug("Time: {} \tObject: {} \tPMs: {} -> {}", String.format("% 5d", stop - start), struct.getName(), struct.getPersistenceModel() == null ? "Unknown" : struct.getPersistenceModel().getName(), getPersistenceModel().getName());
        }
    }

    public void refresh() {
        notifyListenersContent();
        notifyListenersMetaData();
    }

    @Override
    public abstract void sort(PersistenceTransaction t) throws PersistenceException;

    /**
     * Export the specified structure to the given destination.
     *
     * @param structure The element or subcontainer structure in this
     * PersistenceContainer to export
     * @param destination The file object to save in - or a directory object to
     * save in that directory.
     * @param t The transaction object to report to.
     * @return the exported file
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    @Override
    public abstract File export(PersistenceStructure structure, File destination, PersistenceTransaction t) throws PersistenceException;

    /**
     * Export the specified structure to the given destination.
     *
     * @param struct The element or subcontainer structure in this
     * PersistenceContainer to export
     * @param destinationDir The directory object to save in
     * @param t The transaction object to report to.
     * @param activity An activity object.
     * @return the exported file
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    @Override
    public File export(PersistenceStructure struct, File destinationDir, PersistenceTransaction t, Activity activity) throws PersistenceException, InterruptedException {
        // The activity is ignored; this goes straight to the overload without it.
        return export(struct, destinationDir, t);
    }

    @Override
    public abstract Iterator<PersistenceStructure> list() throws PersistenceException;

    @Override
    public abstract PersistenceContainer createContainerBefore(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException;

    @Override
    public abstract PersistenceContainer createContainerBeforeIfNotExist(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException;

    @Override
    public abstract void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException;

    @Override
    public abstract void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) throws PersistenceException;

    @Override
    public final void update(PersistenceElement object, PersistenceTransaction t) throws PersistenceException {
        update(object, t, NullActivity.INSTANCE);
    }

    @Override
    public final PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        try {
            return insertFileBefore(f, t, reference, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public abstract PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference, Activity activity) throws PersistenceException, InterruptedException;

    @Override
    public abstract void renameChild(PersistenceStructure object, String newName);

    @Override
    public abstract Object fetchLazyObject(LazyReference<?> reference) throws PersistenceExceptionUnchecked;

    @Override
    public abstract int allocateObjectId(PersistenceElement o, Object id) throws IOException;

    /**
     * Persist an object.
     *
     * @param o the object to persist
     * @param reference insert before this
     * @throws com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    protected final void writeObjectToMedia(ClcObject o, PersistenceStructure reference) throws PersistenceException {
        // Callers that give no activity get a new ProgressMeasurer, not NullActivity.
        writeObjectToMedia(o, reference, new ProgressMeasurer());
    }

    /**
     * Persist an object.
     *
     * @param o the object to persist
     * @param reference insert before this
     * @param progressMeasurer used for measuring progress
     * @throws com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    protected abstract void writeObjectToMedia(ClcObject o, PersistenceStructure reference, Activity progressMeasurer) throws PersistenceException;

    @Override
    public Iterator<PersistenceStructure> search(SearchExpression expr, int start, int max) throws PersistenceException {
        String queryString = SearchExpressionHelper.convertToQueryString(expr);
        // An expression that converts to an empty query gives an empty result without calling the
        // string search, which by default throws.
        if (queryString.length() == 0) {
            return IteratorTools.getEmptyIterator();
        }
        return search(queryString, start, max);
    }

    @Override
    public Iterator<PersistenceStructure> search(String query, int start, int max) throws PersistenceException {
        // Locations without an index keep this default. Containers that support search override
        // it.
        throw new OperationNotAllowedException("Index search is not enabled for this type of location.");
    }

    @Override
    public int rebuildIndex(Activity progress, RebuildIndexProcess process) throws PersistenceException, InterruptedException {
        throw new OperationNotAllowedException("Index search is not enabled for this type of location.");
    }

    protected abstract boolean persistenceModelContains(String id);

    /**
     * Modifies the given list of strings in order to accommodate the given
     * object before the given reference. This method assumes that the given
     * list is an in-order list of the ids of the children of a given container.
     * The method is intended to be used e.g. in
     * {@link #insertBefore(PersistenceStructure, PersistenceTransaction, PersistenceStructure)}.
     *
     * @param orderList reference to the order list
     * @param object reference to the object to be inserted
     * @param reference reference to the object used to define positioning
     */
    protected void insertInOrderList(List<String> orderList, PersistenceStructure object, PersistenceStructure reference) {
        // A null reference, or one not found in the list, appends at the end. With ["a","b"],
        // inserting "x" before "b" gives ["a","x","b"]. For duplicate ids, indexOf uses the first
        // match.
        if (reference == null) {
            orderList.add(object.getId());
        } else {
            int index = orderList.indexOf(reference.getId());
            if (index >= 0) {
                orderList.add(index, object.getId());
            } else {
                orderList.add(object.getId());
            }
        }
    }

    /**
     * Modifies the given list of strings in order to accommodate the given
     * object before the given reference. This method assumes that the given
     * list is an in-order list of the ids of the children of a given container.
     * The method is intended to be used e.g. in
     * {@link #moveBefore(PersistenceStructure, PersistenceTransaction, PersistenceStructure)}.
     *
     * @param orderList reference to the order list
     * @param object reference to the object to be inserted
     * @param reference reference to the object used to define positioning
     * @param sameFolder if the moved item / reference object is both in the
     * source location
     */
    protected void moveInOrderList(List<String> orderList, PersistenceStructure object, PersistenceStructure reference, boolean sameFolder) {
        // In the same folder the id is removed before the reference is looked up, so the index
        // refers to the list without it. With ["a","b","c"], moving "c" before "a" gives
        // ["c","a","b"]. Moving an object before itself appends it at the end.
        if (sameFolder) {
            orderList.remove(getId(object));
        }
        if (reference == null) {
            orderList.add(getId(object));
        } else {
            int index = orderList.indexOf(getId(reference));
            if (index >= 0) {
                orderList.add(index, getId(object));
            } else {
                orderList.add(getId(object));
            }
        }
    }

    /**
     * Returns the number of objects in this container.
     *
     * @return the count
     */
    @Override
    public int count() {
        return count;
    }

    /**
     *
     * @param o the object to add
     */
    @Override
    public void addLazyObject(byte[] o, String mainId, int objId) throws PersistenceException {
        getPersistenceModel().addLazyObject(o, mainId, objId);
    }

    /**
     *
     * @return the object
     */
    @Override
    public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
        return getPersistenceModel().fetchLazyByteArray(mainId, objId);
    }

    /**
     * Checks the persistence model if permissions support is enabled. If this
     * container is itself a persistence model, false is returned; such a model
     * should override this method.
     *
     * @return whether permissions support is enabled
     */
    @Override
    public boolean permissionsSupport() {
        // A model that does not override this logs a warning and reports no permissions support.
        if (this instanceof PersistenceModel) {
            LOGGER.warn("WARNING: " + this.getClass() + " should implement permissionsSupport() - false assumed");
            return false;
        } else {
            return getPersistenceModel().permissionsSupport();
        }
    }

    /**
     * Gets the authenticator by delegation to the persistence model. If this
     * container is itself a persistence model, <tt>null</tt> is returned.
     *
     * @return the authenticator
     */
    @Override
    public Authenticator getAuthenticator() {
        // A model that does not override this logs a warning and has no authenticator.
        if (this instanceof PersistenceModel) {
            LOGGER.warn("WARNING: " + this.getClass() + " should implement getAuthenticator()");
            return null;
        } else {
            return getPersistenceModel().getAuthenticator();
        }
    }

    /**
     * Two separate failures: no authenticator means there is no user system, and a missing session
     * means no one has logged in.
     */
    protected final String getUserId() throws PersistenceExceptionUnchecked {
        Authenticator authenticator = getAuthenticator();
        if (authenticator == null) {
            throw new PersistenceExceptionUnchecked("No user system");
        } else {
            Session session = authenticator.getSession();
            if (session == null) {
                throw new PersistenceExceptionUnchecked("No authentication to the Persistence was made. This indicates a bug in the code");
            }
            return session.getUserId();
        }
    }

    @Override
    public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
        return PersistenceUtil.getObjectFromPath(path, this);
    }

    public PersistenceContainerPathList getAllContainers(final List<String> exclude, int level) throws PersistenceException {
        return addContainersInternal(list(), exclude, level);
    }

    /**
     * Collects the paths of the containers reachable from the given iterator,
     * skipping structures whose name is in the exclude list.
     *
     * @param it the structures to start from
     * @param exclude names of structures to skip
     * @param level the depth of containers to collect
     * @return the collected container paths
     * @throws PersistenceException
     */
    public static PersistenceContainerPathList addContainersInternal(Iterator<PersistenceStructure> it, final List<String> exclude, int level) throws PersistenceException {
        PersistenceContainerPathList result = new PersistenceContainerPathList();
        // The exclude filter applies only to the top-level names. Passing level - 1 means level 1
        // collects the top-level containers, and a level of 0 or less collects nothing.
        addContainers(result, IteratorUtils.filteredIterator(it, structure -> !exclude.contains(structure.getName())), level - 1);
        return result;
    }

    static void addContainers(PersistenceContainerPathList result, Iterator<PersistenceStructure> it, int level) throws PersistenceException {
        // Only containers at exactly the requested depth are recorded. Shallower containers are
        // only traversed, and recursion stops once the level drops below 0.
        if (level < 0) {
            return;
        }
        while (it.hasNext()) {
            PersistenceStructure ps = it.next();
            if (ps instanceof PersistenceContainer) {
                PersistenceContainer pc = (PersistenceContainer) ps;
                addContainers(result, pc.list(), level - 1);
                if (level == 0) {
                    List<String> path = new ArrayList<String>();
                    PersistenceModel pm = pc.getPersistenceModel();
                    PersistenceContainer pcParent = pc;
                    // Climbs by identity until the model is reached, so the model's own name is
                    // not in the path. Reversing puts the path root first: model/A/B is collected
                    // as [B, A] and stored as [A, B].
                    while (pcParent != pm) {
                        path.add(pcParent.getName());
                        pcParent = pcParent.getParent();
                    }
                    Collections.reverse(path);
                    result.addPath(path, pc.count());
                }
            }
        }
    }

    /**
     * Returns the holder for the given persistence element. This handles the
     * special case of the UnknownClcFileObject, whose original holder is used
     * when present.
     *
     * @param struct the persistence struct to get the holder of.
     * @return the holder.
     */
    protected ClcObjectHolder getHolder(PersistenceElement struct) {
        ClcObjectHolder holder = null;
        if (struct instanceof ClcObjectHolder) {
            holder = (ClcObjectHolder) struct;
        } else if (struct instanceof UnknownClcFileObject && ((UnknownClcFileObject) struct).getOriginalHolder() != null) {
            holder = ((UnknownClcFileObject) struct).getOriginalHolder();
        } else {
            holder = struct.getObject().getObjectHolder();
        }
        return holder;
    }

    protected String getId(PersistenceStructure struct) {
        // Uses the original holder's id for an UnknownClcFileObject, for the same reason as
        // getHolder.
        if (struct instanceof UnknownClcFileObject && ((UnknownClcFileObject) struct).getOriginalHolder() != null) {
            return ((UnknownClcFileObject) struct).getOriginalHolder().getId();
        }
        return struct.getId();
    }

    protected static void removeNonDerivableAttributes(ClcObjectHolder holder) {
        List<String> toRemove = new ArrayList<>();
        HashMap<String, Map<String, Object>> am = holder.getAttributeMap();
        // Keys are collected first and removed after the loop. Removing during the entrySet
        // iteration would throw ConcurrentModificationException. Attributes without an
        // AttributeInfo are kept.
        for (Map.Entry<String, Map<String, Object>> e : am.entrySet()) {
            AttributeInfo info = holder.getAttributeInfo(e.getKey());
            if (info != null) {
                if (!info.isDerivable()) {
                    toRemove.add(e.getKey());
                }
            }
        }
        toRemove.forEach(am::remove);
    }
}
