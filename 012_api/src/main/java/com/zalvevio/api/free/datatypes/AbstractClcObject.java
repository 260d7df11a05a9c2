/*
 * Base class for data objects whose metadata lives in a lazily created ClcObjectHolder: id, name,
 * description, dirty flag, attributes, save count, container and persistence parent. This class
 * itself keeps annotations, history and creation version, and moves them through the
 * writeReplaceClcObject and restoreStateClcObject hooks. A contained object hands undo, no-undo
 * blocks, dirty state, usage counting and persistence parent up to its container, so the root
 * object owns the one undo manager and compound edit for the whole tree. Mutators usually post an
 * undoable edit first, then change state, mark dirty and fire listener events. Events raised
 * inside an event block are collected, joined and fired when the outermost block ends.
 */
package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.io.ObjectInputStream_Clc;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.AnnotationChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.AttributeValueChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.DescriptionChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.NameChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.IdStrategy;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.slf4j.Logger;

/**
 * Copies are made by a serialization round trip in createObjectInner. Equality and hashing use
 * only the concrete class and the id; sameContentsAs is the content comparison.
 */
public abstract class AbstractClcObject implements ClcObject, Cloneable, Identifiable, Serializable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, AbstractClcObject.class);

    /**
     * Key of a transient annotation that makes writeReplaceClcObject include the object holder in
     * the stored annotations even when the object has no container.
     */
    public static final String PERSIST_WITH_HOLDER = "persist_with_holder";

    /**
     * Annotation key under which a map of attribute maps may sit; moveAttributesIfExisting copies
     * that map to the object holder and removes the key.
     */
    private static final String ANNOTATION_ATTRIBUTE_KEY = "annotation.attribute.key";

    static final long serialVersionUID = -7288535177998675455L;

    public static int a;

    /**
     * When set, postEdit and endUndoBlock run undo and history bookkeeping checks, and
     * decreaseUsage prints remaining listeners once usage reaches zero.
     */
    public static boolean debug = false;
    /**
     * When set, each new instance records its allocation stack trace and time in the two public
     * fields below; otherwise they stay null and 0.
     */
    public static boolean debugMemory = false;
    public StackTraceElement[] allocationStackTrace = debugMemory ? new Throwable().getStackTrace() : null;
    public long allocationTime = debugMemory ? System.currentTimeMillis() : 0;


	/**
	 * Written out and read back by the CLCObjectImplValue hooks, and copied as is by copyFields.
	 */
	private long creationVersion;

	/**
	 * Stores annotations.
	 */
	protected Map<Object, Object> annotation = null;

	/**
	 * Stores transient annotations
	 */
	protected transient Map<Object, Object> transientAnnotations = null;
	
	/**
	 * Stores the history.
	 */
	protected History history = null;

	/**
	 * Transient, so it restarts at 0 after deserialization; setObjectHolder and
	 * synchronizeSaveCount bring it in line with the holder's count.
	 */
	private transient int saveCount;

	@Override
    public synchronized int getSaveCount(){
		return saveCount;
	}

	/**
	 * Increments under this object's lock, then calls the holder's synchronizeSaveCount with this
	 * object so the holder can pick up the new count.
	 */
	@Override
    public synchronized void incrementSaveCount(){
		saveCount++;
		getObjectHolder().synchronizeSaveCount(this);
	}

	/**
	 * Double-checked lazy creation on the volatile field. The candidate holder is built outside
	 * the lock with getId(), which may first generate a local id. Inside the lock, the thread that
	 * installs it clears the local id because the holder now owns it. A thread that loses the race
	 * discards its candidate and returns the installed holder.
	 */
	@Override
    public final ClcObjectHolder getObjectHolder() {
		if (objectHolder == null) {
			ClcObjectHolder newHolder = new ClcObjectHolder(this, getId());
			synchronized (this) {
				if (objectHolder == null) {
					id = null;
					newHolder.setName("No name");
					objectHolder = newHolder;
				}
			}
		}
		return objectHolder;
	}

	/**
	 * The previous info for the same class key is captured before the change so the edit can
	 * restore it. Undo puts the old map back, or removes the key when there was none, and fires
	 * events without marking dirty. Redo re-inserts and marks dirty. The edit is posted before the
	 * map changes, and so joins any open compound edit.
	 */
	@Override
    public void insertAttributeInfo(AttributeInfo attributeWrapper) {
		final AttributeInfo oldInfo = getAttributeInfo(attributeWrapper.getClassKey());
		postEdit(new ClcUndoableEdit(this){
			private static final long serialVersionUID = 7919487538111450275L;
			@Override
			protected void performUndo() throws CannotRedoException {
				if (oldInfo != null){
					AbstractClcObject.this.getAnnotationAttributeMap().put(oldInfo.getClassKey(), oldInfo.getMap());
				} else {
					AbstractClcObject.this.getAnnotationAttributeMap().remove(attributeWrapper.getClassKey());
				}
				fireFieldsChanged();
				fireEvent(new AttributeValueChangedEvent(AbstractClcObject.this));
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				AbstractClcObject.this.getAnnotationAttributeMap().put(attributeWrapper.getClassKey(), attributeWrapper.getMap());
				AbstractClcObject.this.setDirty(true);
				fireFieldsChanged();
				fireEvent(new AttributeValueChangedEvent(AbstractClcObject.this));
			}
		});
		getAnnotationAttributeMap().put(attributeWrapper.getClassKey(), attributeWrapper.getMap());
		setDirty(true);
		fireFieldsChanged();
		fireEvent(new AttributeValueChangedEvent(this));
	}

	/*
	 * Converts attributes stored in the annotation map to object holder metadata, also for contained objects
	 */
    public boolean moveAttributesIfExisting() {
		boolean res = false;
		if (this.hasAttributesOnObject()){
			// Move attributes from ClcObject.annotation to object.attributeMap
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> attributes = (Map<String, Map<String, Object>>)this.annotation.get(ANNOTATION_ATTRIBUTE_KEY);
			this.getObjectHolder().setAttributeMap(new HashMap<String, Map<String, Object>>(attributes));
			// Remove from annotation map
			this.removeAttributesOnObject();
			this.setDirty(true);
			res = true;
		}
		List<ClcObject> containedObjects = getContainedObjects();
    	for (ClcObject child : containedObjects) {
    		if (child instanceof AbstractClcObject){
    			res |= ((AbstractClcObject)child).moveAttributesIfExisting();
    		}
		}
		return res;
	}	

	@Override
    public AttributeInfo getAttributeInfo(String attributeClassId) {
		return getObjectHolder().getAttributeInfo(attributeClassId);
	}

	/**
	 * Undo restores the map only when an entry existed before; removing an absent class key leaves
	 * nothing to restore. The setDirty flag controls dirtiness both now and on redo.
	 */
	@Override
    public void removeAttributeInfo(final String attributeClassId, final boolean setDirty) {
		final AttributeInfo oldInfo = getAttributeInfo(attributeClassId);
		postEdit(new ClcUndoableEdit(this){
			private static final long serialVersionUID = 5081200367282805748L;
			@Override
			protected void performUndo() throws CannotRedoException {
				if (oldInfo != null){
					AbstractClcObject.this.getAnnotationAttributeMap().put(oldInfo.getClassKey(), oldInfo.getMap());
					fireFieldsChanged();
					fireEvent(new AttributeValueChangedEvent(AbstractClcObject.this));
				}
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				AbstractClcObject.this.getAnnotationAttributeMap().remove(attributeClassId);
				if (setDirty){
					AbstractClcObject.this.setDirty(true);
				}
				fireFieldsChanged();
				fireEvent(new AttributeValueChangedEvent(AbstractClcObject.this));
			}
		});
		getAnnotationAttributeMap().remove(attributeClassId);
		if (setDirty){
			setDirty(true);
		}
		fireFieldsChanged();
		fireEvent(new AttributeValueChangedEvent(this));
	}

	@Override
    public AttributeInfo[] getAttributeInfo() {
		return getObjectHolder().getAttributeInfo();
	}

	/**
	 * True when the holder reports at least one attribute class.
	 */
	@Override
    public boolean hasCustomAttributes(){
		return this.getAttributeInfo().length > 0;
	}

	/**
	 * Volatile so that the unsynchronized first check in getObjectHolder sees a holder fully
	 * installed by another thread.
	 */
	private transient volatile ClcObjectHolder objectHolder;
	
	/**
	 * The argument must be non-null, since its save count is read after the swap. The old id comes
	 * from the current holder, or from the local id when there is none yet.
	 */
	@Override
    public void setObjectHolder(ClcObjectHolder objectHolder){
		ClcObjectHolder oldHolder = this.objectHolder;
		String oldId = this.objectHolder == null ? id : this.objectHolder.getId();
		// When the id changes, the swap and the UsageCache id update happen under the cache's
		// write lock. Cache lookups then see either the old id with the old holder or the new id
		// with the new one.
		if (oldId != null && !oldId.equals(objectHolder.getId())){
			UsageCache cache = UsageCache.getInstance();
			cache.acquireWriteLock();
			try {
				this.objectHolder = objectHolder;
				String newId = objectHolder.getId();
				UsageCache.getInstance().updateId(oldId, newId, objectHolder);
			} finally {
				cache.releaseWriteLock();
			}
		} else {
			this.objectHolder = objectHolder;
		}
		// Save counts are reconciled toward the larger value. For example, object 2 and holder 5
		// leave the object at 5; object 3 and holder 1 ask the holder to synchronize from this
		// object.
		int holderSaveCount = objectHolder.getSaveCount();
		synchronized(this){
			if (saveCount < holderSaveCount){
				saveCount = holderSaveCount;
			} else if (holderSaveCount < saveCount){
				objectHolder.synchronizeSaveCount(this);
			}
		}
		// The new holder inherits the usage of the old one. Each increaseUsage call also re-caches
		// this object and bumps the container, so usage 3 on the old holder and 1 here gives two
		// calls.
		if (oldHolder != null){
			while (oldHolder.getUsage() > this.getUsage()){
				increaseUsage();
			}
		}
	}

	/**
	 * Transient link to the lazy reference above this object; set by restoreStateClcObject for
	 * contained objects or through the setter.
	 */
	private transient LazyReference<?> lazyReferenceParent;
	
    /**
     * Can still return null when creating the holder did not set the parent.
     */
    public LazyReference<?> getLazyReferenceParent() {
		if (this.lazyReferenceParent == null){
			// The lazy reference parent has not been set. We ensure that the object holder has been instantiated, which usually sets the lazy reference parent
			getObjectHolder();
		}
		return this.lazyReferenceParent;
	}

    public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
		this.lazyReferenceParent = lazyReferenceParent;
	}

	/**
	 * The entry is added to this object's history. A clone of it, tagged with this object's name
	 * as the modified element, goes to the container if the container accepts child histories. The
	 * container's addHistory may pass it further up.
	 */
	@Override
    public void addHistory(HistoryEntry entry){
    	getHistory().addEntry(entry);
		if (getObjectHolder().getContainerObject()!=null && getObjectHolder().getContainerObject().acceptsChildHistories()){
			HistoryEntry parentEntry = entry.clone();
			parentEntry.addParameterEntry("Modified element", this.getName());
			getObjectHolder().getContainerObject().addHistory(parentEntry);
		}
		// The undo edit is posted only when the history holds more than one entry after adding.
		// The first entry of a fresh history therefore cannot be undone.
		if (this.getHistory().getEntries().size()>1){
			// Create representation for undo/redo
			postEdit(new AddHistoryUndo(entry));
		}
		// Called after the edits are posted, so the dirty change and objectChanged event come
		// last.
		setDirty(true);
    }
	
    /**
     * Undo edit for addAnnotation. oldValue is mutable because undo and redo swap the saved value
     * with the current one.
     */
    private class AddAnnotationUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 773533664887112286L;
		
		private final Object key;

		private Object oldValue;

		private final boolean isExistingKey;
		
		public AddAnnotationUndo(Object key, boolean isExistingKey, Object oldValue) {
			super(AbstractClcObject.this);
			this.key = key;
			this.oldValue = oldValue;
			this.isExistingKey = isExistingKey;
		}
		
		@Override
		protected void performUndo() throws CannotRedoException {
			// Example: key k held "a" and was set to "b". Undo saves "b" and writes "a"; redo then
			// saves "a" and writes "b" again.
			if (this.isExistingKey){
				// The key existed before, so that an undo entails overwriting the value
				Object tmp = this.oldValue;
				this.oldValue = AbstractClcObject.this.getAnnotation(this.key);
				AbstractClcObject.this.addAnnotation(this.key, tmp);				
			} else {
				// The key did not exist before, so the entry is removed
				this.oldValue = AbstractClcObject.this.getAnnotation(this.key);
				AbstractClcObject.this.removeAnnotation(this.key);
			}
		}
		
		@Override
		protected void performRedo() throws CannotRedoException {
			if (this.isExistingKey){
				// The key existed before, so that a redo entails overwriting the value - just as with undo, so the same operation can be used
				Object tmp = this.oldValue;
				this.oldValue = AbstractClcObject.this.getAnnotation(this.key);
				AbstractClcObject.this.addAnnotation(this.key, tmp);
			} else {
				//The key did not exist before, but by redoing we are now inserting it again
				AbstractClcObject.this.addAnnotation(this.key, this.oldValue);
			}
		}
		
	}
	
	/**
	 * Undo edit for removeAnnotation. When the key was absent at removal time, both undo and redo
	 * do nothing.
	 */
	private class RemoveAnnotationUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = -7399726633872980644L;
		
		private final Object key;

		private final Object oldValue;

		private final boolean isExistingKey;
		
		public RemoveAnnotationUndo(Object key, boolean isExistingKey, Object oldValue) {
			super(AbstractClcObject.this);
			this.key = key;
			this.oldValue = oldValue;
			this.isExistingKey = isExistingKey;
		}
		
		@Override
		protected void performUndo() throws CannotRedoException {
			if (this.isExistingKey){
				//The key did exist before, so we should insert it again
				AbstractClcObject.this.addAnnotation(this.key, this.oldValue);
			}
		}
		
		@Override
		protected void performRedo() throws CannotRedoException {
			if (this.isExistingKey){
				//The key did exist before we started removing stuff, so remove it again
				AbstractClcObject.this.removeAnnotation(this.key);
			}
		}
		
	}
	
	/**
	 * Public and named so postEdit's debug checks can tell history edits from other undo edits.
	 */
	public class AddHistoryUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 1685515367085156776L;
		
		private final HistoryEntry entry;

		public AddHistoryUndo(HistoryEntry entry) {
			super(AbstractClcObject.this);
			this.entry = entry;
		}
		
		/**
		 * Uses the history field directly. addHistory has already created it through getHistory
		 * before posting this edit.
		 */
		@Override
		protected void performUndo() throws CannotRedoException {
			AbstractClcObject.this.history.removeEntry(entry);
		}
		
		@Override
		protected void performRedo() throws CannotRedoException {
			AbstractClcObject.this.history.addEntry(entry);
		}
		
	}
	
    @Override
    public History getHistory(){
    	if (history==null){
    		history = new History(getId());
    	}
    	return history;
    }
    
    @Override
    public void clearHistory() {
    	getHistory().clear();
	}
    
    @Override
    public String toString(){
    	if (objectHolder == null) {
    		return "No name";
    	}
    	return getName();
    }

	/**
	 * Transient lock holder; null means unlocked.
	 */
	private transient ClcObjectLockOwner owner = null;
	
	/**
	 * An unlocked object goes to the requester at once. Otherwise the current owner is asked to
	 * release, and the lock changes hands only if it agrees. A re-request by the current owner
	 * also goes through that release call. ownerChanged fires on every grant.
	 */
	@Override
    public boolean requestLock(ClcObjectLockOwner requester){
		// If the owner has changed, fire ownerChanged event
		if (owner==null){
			owner = requester;
			fireOwnerChanged();
			return true;
		}
		boolean ok = owner.releaseLock(this);
		if (ok){
			owner = requester;
			fireOwnerChanged();
		}
		return ok;
	}
	
	@Override
    public ClcObjectLockOwner getOwner() {
		return owner;
	}
	
	/**
	 * Returns false, keeping the owner, when the owner refuses to release. An unlocked object
	 * returns true and still fires ownerChanged.
	 */
	@Override
    public boolean unlock() {
		boolean ans = true;
		if (owner != null){
			ans= owner.releaseLock(this);
		}
		if (ans){
			owner = null;
			fireOwnerChanged();
		}
		return ans;
	}

	/**
	 * These fields are only used on a root object; contained objects reach the root's manager and
	 * support through getUndoManager and getUndoSupport.
	 */
	private transient ClcUndoManager undoManager = null;
	private transient UndoableEditSupport undoSupport = null;
	private transient boolean isUndoInitied = false;
	
    @Override
    public final void setDirty(boolean dirty) {
    	if (getContainerObject() != null) {
    		getContainerObject().setDirty(dirty);
    	}
    	if (getObjectHolder().isDirty() != dirty){
    		getObjectHolder().setDirty(dirty);
			// only if the usage count is zero this will be relevant
			if (getUsage() > 0){
				fireDirtyChanged();
	    	}
    	}
    	if (dirty) {
			fireObjectChanged();
		}
    }

    @Override
    public boolean isDirty() {
		if (getContainerObject() != null) {
			return getContainerObject().isDirty();
		}
		return getObjectHolder().isDirty();
    }
    
    /**
     * Counts current users of this object plus all users of objects contained in it, because
     * increaseUsage and decreaseUsage propagate to the container.
     */
    private transient AtomicInteger usageCounter = new AtomicInteger();
    
    @Override
    public final void increaseUsage() {
    	this.usageCounter.incrementAndGet();
    	UsageCache.getInstance().cache(this);
    	if (getContainerObject() != null) {
    		getContainerObject().increaseUsage();
    	}

    }
    @SuppressWarnings("unused")
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{
    	in.defaultReadObject();
    	// Usage must start off being 0
    	this.usageCounter = new AtomicInteger();
    }
    @Override
    public final void decreaseUsage() {
    	try {
    		int oldCount;
    		do {
    			oldCount = usageCounter.get();
    			if (oldCount==0){
    				throw new IllegalStateException("cannot make usage count negative");
    			}
    		} while (!(usageCounter.compareAndSet(oldCount, oldCount-1)));
    		// A contained object only passes the decrement up. A root handles its transition from
    		// 1 to 0: it discards dirty lazy children from its root lazy reference and evicts
    		// itself from the UsageCache. It then clears the dirty flag and resets the description
    		// to the original.
    		if (getContainerObject() != null){
    			getContainerObject().decreaseUsage();
    		} else {
    			if (oldCount==1){
        			// We have been fully released. Now release the contents
    				ClcObjectHolder holder = this.getObjectHolder();
    				LazyReferenceCache.INSTANCE.discardDirtyWithChildren((LazyReference<?>)holder.getLazyChildren().get(0), this);
    				UsageCache.getInstance().evict(this);
    				holder.setDirty(false);
    				holder.resetDescriptionToOriginal();
    			}
    		}
    		// The count is read again here. A root whose usage is now zero drops all undo edits,
    		// since nobody holds it to undo into.
    		if (getUsage()==0){
    			// Discard all edits when usage count is zero
    			if (this.getObjectHolder().getContainerObject()==null){
    				getUndoManager().discardAllEdits();
    			}
    		}
    		if (debug){
    			if (getUsage() == 0){
    				// The dump is deferred to the Swing event thread so it runs after the current
    				// call stack unwinds.
    				SwingUtilities.invokeLater(new Runnable(){

						@Override
						public void run() {
							printListeners();
						}
    					
    				});
    			}
    		}
    	} catch (Exception e) {
			// Only issue a warning
    		LOGGER.warn("problem decreasing clcobject usage", e);
    	}
    }


	
	
	/**
	 * Delegates with a no-op activity; an InterruptedException from that path becomes a
	 * PersistenceException.
	 */
	@Override
    public boolean save() throws PersistenceException {
		try {
			return save(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		}
	}
	
	
	/**
	 * Requires a persistence parent, found on the root container. After the parent writes the
	 * object, the history takes the current id, the dirty flag is cleared and the undo manager
	 * records the save point. A failure in update skips these steps.
	 */
	@Override
	public boolean save(Activity activity) throws PersistenceException, InterruptedException {
		PersistenceContainer parent = getParent();
		if (parent==null){
			throw new PersistenceException("save() called on object that was not persisted!");
		}
		parent.update(this, null, activity);
		getHistory().setObjectPersistenceId(getId());
		setDirty(false);
		((ClcUndoManager) getUndoManager()).objectSaved();
		return true;
	}

	
	
	@Override
    public void setCreationVersion(long creationVersion) {
		this.creationVersion = creationVersion;
	}


	/**
	 * Debug dump to standard error of both listener kinds on this object and, recursively, on its
	 * contained objects.
	 */
	private void printListeners(){
		ClcObjectListener[] coListeners = this.getClcObjectListeners();
		if (coListeners.length>0){
			System.err.println(coListeners.length+" CLCObjectListeners on "+this.getName());
			for (int i=0;i<coListeners.length;i++){
				System.err.println(coListeners[i].getClass());
			}
			System.err.println();
		}
		ObjectListener[] oListeners = this.getListeners();
		if (oListeners.length>0){
			System.err.println(oListeners.length+" ObjectListeners on "+this.getName());
			for (int i=0;i<oListeners.length;i++){
				System.err.println(oListeners[i].getClass());
			}
			System.err.println();
		}
		for (ClcObject child : getContainedObjects()) {
			((AbstractClcObject)child).printListeners();
		}
	}
	
    @Override
    public final int getUsage(){
    	return this.usageCounter.get();
    }   
    /**
     * Follows containers up to the root and returns the root's usage.
     */
    @Override
    public int getRootUsage() {
		ClcObject container = this.getContainerObject();
		if (container == null){
			return getUsage();
		} else {
			return container.getRootUsage();
		}
	}
	
	/**
	 * Children currently in use, as reported by the UsageCache, are notified first and
	 * recursively. Then this object's listeners get isDirty(), which for a contained object is the
	 * root's state.
	 */
	private void fireDirtyChanged() {
		for (ClcObject child : getContainedObjectsInUse()) {
			((AbstractClcObject)child).fireDirtyChanged();
		}
		ClcObjectListener[] listeners = getClcObjectListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].dirtyChanged(this, isDirty());
		}
	}

    private void fireObjectChanged() {
        ClcObjectListener[] listeners = getClcObjectListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].objectChanged(this);
        }
    }

	private void fireOwnerChanged() {
		ClcObjectListener[] listeners = getClcObjectListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].ownerChanged(this, this.owner);
		}
	}
	
	/**
	 * Every listener receives false as the second argument.
	 */
	protected final void fireFieldsChanged() {
		ClcObjectListener[] listeners = getClcObjectListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].fieldsChanged(this, false);
		}
	}
	
	/**
	 * Registers the copy through its holder's updateCache after the copy is built.
	 */
	@Override
    public final ClcObject createObject(){
		ClcObject clone = createObjectInner();
		clone.getObjectHolder().updateCache(clone);
		return clone;
	}
	
	/**
	 * The copy is made by serializing this object into memory and reading it back through
	 * ObjectInputStream_Clc. It then gets a fresh holder with a new id, built from this object's
	 * holder, and its root lazy reference is pointed at that holder. The copy is marked dirty. On
	 * any exception the problem is logged; the result is null if reading back did not complete.
	 */
	protected ClcObject createObjectInner(){
		AbstractClcObject clone = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos=new ObjectOutputStream(baos);
			oos.writeObject(this);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ois= new ObjectInputStream_Clc(bais);
			clone = (AbstractClcObject)ois.readObject();
			ClcObjectHolder holder = new ClcObjectHolder(clone, PersistenceUtil.getNextId(), getObjectHolder());
			clone.setObjectHolder(holder);
			RootLazyReference rootRef = (RootLazyReference)holder.getLazyChildren().get(0);
			rootRef.setMainObject(holder);
			clone.setDirty(true);
		} catch (Exception e) {
			// Can happen if actual object cannot be deserialized
			LOGGER.warn("problem copying clcobject", e);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
                // If this propagates an exception there has been some improper use of streams
			}
			try {
				if (ois != null){
					ois.close();
				}
			} catch (IOException e) {
                // If this propagates an exception there has been some improper use of streams
			}
		}
		return clone;
	}
	
	/**
	 * PersistenceExceptionUnchecked from the copy is reported as CloneNotSupportedException.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {
		try {
			return createObject();
		} catch (PersistenceExceptionUnchecked e) {
			throw new CloneNotSupportedException("Cloning is supported but the object could not be read");
		}
	}
	
	/**
	 * Identity is the concrete class plus the id. Two objects with equal contents but different
	 * ids are not equal; hashCode uses the id the same way. Calling either on a detached object
	 * may generate an id.
	 */
	@Override
    public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
		return getId().equals(((ClcObject)obj).getId());
	}
	
	@Override
    public final int hashCode() {
		return getId().hashCode();
	}
	
	/**
	 * Compares name and description null-safely, then the annotation maps, then the holder
	 * subtype, then the subclass hook. The holder fields are read directly so comparing does not
	 * create holders.
	 */
	@Override
    public final boolean sameContentsAs(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		AbstractClcObject other = (AbstractClcObject)o;
		if (!Null.equals(getName(), other.getName())) {
			return false;
		}
		if (!Null.equals(getDescription(), other.getDescription())) {
			return false;
		}
		if (!this.getAnnotations().equals(other.getAnnotations())){
			return false;
		}
		if (!Null.equals(objectHolder == null ? null : objectHolder.getSubType(), other.objectHolder == null ? null : other.objectHolder.getSubType())){
			return false;
		}
		return sameContentsAsInner(other);
	}
	
	/**
	 * Subclass hook for their own fields; the base class adds no checks.
	 */
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		return true;
	}
	
	protected final boolean sameContents(ClcObject o1, ClcObject o2) {
		return o1 == null ? o2 == null : o1.sameContentsAs(o2);
	}
	
	/**
	 * Two null lists match, and a single null does not. Otherwise the lists must have the same
	 * size and match pair by pair in iteration order.
	 */
	protected final boolean sameContents(List<? extends ClcObject> list1, List<? extends ClcObject> list2) {
		if (list1 == null || list2 == null) {
			return list1 == list2;
		}
		if (list1.size() != list2.size()) {
			return false;
		}
		Iterator<? extends ClcObject> it1 = list1.iterator();
		Iterator<? extends ClcObject> it2 = list2.iterator();
		while (it1.hasNext()) {
			if (!it1.next().sameContentsAs(it2.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passed to the undo manager when initUndo creates it; setUndoLimit also updates a manager
	 * that already exists.
	 */
	private int undoLimit = 10;
	
	@Override
	public void setUndoLimit(int limit) {
		if (undoManager != null) {
			undoManager.setLimit(limit);
		}
		undoLimit = limit;
	}
	
	/**
	 * Runs its body once per object. The undo support's listener forwards each posted edit to this
	 * object's undo manager.
	 */
	private void initUndo(){
		if (!isUndoInitied){
			undoManager = new ClcUndoManager();
			undoSupport = new UndoableEditSupport();
			undoManager.setLimit(undoLimit);
			undoSupport.addUndoableEditListener(new UndoableEditListener(){

				@Override
                public void undoableEditHappened(UndoableEditEvent e) {
					UndoableEdit edit = e.getEdit();
					undoManager.addEdit(edit);
				}
				
			});
		}
		isUndoInitied = true;
	}

	private transient ClcCompoundEdit compoundEdit = null;
	
	/**
	 * Delegates to the container, so every object in a tree shares the root's manager.
	 */
	@Override
    public final UndoManager getUndoManager() {
    	if (getObjectHolder().getContainerObject()!=null) {
    		return getObjectHolder().getContainerObject().getUndoManager();
    	}
		initUndo();
		return undoManager;
	}

	@Override
    public final UndoableEditSupport getUndoSupport(){
		if (getObjectHolder().getContainerObject()!=null){
			return getObjectHolder().getContainerObject().getUndoSupport();
		}
		initUndo();
		return undoSupport;
	}
		
	/**
	 * Depth of no-undo blocks; consulted only on a root object.
	 */
	private AtomicInteger noUndoCounter = new AtomicInteger(0);
	
	//0 logs an error, any other level a warning
	private int errorLevel = 0; 
	
	/**
	 * Debug bookkeeping for one outermost undo block: objects that posted a history entry, and
	 * objects (with their ancestors) that posted other edits.
	 */
	private Map<ClcObject, AddHistoryUndo> historySet = null;
	private Map<ClcObject, UndoableEdit> undoSet = null;

	/**
	 * Nesting depth of undo blocks on a root object; compoundEdit is non-null while it is above
	 * zero.
	 */
	private int undoBlockCounter = 0;
	
	
	/**
	 * The edit is built before the put, from whether the key existed and its old value. A
	 * PermissionController that is replaced is unregistered and a new one is registered. The
	 * object is then marked dirty and both event kinds fire.
	 */
	@Override
    public final void addAnnotation( Object key, Object value ) {
    	if (annotation == null){
    		annotation = new HashMap<>();
    	}
		postEdit(new AddAnnotationUndo(key, annotation.containsKey(key), annotation.get(key)));
		Object oldValue = annotation.put(key,value);
		if (oldValue instanceof PermissionController){
			removePermissionController((PermissionController)oldValue);
		}
		if (value instanceof PermissionController){
			addPermissionController((PermissionController) value);
		}
		setDirty(true);
		fireFieldsChanged();
		fireEvent(new AnnotationChangedEvent(this, key));
	}

	/**
	 * Separate method so that we do not trigger events and dirty state changes for attribute setting. 
	 */
    protected void setAnnotation(Object key, Object value){
    	if (value==null){
    		if (this.annotation != null){
    			annotation.remove(key);
    		} 
    	} else {
    		if (annotation == null){
    			annotation = new HashMap<>();
    		}
    		annotation.put(key,value);
    	}
    }
	
	/**
	 * The cast assumes the holder's attribute map is a HashMap of string-keyed maps.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Map<String, Object>> getAnnotationAttributeMap(){
		return (HashMap<String, Map<String, Object>>) getObjectHolder().getAttributeMap();
	}
	
	private boolean hasAttributesOnObject(){
		return ((this.annotation != null) && (this.annotation.containsKey(ANNOTATION_ATTRIBUTE_KEY)));
	}
	
	private void removeAttributesOnObject(){
		this.annotation.remove(ANNOTATION_ATTRIBUTE_KEY);
	}
	
    /**
     * Returns a read-only view of the live map, so later changes show through, or an empty map
     * when none exists.
     */
    public final Map<Object, Object> getAnnotations(){
		if (annotation==null){
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(annotation);
		}
	}

	@Override
    public Object getAnnotation( Object key ) {
		if (annotation == null) {
			return null;
		} 
		return annotation.get(key);
	}
	
	@Override
    public final boolean hasAnnotation( Object key ) {
		if (annotation != null) {
			return annotation.containsKey(key);
		}
		return false;
	}
	
	/**
	 * Does nothing when no annotation map exists. Otherwise the edit is posted and the object
	 * marked dirty even when the key is absent.
	 */
	@Override
    public final void removeAnnotation( Object key ) {
    	if (annotation==null){
    		return;
    	}
    	postEdit(new RemoveAnnotationUndo(key, annotation.containsKey(key), annotation.get(key)));
    	Object value = annotation.remove(key);
		if (value instanceof PermissionController){
			removePermissionController((PermissionController)value);
		}
		setDirty(true);
		fireFieldsChanged();
		fireEvent(new AnnotationChangedEvent(this, key));
	}
	
	/**
	 * Replaces the existing annotation data entirely, if any, with the given annotation data. Use with care! The method is unchecked according to contents and should be used only internally!
	 * Annotation data may contain either a map or null. 
	 */
    public final void setAnnotationData(Map<Object, Object> annotation){
        if (this.annotation != null) {
            for (Object permissionController : this.annotation.values()) {
                if (permissionController instanceof PermissionController) {
                    removePermissionController((PermissionController) permissionController);
                }
            }
        }
		this.annotation = annotation == null ? null : new HashMap<Object, Object>(annotation);
        if (this.annotation != null) {
            for (Object permissionController : this.annotation.values()) {
                if (permissionController instanceof PermissionController) {
                    addPermissionController((PermissionController) permissionController);
                }
            }
        }
		fireFieldsChanged();
        fireEvent(new AnnotationChangedEvent(this));
	}

    /**
     * Transient annotations are kept in memory only: they are not written by
     * writeReplaceClcObject, post no undo edits and fire no events.
     */
    @Override
    public final void addTransientAnnotation(Object key, Object value){
    	if (transientAnnotations==null) {
    		transientAnnotations = new HashMap<>(1);
    	}
    	transientAnnotations.put(key, value);
	}
    @Override
    public final Object getTransientAnnotation(Object key){
    	if (transientAnnotations==null){
    		return null;
    	}
    	return transientAnnotations.get(key);
    }
    @Override
    public final boolean hasTransientAnnotation(Object key){
    	if (transientAnnotations==null){
    		return false;
    	}
    	return transientAnnotations.containsKey(key);
    }
    @Override
    public final void removeTransientAnnotation(Object key){
    	if (transientAnnotations==null){
    		return;
    	}
    	transientAnnotations.remove(key);
	}
	
    @Override
    public final long getCreationVersion() {
		return creationVersion;
	}

    /**
     * Wraps an iterator over the live key set, or over an empty set when there are no annotations.
     */
    @Override
    public final NoRemovalIterator<Object> getAnnotationKeyIterator() {
		Set<Object> keys;
		if (annotation == null) {
			keys = Collections.emptySet();
		} else {
			keys = annotation.keySet();
		}
		return new NoRemovalIterator<Object>(keys.iterator());
	}
	
	@Override
    public NoRemovalIterator<Object> getAnnotationValueIterator(){
		Collection<Object> values;
		if (annotation == null){
			values = Collections.emptyList();
		} else {
			values = annotation.values();
		}
		return new NoRemovalIterator<Object>(values.iterator());
	}

	/**
	 * Level 0 logs an error with a fresh exception so the log shows the calling stack; any other
	 * level logs a warning.
	 */
	private void makeError(String text,int level){
		if (level==0){
			LOGGER.error(text, new IllegalArgumentException("stacktrace"));
		} else {
			LOGGER.warn(text+". The problem did not occur on the current object, so is not so severe");
		}
	}

    /**
     * In debug mode, edits other than the current compound edit are checked while undo is enabled.
     * The check walks from the edit's object to its root. It reports edits posted outside an undo
     * block and duplicate or nested history entries, and records which objects posted what for
     * endUndoBlock.
     */
    @Override
    public void postEdit(UndoableEdit edit){
    	if (debug){
    		if (edit!=this.compoundEdit){
    			if (shouldUndo()){
    				if (this.historySet==null){
    					this.historySet = new HashMap<>();
    				}
    				if (this.undoSet==null){
    					this.undoSet = new HashMap<>();
    				}
    				if (this.getHistory().getEntries().size()==0){
    					makeError("Edit posted but the object has no history",0);
    				}
    				ClcObject object = null;
    				if (edit instanceof AddHistoryUndo){
    					object = ((AddHistoryUndo)edit).getObject();
    				} else {
    					if (edit instanceof ClcUndoableEdit){
    						object = ((ClcUndoableEdit)edit).getObject();
    					}
    				}
    				ClcObject ancestor = object;
    				if (ancestor!=null){
    					while (ancestor.getContainerObject() != null) {
    						ancestor = ancestor.getContainerObject();
    					}
    				}
    				this.errorLevel=0;
    				if (ancestor!=null){
    					if (((AbstractClcObject)ancestor).undoBlockCounter==0){
    						if (edit instanceof AddHistoryUndo){
    							makeError("Posted history entry outside any undoBlock, leading to an undoable history with no other changes",0);
    						} else {
    							makeError("Posted undo outside any undoBlock, leading to an undo with no history",this.errorLevel);
    						}
    					} else {
    						if (edit instanceof AddHistoryUndo){
    							
    							if (this.historySet.containsKey(object)){
    								makeError("Posted duplicate histories on the same object ("+object.getName()+") in one undo block",this.errorLevel);
    							} else {
    								this.historySet.put(object, (AddHistoryUndo)edit);
    							}
    							if (((AbstractClcObject)ancestor).undoBlockCounter>1){
    								makeError("Posted history entry inside nested undo blocks at update level "+((AbstractClcObject)ancestor).undoBlockCounter+", which could indicate a problem",this.errorLevel);
    							}
    						} else {
    							// Marks the edited object and each of its ancestors as having an
    							// undo that needs a matching history.
    							while (object!=null){
    								this.undoSet.put(object,edit);
    								object=object.getContainerObject();
    							}			
    						}
    					}
    				}
    			}
    		}

    	}
    	// A contained object forwards to its container. On a root, edits inside an undo block join
    	// the compound edit, and others go through the undo support to the manager. When undo is
    	// disabled and no undo or redo is running, the edit is killed instead.
    	if (getObjectHolder().getContainerObject()!=null){
    		this.getObjectHolder().getContainerObject().postEdit(edit);
    	} else {
        	if (shouldUndo()){
        		if (undoBlockCounter>0){
        			compoundEdit.addEdit(edit);
        		} else {
        			getUndoSupport().postEdit(edit);
        		}
        	} else {
        		if (!((ClcUndoManager)getUndoManager()).isUnOrReDoing()){
        			// Dispose of the edit if not undoing or redoing
        			edit.die();
        		}
        	}
        }
    }

    /**
     * Called when an instance of this class is written to an ObjectOutputStream. Implementing subclasses may override to add additional fields to be saved. Subclasses should first call super.{@link #writeReplaceClcObject(CLCObjectImplValue)}.
     * @see java.io.Serializable
     * @see CLCObjectImplValue
     */
	protected void writeReplaceClcObject(CLCObjectImplValue value) throws ObjectStreamException {
		value.id = null;
		value.name = null;
		value.description = null;
		boolean hasAnnotations = annotation != null && !annotation.isEmpty();
		boolean hasContainer = getContainerObject() != null || hasTransientAnnotation(PERSIST_WITH_HOLDER);
		if (hasAnnotations || hasContainer) {
			value.annotation = new HashMap<>();
			if (hasAnnotations) {
				value.annotation.putAll(annotation);
			}
			if (hasContainer) {
				value.annotation.put("ClcObjectHolder", getObjectHolder());
			}
		}
		value.history = history;
		value.creationVersion = creationVersion;
	}
	
	/**
	 * Called when an instance of this class is read from an ObjectInputStream. Implementing subclasses may override to read additional fields written in their implementation of {@link #writeReplaceClcObject(CLCObjectImplValue)}. Those subclasses should first call super.{@link #restoreStateClcObject(CLCObjectImplValue)}.
	 * @see java.io.Serializable
	 * @see CLCObjectImplValue
	 */
	protected void restoreStateClcObject(CLCObjectImplValue value) {
		boolean isContained = false;
		if (value.annotation != null) {
			annotation = value.annotation;
			ClcObjectHolder holder = (ClcObjectHolder)annotation.remove("ClcObjectHolder");
			isContained = holder != null;
			if (isContained) {
				setObjectHolder(holder);
				RootLazyReference ref = (RootLazyReference)holder.getLazyChildren().get(0);
				setLazyReferenceParent(ref);
				ref.setMainObject(holder);
			}
		}
		if (value.id != null) {
			id = value.id;
			getObjectHolder().setId(value.id);
		}
		if (value.name != null) {
			getObjectHolder().setName(value.name);
		}
		if (value.description != null) {
			getObjectHolder().setDescription(value.description);
		}
		history = (History) value.history;
		creationVersion = value.creationVersion;

        if (annotation != null && !annotation.isEmpty()) {
            for (Object permissionController : annotation.values()) {
                if (permissionController instanceof PermissionController) {
                    addPermissionController((PermissionController) permissionController);
                }
            }
        }
        // Any object that ended up with a holder starts clean. Only objects whose holder was not
        // stored with them are registered in the holder's cache here.
        if (objectHolder != null) {
            setDirty(false);
            if (!isContained) {
                getObjectHolder().updateCache(this);
            }
        }

	}
	
	/**
	 * Copies fields in this class from this instance to the provided instance. This is the same as cloning the fields, except that any fields in this class that is of type ClcObject will not be cloned.
	 * The fields concerning the persistence model will not be set.
	 */
	public void copyFields(AbstractClcObject clone) {
		clone.setName(getName());
		clone.setDescription(getDescription());
		AttributeInfo[] attributes = this.getAttributeInfo();
		for (AttributeInfo ai : attributes) {
			clone.insertAttributeInfo(ai);
		}
		if (this.annotation != null) {
			clone.annotation = new HashMap<>();
			for (Iterator<Map.Entry<Object, Object>> it = annotation.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, Object> entry = it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof CloneableAnnotation) {
					clone.annotation.put(key, ((CloneableAnnotation)value).clone());
				} else {
					clone.annotation.put(key, value);
				}
			}
			// Add any PermissionControllers
			for (Object permissionController : clone.annotation.values()) {
				if (permissionController instanceof PermissionController) {
					clone.addPermissionController((PermissionController) permissionController);
				}
			}
		} else {
			clone.annotation = null;
		}
		if (history != null) {
			clone.history = new History(history);
			clone.history.setObjectPersistenceId(clone.getId());
		}
		clone.creationVersion = creationVersion;
		clone.getObjectHolder().updateCache(clone);
	}

    /**
     * Reads the field directly so a detached object does not create a holder just to answer.
     */
    @Override
    public ClcObject getContainerObject() {
    	// An object without an object holder has no container
        if (objectHolder == null)
            return null;
        return getObjectHolder().getContainerObject();
    }

    public boolean isInContainer() {
        return getObjectHolder().getContainerObject() != null;
	}
	
	/**
	 * Setting the same container returns at once. The old container, if it is a permission
	 * controller, is removed from this object's controllers, and the new one is added at the end.
	 * Detaching marks the object dirty.
	 */
	@Override
    public final void setContainerObject(ClcObject container) {
        ClcObjectHolder holder = getObjectHolder();
        ClcObject oldContainer = holder.getContainerObject();
		if (container == oldContainer) {
			return;
		}

		// Change permissionControllers
		if (oldContainer instanceof PermissionController){
			removePermissionController((PermissionController)oldContainer);
		}

        if (debug && oldContainer != null && container != null) {
            // This situation is not allowed. One must setContainerObject(null)
            // before
            // setting another parent to remove the object from the old parent.
            makeError("Parent  (" + getObjectHolder().getContainerObject().getClass().getName() + ") set on object which already has a parent (" + getObjectHolder().getContainerObject().getClass().getName() + ")", 0);
        }
        // On detach, this object becomes a root and takes over the old container's undo block
        // depth. Example: a depth of 2 opens two blocks here, so later endUndoBlock calls still
        // balance.
        int parentUndo = 0;
        if (container == null && oldContainer != null) {
			// If old container was set but changed to null, then, when setting a
			// new container later on, preserve undo block structures

            if (!(oldContainer instanceof AbstractClcObject)) {
                throw new IllegalArgumentException("Parent object should be AbstractClcObject.");
            }

            parentUndo = ((AbstractClcObject) oldContainer).undoBlockCounter;
        }
        // Accumulated events are moved from the old container's child list. After the switch they
        // are registered with the new container if it is in an event block, or fired now if no
        // block applies any more.
        if (this.accumulatedEvents != null) {
            deregisterAsChildAccumulator();
        }
        holder.setContainerObject(container, this, true);
        if (this.accumulatedEvents != null) {
            // This object has accumulated events, which it did not fire
			// because it was in an event block. If the container
			// is in an event block, make this object register as a
			// child accumulator
            if (container != null && container.isInEventBlock()) {
                registerAsChildAccumulator();
            } else if (!isInEventBlock()) {
				// If this object is no longer in an event block, then its
				// accumulated events should fire right now
                fireAccumulated();
            }
        }
        for (int i = 0; i < parentUndo; i++) {
            startUndoBlock("");
        }
		//Change permission controllers
		if (container!=null && container instanceof PermissionController){
			this.addPermissionController((PermissionController)container);
		}
		if (container == null) {
            setDirty(true);
        }
    }

	/**
	 * Passes false where setContainerObject passes true. Permission controllers, event
	 * accumulation, undo depth and dirty state are not touched.
	 */
	@Override
    public final void reestablishContainerObject(ClcObject container) {
		getObjectHolder().setContainerObject(container, this, false);
	}

	/**
	 * Delegates to the container, so the counter that counts is the root's.
	 */
	@Override
    public void startNoUndoBlock(){
		if (getObjectHolder().getContainerObject()!=null){
			getObjectHolder().getContainerObject().startNoUndoBlock();
		} else {
			noUndoCounter.incrementAndGet();
		}
	}
	
	@Override
    public void endNoUndoBlock(){
		if (getObjectHolder().getContainerObject()!=null){
			getObjectHolder().getContainerObject().endNoUndoBlock();
		} else {
			// Throws when there are more ends than starts.
			if (noUndoCounter.decrementAndGet() < 0){
				throw new IllegalStateException("endNoUndoBlock called when not in a no undo block.");
			}
		}
	}

    /**
     * Undo is enabled when the root has no open no-undo block.
     */
    @Override
    public boolean shouldUndo(){
		if (getObjectHolder().getContainerObject()!=null){
			return getObjectHolder().getContainerObject().shouldUndo();
		} else {
			return noUndoCounter.get() == 0;
		}
	}
	
	/**
	 * A root that has never created an undo manager reports false.
	 */
	protected boolean isUnOrRedoing() {
		ClcObject container = getContainerObject();
		if (container == null) {
			return undoManager != null && undoManager.isUnOrReDoing();
		}
		return ((AbstractClcObject)container).isUnOrRedoing();
	}

	/**
	 * Only the outermost start on the root creates the compound edit; nested starts only deepen
	 * the count.
	 */
	@Override
    public void startUndoBlock(String name){
		if (getObjectHolder().getContainerObject()!=null){
			getObjectHolder().getContainerObject().startUndoBlock(name);
			return;
		}
    	if (undoBlockCounter == 0) {
			compoundEdit = new ClcCompoundEdit(this, name);
    	} 
    	undoBlockCounter++;
    }
	
	/**
	 * At the outermost end the compound is closed and posted, but only if it collected edits. The
	 * depth is already zero then, so postEdit sends it to the undo support. In debug mode, each
	 * object that posted undos but no history is then reported, and the bookkeeping of this object
	 * and its direct children is cleared.
	 */
	@Override
    public void endUndoBlock(){
		if (getObjectHolder().getContainerObject()!=null){
			getObjectHolder().getContainerObject().endUndoBlock();
			return;
		}
    	undoBlockCounter--;
    	if (undoBlockCounter<0){
    		throw new IllegalStateException("endUndoBlock called when not in an undo block.");
    	}
    	if (undoBlockCounter == 0) {
			compoundEdit.end();
			if (compoundEdit.getEdits().size()>0){
				postEdit(compoundEdit);
			}
			compoundEdit = null;
		}
    	if (debug){
    		if (historySet==null) {
    			historySet = new HashMap<>();
    		}
    		if (undoSet==null) {
    			undoSet = new HashMap<>();
    		}
    		if (undoBlockCounter==0){
    			if (!historySet.keySet().containsAll(undoSet.keySet())){
    				StringBuffer sb = new StringBuffer();
    				for (Map.Entry<ClcObject, UndoableEdit> entry : undoSet.entrySet()) {
    					ClcObject object = entry.getKey();
    					if (!historySet.containsKey(object)) {
    						sb.append(" "+object.getName()+" [" + entry.getValue() + "] ");
    					}
    				}
    				makeError("Posted undos, but no histories for the following objects:"+sb, this.errorLevel);
    			}
    			historySet.clear();
    			undoSet.clear();
    			for (ClcObject child : this.getContainedObjects()) {
					if (child instanceof AbstractClcObject){
						if (((AbstractClcObject)child).historySet!=null){
							((AbstractClcObject)child).historySet.clear();
						}
						if (((AbstractClcObject)child).undoSet!=null){
							((AbstractClcObject)child).undoSet.clear();
						}
					}
    			}
    		}
    	}
    }

    /**
     * The undo block opens first and, in the end call, closes first. The compound edit is
     * therefore posted before accumulated events fire.
     */
    @Override
    public final void startUndoAndEventBlock(String name) {
    	startUndoBlock(name);
    	startEventBlock();
    }

    @Override
    public final void endUndoAndEventBlock() {
    	endUndoBlock();
    	endEventBlock();
    }
	
	/**
	 * Counted on this object only, not delegated to the container. addHistory checks it on the
	 * container to decide whether child entries are copied up.
	 */
	int acceptChildHistoriesCounter = 0;
	
    @Override
    public void startNoChildHistoriesBlock(){
		acceptChildHistoriesCounter++;
	}
	
    @Override
    public void endNoChildHistoriesBlock(){
		acceptChildHistoriesCounter--;
		if (acceptChildHistoriesCounter<0){
			throw new IllegalStateException("endNoChildHistoriesBlock called when not in an accept no child histories block.");
		}
	}
	
	@Override
    public boolean acceptsChildHistories(){
		return acceptChildHistoriesCounter == 0;
	}

	/**
	 * List of {@link PermissionController}s used for this ClcObject
	 */
	private transient List<PermissionController> permissionControllers = null;
	
    /**
     * @return A list of all the permission controllers that are valid for this object. These are the container object permission controllers followed by the permission controllers set for this.
     */
    @Override
    public synchronized List<PermissionController> getPermissionControllers() {
        List<PermissionController> pcs = new ArrayList<>();
        ClcObject containerObject = getContainerObject();
        if (containerObject != null) {
            pcs.addAll(containerObject.getPermissionControllers());
        }
    		if (this.permissionControllers == null){
    			return pcs;
    		} else {
    			pcs.addAll(this.permissionControllers);
    			return pcs;
    		}
	}
	
    @Override
    public synchronized void addPermissionController( PermissionController controller ) {
		if (this.permissionControllers == null){
			this.permissionControllers = new ArrayList<>(1);
		}
		this.permissionControllers.add(controller);
	}

    @Override
    public synchronized boolean removePermissionController( PermissionController controller ) {
		if (this.permissionControllers == null){
			return false; 
		} else {
			return this.permissionControllers.remove(controller);
		}
	}
	
	
	/**
	 * The array caches a snapshot of the list. It is rebuilt after any change, so callers can
	 * iterate it while listeners are added or removed.
	 */
	private transient List<ObjectListener> objectListeners = null;
	private transient ObjectListener[] cachedObjectListenerArray = null;

    @Override
    public final synchronized void addListener(ObjectListener objectListener) {
		if (objectListeners == null) {
			objectListeners = new ArrayList<>(1);
		} else if (objectListeners.contains(objectListener)) {
			// We have to prevent adding the same listener twice, as we have no
			// guarantee that they will not add themselves twice, and then
			// remove themselves once, only to discover that they still receive
			// events
			return;
		}
		objectListeners.add(objectListener);
		cachedObjectListenerArray = null; //reset cached array
	}

    @Override
    public final synchronized void removeListener(ObjectListener objectListener) {
		if (objectListeners == null) {
			return;
		}
		if (objectListeners.remove(objectListener)) {
			cachedObjectListenerArray = null; //reset cached array
		}
	}

	@Override
    public final synchronized void removeAllListeners() {
		if (objectListeners == null) {
			return;
		}
		objectListeners = null;
		cachedObjectListenerArray = null; //reset cached array
	}
	
	/**
	 * The same cached array is returned to every caller until the listener list changes.
	 */
	@Override
    public final synchronized ObjectListener[] getListeners() {
		if (cachedObjectListenerArray == null) {
			if (objectListeners == null) {
				cachedObjectListenerArray = new ObjectListener[0];
			} else {
				cachedObjectListenerArray = objectListeners.toArray(new ObjectListener[objectListeners.size()]);
			}
		}
		return cachedObjectListenerArray;
	}
	

	private transient List<ClcObjectListener> clcObjectListeners = null;
	private transient ClcObjectListener[] cachedClcObjectListenerArray = null;
	
    @Override
    public final synchronized void addClcObjectListener(ClcObjectListener clcObjectListener) {
		if (clcObjectListeners == null) {
			clcObjectListeners = new ArrayList<>(1);
		} else if (clcObjectListeners.contains(clcObjectListener)) {
			// We have to prevent adding the same listener twice, as we have no
			// guarantee that they will not add themselves twice, and then
			// remove themselves once, only to discover that they still receive
			// events
			return;
		}
		clcObjectListeners.add(clcObjectListener);
		cachedClcObjectListenerArray = null; //reset cached array
	}

    @Override
    public final synchronized void removeClcObjectListener(ClcObjectListener clcObjectListener) {
		if (clcObjectListeners == null) {
			return;
		}
		if (clcObjectListeners.remove(clcObjectListener)) {
			cachedClcObjectListenerArray = null; //reset cached array
		}
	}

	@Override
    public final synchronized void removeAllClcObjectListeners() {
		if (clcObjectListeners == null) {
			return;
		}
		clcObjectListeners = null;
		cachedClcObjectListenerArray = null; //reset cached array
	}
	
	@Override
    public final synchronized ClcObjectListener[] getClcObjectListeners() {
		if (cachedClcObjectListenerArray == null) {
			if (clcObjectListeners == null) {
				cachedClcObjectListenerArray = new ClcObjectListener[0];
			} else {
				cachedClcObjectListenerArray = clcObjectListeners.toArray(new ClcObjectListener[clcObjectListeners.size()]);
			}
		}
		return cachedClcObjectListenerArray;
	}
	
    /**
     * Inside an event block the event is held only when this object or an ancestor has listeners;
     * with nobody listening it is dropped. Outside any block it goes to this object's listeners
     * and then bubbles to the container.
     */
    @Override
    public void fireEvent( ObjectEvent event ) {
    	ObjectListener[] listeners = getListeners();
		boolean isInEventBlock = isInEventBlock();
		ClcObject container = this.getObjectHolder().getContainerObject();
		if (isInEventBlock() && anyoneListening()) {
			accumulateEvent(event);
		} else {
			if (!isInEventBlock) {
				// Make sure to only fire events if not in event block, even
				// if there are no listeners right now
				for (ObjectListener listener : listeners) {
					listener.eventOccurred(event);
				}
				if (container != null) {
					container.fireEvent(event);
				}
			}
		}
	}
	
	/**
	 * True when this object or any ancestor that is an AbstractClcObject has object listeners.
	 */
	private boolean anyoneListening() {
		if (getListeners().length > 0) {
			return true;
		}
		ClcObject container = this.getObjectHolder().getContainerObject();
		if (container instanceof AbstractClcObject) {
			return ((AbstractClcObject)container).anyoneListening();
		}
		return false;
	}
	
	private transient List<ObjectEvent> accumulatedEvents = null;
	private transient List<AbstractClcObject> childAccumulators = null;
	/**
	 * The first held event registers this object with its container as a child accumulator. A
	 * later event that an already held event joins is not stored again.
	 */
	private void accumulateEvent(ObjectEvent event) {
		if (accumulatedEvents == null) {
			accumulatedEvents = new ArrayList<>();
			registerAsChildAccumulator();
		} else {
	        for (ObjectEvent e : accumulatedEvents) {
	            if (e.join(event)) {
	                return;
	            }
	        }	
		}
		accumulatedEvents.add(event);
	}
	
	/**
	 * Registers this object with its container and then the container with its own, up the chain
	 * while each container is in an event block. The outermost block then reaches every
	 * accumulator.
	 */
	private void registerAsChildAccumulator() {
		ClcObject container = this.getObjectHolder().getContainerObject();
		if (container != null && container.isInEventBlock() && container instanceof AbstractClcObject) {
			AbstractClcObject ct = (AbstractClcObject)container;
			if (ct.childAccumulators == null) {
				ct.childAccumulators = new ArrayList<>();
			}
			ct.childAccumulators.add(this);
			((AbstractClcObject)container).registerAsChildAccumulator();
		}
	}
	
	private void deregisterAsChildAccumulator() {
		ClcObject container = this.getObjectHolder().getContainerObject();
		if (container != null && container.isInEventBlock() && container instanceof AbstractClcObject) {
			if (((AbstractClcObject)container).childAccumulators != null) {
				((AbstractClcObject)container).childAccumulators.remove(this);
			}
		}
	}

	/**
	 * Counts only this object's own blocks; isInEventBlock also asks the ancestors.
	 */
	private int eventBlockCounter = 0;
	@Override
    public final void startEventBlock() {
		eventBlockCounter++;
	}
	
    @Override
    public final boolean isInEventBlock() {
		ClcObject container = this.getObjectHolder().getContainerObject();
		if (container != null && container.isInEventBlock()) {
			return true;
		}
		return eventBlockCounter > 0;
	}
	
	/**
	 * Held events fire only when neither this object nor any ancestor is still in a block.
	 */
	@Override
    public final void endEventBlock() {
		if (eventBlockCounter == 0) {
			throw new IllegalStateException("endEventBlock called when not in an event block.");
		}
		eventBlockCounter--;
		if (!isInEventBlock()) {
			fireAccumulated();
		}
	}
	
	/**
	 * fireEvent runs after all blocks have ended here, so each held event goes to listeners and
	 * bubbles up. Both lists are cleared after firing.
	 */
	private void fireAccumulated() {
		// Child accumulators fire before this object's own events
		if (childAccumulators != null) {
			for (AbstractClcObject childAcc : childAccumulators) {
				childAcc.fireAccumulated();
			}
			childAccumulators = null;
		}
		if (accumulatedEvents != null) {
			for (ObjectEvent event : accumulatedEvents) {
				fireEvent(event);
			}
			accumulatedEvents = null;
		}
	}

    /**
     * Default for objects that contain nothing; containers override it.
     */
    @Override
    public List<ClcObject> getContainedObjects() {
        return Collections.emptyList();
    }

    private List<ClcObject> getContainedObjectsInUse() {
        return UsageCache.getInstance().getContainedObjectsInUse(this);
    }

    /**
     * Tries the UsageCache first and accepts a hit only when its container is this object.
     * Otherwise it scans the contained objects by id and returns null when none matches.
     */
    @Override
    public ClcObject getContainedObjectById(String id) {
    	ClcObject result = UsageCache.getInstance().getCached(id);
    	if (result != null && result.getContainerObject() == this) {
    		return result;
    	}
        for (ClcObject c : getContainedObjects()) {
            if (c.getId().equals(id))
                return c;
        }
        return null;
    }

    /**
     * Looks up by holder type string and subtype first, and falls back to the class key when that
     * gives no icon.
     */
    @Override
    public Icon getIcon() {
        ClcObjectHolder holder = getObjectHolder();
        Icon res = IconFetcher.fetchIcon(holder.getTypeString(), holder.getSubType());
        if (res == null) {
            res = IconFetcher.fetchIcon(getClassKey());
        }
        return res;
    }

    @Override
    public ClcObject getObject() {
        return this;
    }

    /**
     * A contained object uses the root's persistence parent.
     */
    @Override
    public PersistenceContainer getParent() {
    	if (getContainerObject() != null) {
    		return getContainerObject().getParent();
    	}
        return getObjectHolder().getParent();
    }

    @Override
    public void setParent(PersistenceContainer parent) {
        getObjectHolder().setParent(parent);
    }

    @Override
    public PersistenceModel getPersistenceModel() {
        return getObjectHolder().getPersistenceModel();
    }

    @Override
    public final Class<?> getType() {
    	 return getClass();
    }

    /**
     * Before a holder exists, a local id is generated on first call and kept. Once a holder
     * exists, its id is used; getObjectHolder hands the local id to the new holder.
     */
    @Override
    public String getId() {
        if (objectHolder == null) {
            if (id == null) {
                id = PersistenceUtil.getNextId();
            }
            return id;
        }
        return getObjectHolder().getId();
    }

    @Override
    public final String getLocalId() {
        if (objectHolder == null) {
            return IdStrategy.getLocalId(getId());
        }
        return getObjectHolder().getLocalId();
    }

    @Override
    public void setId(String id) {
        getObjectHolder().setId(id);
    }

   /**
    * Transient local id, used only while no holder exists.
    */
   private transient String id;

    @Override
    public String getName() {
    	if (objectHolder == null) {
    		return "No name";
    	}
    	return getObjectHolder().getName();
    }

    /**
     * A rename is internal when there is no persistence parent or the object is contained. Its
     * undo and redo call setName again and it marks the object dirty. Otherwise undo and redo
     * rename through the parent inside a no-undo block and fire events themselves. The holder is
     * updated and events fired in both cases.
     */
    @Override
    public void setName(final String name){
	    final String oldName = getName();
	    boolean isInternalRename = getParent() == null || getObjectHolder().getContainerObject() != null;
	    if (isInternalRename) {
		    postEdit(new ClcUndoableEdit(this) {
			    private static final long serialVersionUID = -3393310767687297194L;
	
			    @Override
			    protected void performUndo() throws CannotRedoException {
				    LOGGER.info("undoing rename: back to " + oldName);
				    setName(oldName);
			    }
	
			    @Override
			    protected void performRedo() throws CannotRedoException {
				    LOGGER.info("redoing rename: forward to " + name);
				    setName(name);
			    }
		    });
	    } else {
		    postEdit(new AbstractUndoableEdit() {
			    private static final long serialVersionUID = 4294771829375610845L;
	
			    @Override
			    public void undo() throws CannotUndoException {
				    super.undo();
				    startNoUndoBlock();
				    getParent().renameChild(AbstractClcObject.this, oldName);
				    endNoUndoBlock();
				    fireFieldsChanged();
				    fireEvent(new NameChangedEvent(AbstractClcObject.this));
			    }
	
			    @Override
			    public void redo() throws CannotRedoException {
				    super.redo();
				    startNoUndoBlock();
				    getParent().renameChild(AbstractClcObject.this, name);
				    endNoUndoBlock();
				    fireFieldsChanged();
				    fireEvent(new NameChangedEvent(AbstractClcObject.this));
			    }
		    });
	    }
	    getObjectHolder().setName(name);
	    if (isInternalRename) {
		    // Do not set dirty when name change was initiated by parent.
		    // Although name change is recorded on the child, it is not stored, so this is the same as changing a setting of a persistence container and not the name of a child
		    setDirty(true);
	    }
	    fireFieldsChanged();
	    fireEvent(new NameChangedEvent(this));
    }

    @Override
    public String getTypeName() {
        return "CLC Object";
    }

    @Override
    public String getDescription() {
        // The object holder is null for detached objects
        return objectHolder == null ? null : getObjectHolder().getDescription();
    }

    @Override
    public String getSizeDescription() {
        return null;
    }

    /**
     * The edit is posted before the holder changes; undo and redo call setDescription again with
     * the captured values.
     */
    @Override
    public void setDescription(String description) {
        final String oldDesc = getDescription();
        postEdit(new ClcUndoableEdit(this){
			private static final long serialVersionUID = -7979912298044343541L;
			@Override
			protected void performUndo() throws CannotRedoException {
				setDescription(oldDesc);
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				setDescription(description);
			}
        });
		getObjectHolder().setDescription(description);
		setDirty(true);
		fireFieldsChanged();
		fireEvent(new DescriptionChangedEvent(this));
	}
	
    @Override
    public void addListener(PersistenceListener listener) {
		getObjectHolder().addListener(listener);
	}

    @Override
    public void removeListener(PersistenceListener listener) {
		getObjectHolder().removeListener(listener);
	}

    /**
     * Each child must already carry its holder. It is attached with
     * setContainerObjectWhileDeserializing, which skips the bookkeeping of setContainerObject, so
     * this object is added as a permission controller by hand when it is one.
     */
    protected final void initializeContainedObjects() {
        for (ClcObject child : getContainedObjects()) {
			// This occurs during deserialization. The child's object holder
			// must have been deserialized along with the child.
            if (((AbstractClcObject) child).objectHolder == null) {
                throw new PersistenceExceptionUnchecked("Child has been persisted with no container reference and therefore without object holder (metadata); saved data is corrupt");
            }
            child.getObjectHolder().setContainerObjectWhileDeserializing(this);
            // Since this will not trigger setContainerObject, we have to add
			// the permission controller explicitly
			if (this instanceof PermissionController){
				child.addPermissionController((PermissionController) this);			
			}
        }
	}

	
	/**
	 * Copies the holder's count unconditionally, so it can also lower this object's count; a null
	 * holder is ignored.
	 */
	@Override
    public final void synchronizeSaveCount(ClcObjectHolder holder){
		if (holder != null){
			int holderSaveCount = holder.getSaveCount();
			synchronized(this){
				saveCount = holderSaveCount;
			}
		}
	}

}
