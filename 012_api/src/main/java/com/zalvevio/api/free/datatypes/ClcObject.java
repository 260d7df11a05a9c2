package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IdentifiedData;
import com.zalvevio.api.base.persistence.model.LocallyIdentified;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.Holdable;

import java.util.List;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Super-interface for all ClcObjects. An object of a class that really appears in the gui should implement the
 * appropriate leaf interface for its use.
 */
public interface ClcObject extends Identifiable, IdentifiedData, LocallyIdentified,
        PersistenceElement, Holdable, ClcObjectContainer {

    //
    // CONSTANTS
    //

    /**
     * Constant default name if there is no name defined.
     */
    String NO_NAME = "No name";

    //
    // ID
    //

    /**
     * Sets the Id of the object. Note that any object can set any Id.
     */
    void setId(String id);

    //
    // SAVE COUNT
    //

    /**
     * Returns the current count of the number of times the object has been saved.
     */
    int getSaveCount();

    /**
     * Increments the save count of the object.
     */
    void incrementSaveCount();

    //
    // CREATION VERSION METHODS
    //

    /**
     * Sets the version in which the object was created. See {@link #getCreationVersion()}.
     */
    void setCreationVersion(long creationVersion);

    //
    // HEADER METHODS
    //

    /**
     * Returns the name of the clc object.
     */
    @Override
    String getName();

    /**
     * Returns the type name of the clc object.
     */
    String getTypeName();

    /**
     * Returns a description of the size of the object.
     */
    String getSizeDescription();

    /**
     * Returns the description of the clc object.
     */
    @Override
    String getDescription();

    /**
     * Sets the description of the clc object.
     */
    void setDescription(String description);

    /**
     * Sets the name of the object.
     */
    void setName(String name);

    //
    // HISTORY
    //

    /**
     * Adds an entry to the history of the ClcObject.
     */
    void addHistory(HistoryEntry entry);

    /**
     * Returns the history for an object.
     */
    History getHistory();

    /**
     * Resets the history of the object, so that only the initial state is contained.
     */
    void clearHistory();

    //
    // Modification
    //

    /**
     * Set that the clcObject does or does not contain unsaved changes. If a clcObject does not contain any changes, the
     * clcObject will not ask if it should be saved when closing documents.
     */
    void setDirty(boolean isDirty);

    /**
     * Checks if the clcObject is considered having unsaved changes.
     */
    @Override
    boolean isDirty();

    /**
     * Saves the contents of the object to where it is registered to be saved.
     */
    boolean save() throws PersistenceException;

    /**
     * Variant of the method {@link #save()}, which allows a save function to be supplied with an
     * activity that is used during the save. The activity can be used for displaying progress or as a means of
     * cancelling the operation.
     */
    boolean save(Activity activity) throws PersistenceException, InterruptedException;

    //
    // Count and remove
    //

    /**
     * Increases the usage count of an object by 1.
     */
    void increaseUsage();

    /**
     * Decreases the usage count of an object by 1.
     */
    void decreaseUsage();

    /**
     * Returns the current usage of the object.
     */
    @Override
    int getUsage();

    /**
     * Returns the current root usage. This is the usage number of the object reached recursively upwards to the top
     * elements in the container trees.
     */
    int getRootUsage();

    //
    // CREATE NEW OBJECT
    //

    /**
     * Creates a new object from this one.
     */
    ClcObject createObject();

    //
    // UNDO AND REDO SUPPORT
    //

    /**
     * Returns the undo-manager associated with this object.
     */
    UndoManager getUndoManager();

    /**
     * Returns the undo support object associated with this object.
     */
    UndoableEditSupport getUndoSupport();

    //
    // ATTRIBUTES - ANNOTATION OBJECTS
    //

    /**
     * Adds an annotation. The annotation will be entered together with a key for indexing it again.
     */
    void addAnnotation(Object key, Object annotation);

    /**
     * Checks if there is an annotation with the given key.
     */
    boolean hasAnnotation(Object key);

    /**
     * Returns an annotation object added with the given key.
     */
    Object getAnnotation(Object key);

    //
    // TRANSIENT ATTRIBUTES
    //

    /**
     * Adds a transient annotation referred to by a specific key.
     */
    void addTransientAnnotation(Object key, Object annotation);

    /**
     * Checks if there is a transient annotation referred to by a specific key.
     */
    boolean hasTransientAnnotation(Object key);

    /**
     * Gets a transient annotation referred to by a specific key. It the key does not refer to an object, then the
     * return value will be null.
     */
    Object getTransientAnnotation(Object key);

    /**
     * Removes a transient annotation.
     */
    void removeTransientAnnotation(Object key);

    /**
     * Explicitly removes an annotation.
     */
    void removeAnnotation(Object key);

    //
    // CREATION VERSION
    //

    /**
     * Returns the version in which the object was created.
     */
    long getCreationVersion();

    //
    // ATTRIBUTES - ANNOTATION OBJECTS ITERATORS
    //

    /**
     * Returns an iterator over the keys of the annotations.
     */
    NoRemovalIterator<Object> getAnnotationKeyIterator();

    /**
     * Returns an iterator over the values of the annotations.
     */
    NoRemovalIterator<Object> getAnnotationValueIterator();

    //
    // ACCESS TO ENTERING UNDOABLE EDITS
    //

    /**
     * Posts an undoable edit to the ClcObject by entering it in the ClcObjects undo manager.
     */
    void postEdit(UndoableEdit edit);

    //
    // SET THE POSSIBLE UNDO LIMIT
    //

    /**
     * Sets the undo limit, which is the number of undo-blocks that is possible to undo in the object.
     */
    void setUndoLimit(int undoLimit);

    /**
     * Opens a block in which posted edits are not recorded in the undo buffer. Blocks may be nested.
     */
    void startNoUndoBlock();

    /**
     * Closes a block opened with {@link #startNoUndoBlock()}.
     */
    void endNoUndoBlock();

    //
    // SET A BLOCK OF UNDOABLE OPERATIONS
    //

    /**
     * Starts a block of operations that is undone and redone as one edit of the given type.
     */
    void startUndoBlock(String type);

    /**
     * Closes an undo block started with {@link #startUndoBlock(String)}.
     */
    void endUndoBlock();

    //
    // INITIATE AN UNDO AND EVENT BLOCK
    //

    /**
     * Starts an undo block and an event block at the same time.
     */
    void startUndoAndEventBlock(String type);

    /**
     * Ends a block started with {@link #startUndoAndEventBlock(String)}.
     */
    void endUndoAndEventBlock();

    //
    // UNDO AND EVENT BLOCK WITH SUB-CHILDREN HISTORIES
    //

    /**
     * Blocks the recording of any sub-children history. The level of child history block recording should be increased
     * by one. When this level is changed to zero, the child histories should be recorded once more.
     */
    void startNoChildHistoriesBlock();

    /**
     * Unblocks the recording of any sub-children history. The level of child history block recording should be
     * decreased by one.
     */
    void endNoChildHistoriesBlock();

    //
    // SUB-CHILDREN HISTORIES BLOCK QUERY
    //

    /**
     * Returns true if and only if the object accepts child histories.
     */
    boolean acceptsChildHistories();

    //
    // EVENT BLOCK
    //

    /**
     * Starts an event block, in which events are not sent instantly but collected until the block ends.
     */
    void startEventBlock();

    /**
     * Returns whether the object is in an event block.
     */
    boolean isInEventBlock();

    /**
     * Ends an event block started with {@link #startEventBlock()}.
     */
    void endEventBlock();

    //
    // DATA ACCESS METHODS FOR SUPPORT OF PERMISSION SUPPORT
    //

    /**
     * Return the permission controllers connected to the clcObject.
     */
    List<PermissionController> getPermissionControllers();

    /**
     * Adds a permission controller to the object.
     */
    void addPermissionController(PermissionController permissionController);

    /**
     * Remove a permission controller and returns true if anything was removed. If no permission controller was removed,
     * false is returned.
     */
    boolean removePermissionController(PermissionController permissionController);

    //
    // LISTENERS
    //

    /**
     * Adds a listener to the object.
     */
    void addListener(ObjectListener listener);

    /**
     * Removes a listener from the object.
     */
    void removeListener(ObjectListener listener);

    /**
     * Removes all listeners.
     */
    void removeAllListeners();

    /**
     * Return the Object wide listeners of the object.
     */
    ObjectListener[] getListeners();

    /**
     * Fires an object event in the listeners.
     */
    void fireEvent(ObjectEvent event);

    //
    // LOCKABLE IMPLEMENTATION
    //

    /**
     * Returns the {@link ClcObjectLockOwner} of this object.
     */
    ClcObjectLockOwner getOwner();

    /**
     * Requests a lock for a lock owner. This will return true if the lock has been granted.
     */
    boolean requestLock(ClcObjectLockOwner user);

    /**
     * Unlocks the object. Returns true if the object has been unlocked.
     */
    boolean unlock();

    //
    // UNDO
    //

    /**
     * Returns whether edits on the object should be recorded for undo.
     */
    boolean shouldUndo();

    //
    // CLCOBJECT SPECIAL LISTENERS
    //

    /**
     * Add a clc object listener.
     */
    void addClcObjectListener(ClcObjectListener cl);

    /**
     * Removes a clc object listener.
     */
    void removeClcObjectListener(ClcObjectListener cl);

    /**
     * Removes all clc object listeners.
     */
    void removeAllClcObjectListeners();

    /**
     * Returns the clc object listeners of the object.
     */
    ClcObjectListener[] getClcObjectListeners();

    //
    // SYNCHRONIZATION OF A SAVE COUNT
    //

    /**
     * Synchronizes the save count of the object with the save count of the given ClcObjectHolder.
     */
    void synchronizeSaveCount(ClcObjectHolder cloHolder);

    /**
     * Returns true if the given object is of the same class and has the same contents, whatever
     * its id.
     */
    boolean sameContentsAs(Object o);

    //
    // ATTRIBUTES - ANNOTATION SUPPORT
    //

    /**
     * Inserts a given attribute info into the clc object. If an attribute info
     * with the same key is already present, then the new one will replace it.
     */
    void insertAttributeInfo(AttributeInfo info);

    /**
     * Returns the attribute info that matches the given key. Or null if none is present.
     */
    AttributeInfo getAttributeInfo(String key);

    /**
     * Removes a attribute with the given key from the object. If it is not present, nothing will happen.
     *
     * @param clearReferents if true the operation is supposed to handle the referents of the object being replaced.
     * Otherwise these things will be handled by by the model.
     */
    void removeAttributeInfo(String key, boolean clearReferents);

    /**
     * Returns all attribute information present on the object.
     */
    AttributeInfo[] getAttributeInfo();

    /**
     * Returns true if and only if the clc object holds at least one custom attribute.
     */
    boolean hasCustomAttributes();
}
