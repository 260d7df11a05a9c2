/*
 * Provides a minimal Track whose identity comes entirely from getId: getLocalId, equals and
 * hashCode all derive from it, and setId ignores its argument. Name, type, properties, selection
 * and icon return fixed or derived values, and listener registration and usage counting silently
 * do nothing. Most persistence, history, undo, annotation, locking and attribute operations throw
 * UnsupportedOperationException. The only per-instance state is a selection created on first
 * request, and the class relies on getId, getGenome and getClassKey, which it does not define
 * itself.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.SingleTrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public abstract class AbstractDummyTrack<I> implements Track<I> {

  private static final TrackType<?> DUMMY_TRACK_TYPE = new TrackType<Object>() {
    public Class<? extends Track<Object>> getTrackInterface() {
      // Track.class has the raw type Class<Track>, so a raw cast is needed to return it as Class<?
      // extends Track<Object>>.
      return (Class)Track.class;
    }

    @Override
    public String getName() {
      return "dummy type";
    }

    @Override
    public String getDescription() {
      return "dummy type description";
    }

    @Override
    public boolean typeChecks(Object di) {
      return true;
    }
  };

  /**
   * Null until the first getSelection call, then kept for the life of the track.
   */
  private SingleTrackSelection selection;


  @Override
  public String getLocalId() {
    // Local id and id are the same value for dummy tracks.
    return getId();
  }

  /**
   * Ignores the new id, so getId is never changed through this call; equals and hashCode depend on
   * that value staying stable.
   */
  @Override
  public void setId(String id) {
  }

  @Override
  public String getName() {
    return "dummy";
  }

  @Override
  public void setName(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TrackType<I> getTrackType() {
    return (TrackType<I>)DUMMY_TRACK_TYPE;
  }

  @Override
  public Map<String,String> getClassifications() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String putClassification(String name, String value) {
    throw new UnsupportedOperationException();
  }

  public void setTrackProperty(String key, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <P> P getTrackProperty(String key, Class<P> valueClass, P defaultValue) {
    // Ignores the key and returns defaultValue, so reads succeed even though setTrackProperty
    // throws; for example, getTrackProperty("color", String.class, "red") yields "red".
    return defaultValue;
  }

  @Override
  public TrackSelection<?> getSelection() {
    // Lazily create a dummy selection on the first chromosome.
    if (selection == null)
    {
      // Bound to chromosome 0 of the genome seen on the first call; the selection is not rebuilt
      // if getGenome later returns a different genome.
      selection = new SingleTrackSelection(this, getGenome().chromosome(0));
    }
    return selection;
  }


  @Override
  public String getSizeDescription() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public Icon getIcon() {
    // The icon is looked up by getClassKey, so subclasses with different class keys can show
    // different icons.
    return IconFetcher.fetchIcon(getClassKey());
  }

  @Override
  public PersistenceModel getPersistenceModel() {
    // Callers receive null here rather than an exception, unlike save and most persistence calls
    // below.
    return null;
  }

  @Override
  public int getSaveCount() {
    throw new UnsupportedOperationException();
  }

  /**
   * Registration is accepted and discarded, so listeners are never notified; getListeners and
   * fireEvent, by contrast, throw.
   */
  @Override
  public void addListener(ObjectListener listener) {
  }

  @Override
  public void removeListener(ObjectListener listener) {
  }

  public void removeAllListeners() {
  }

  @Override
  public void addClcObjectListener(ClcObjectListener listener) {
  }

  @Override
  public void removeClcObjectListener(ClcObjectListener listener) {
  }

  public void removeAllClcObjectListeners() {

  }

  /**
   * Usage counting is ignored: increase and decrease do nothing, while getUsage and getRootUsage
   * throw.
   */
  @Override
  public void increaseUsage() {
  }

  @Override
  public void decreaseUsage() {
  }

  /**
   * Final so subclasses keep one contract: two tracks are equal only when their runtime classes
   * match exactly and their ids are equal, so instances of two different subclasses with the same
   * id are unequal.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ClcObject other = (ClcObject)obj;
    // getId must not return null for the receiver; a null id throws NullPointerException here and
    // in hashCode.
    return getId().equals(other.getId());
  }

  @Override
  public final int hashCode() {
    // Consistent with equals: equal tracks share an id and therefore a hash code.
    return getId().hashCode();
  }

  /**
   * Save counting is unsupported; getSaveCount and synchronizeSaveCount throw as well.
   */
  @Override
  public void incrementSaveCount() {
    throw new UnsupportedOperationException();
  }

  public void setCreationVersion(long creationVersion) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTypeName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setDescription(String desc) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addHistory(HistoryEntry entry) {
    throw new UnsupportedOperationException();
  }

  @Override
  public History getHistory() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearHistory() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setDirty(boolean dirty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDirty() {
    throw new UnsupportedOperationException();
  }

  /**
   * Both save overloads throw UnsupportedOperationException rather than PersistenceException, so a
   * catch for PersistenceException does not intercept this failure.
   */
  @Override
  public boolean save() throws PersistenceException {
    throw new UnsupportedOperationException();
  }

  public boolean save(Activity activity) throws PersistenceException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getUsage() {
    throw new UnsupportedOperationException();
  }

  public int getRootUsage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObject createObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * Undo support fails throughout: getUndoManager, getUndoSupport, postEdit, setUndoLimit and
   * every start/end block pair throw, and shouldUndo throws instead of answering false.
   */
  @Override
  public UndoManager getUndoManager() {
    throw new UnsupportedOperationException();
  }

  public UndoableEditSupport getUndoSupport() {
    throw new UnsupportedOperationException();
  }

  /**
   * Annotations, persistent or transient, cannot be stored or queried; even hasAnnotation throws
   * instead of returning false.
   */
  @Override
  public void addAnnotation(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addTransientAnnotation(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public boolean hasTransientAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getTransientAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  public void removeTransientAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  public void removeAnnotation(Object key) {
    throw new UnsupportedOperationException();
  }

  public long getCreationVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public NoRemovalIterator<Object> getAnnotationKeyIterator() {
    throw new UnsupportedOperationException();
  }

  public NoRemovalIterator<Object> getAnnotationValueIterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void postEdit(UndoableEdit edit) {
    throw new UnsupportedOperationException();
  }

  public void setUndoLimit(int limit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startNoUndoBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endNoUndoBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startUndoBlock(String presentationName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endUndoBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startUndoAndEventBlock(String presentationName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endUndoAndEventBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startNoChildHistoriesBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endNoChildHistoriesBlock() {
    throw new UnsupportedOperationException();
  }

  public boolean acceptsChildHistories() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startEventBlock() {
    throw new UnsupportedOperationException();
  }

  public boolean isInEventBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endEventBlock() {
    throw new UnsupportedOperationException();
  }

  public List<PermissionController> getPermissionControllers() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addPermissionController(PermissionController control) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removePermissionController(PermissionController control) {
    throw new UnsupportedOperationException();
  }

  public ObjectListener[] getListeners() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fireEvent(ObjectEvent event) {
    throw new UnsupportedOperationException();
  }

  /**
   * Locking is unsupported: getOwner, requestLock and unlock throw, so any caller that locks a
   * dummy track fails at runtime.
   */
  public ClcObjectLockOwner getOwner() {
    throw new UnsupportedOperationException();
  }

  public boolean requestLock(ClcObjectLockOwner owner) {
    throw new UnsupportedOperationException();
  }

  public boolean unlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean shouldUndo() {
    throw new UnsupportedOperationException();
  }

  public ClcObjectListener[] getClcObjectListeners() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void synchronizeSaveCount(ClcObjectHolder objectHolder) {
    throw new UnsupportedOperationException();
  }

  /**
   * Custom attributes cannot be added, read or removed, and hasCustomAttributes throws rather than
   * answering false.
   */
  @Override
  public void insertAttributeInfo(AttributeInfo info) {
    throw new UnsupportedOperationException();
  }

  public AttributeInfo getAttributeInfo(String key) {
    throw new UnsupportedOperationException();
  }

  public void removeAttributeInfo(String key, boolean undoable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public AttributeInfo[] getAttributeInfo() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasCustomAttributes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean sameContentsAs(Object anObject) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObject getContainerObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * These PersistenceListener overloads throw, unlike the ObjectListener overloads above, which
   * silently do nothing.
   */
  public void addListener(PersistenceListener pl) {
    throw new UnsupportedOperationException();
  }

  public void removeListener(PersistenceListener pl) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reports no parent container; setParent throws, so the parent stays null.
   */
  @Override
  public PersistenceContainer getParent() {
    return null;
  }

  @Override
  public ClcObject getObject() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Class<?> getType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setParent(PersistenceContainer p) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObjectHolder getObjectHolder() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setObjectHolder(ClcObjectHolder objectHolder) {
    throw new UnsupportedOperationException();
  }

  /**
   * Containment in either direction is unsupported: contained-object lookups, getContainerObject
   * and setContainerObject all throw.
   */
  @Override
  public List<ClcObject> getContainedObjects() {
    throw new UnsupportedOperationException();
  }

  public ClcObject getContainedObjectById(String objectId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setContainerObject(ClcObject containerObject) {
    throw new UnsupportedOperationException();
  }

}
