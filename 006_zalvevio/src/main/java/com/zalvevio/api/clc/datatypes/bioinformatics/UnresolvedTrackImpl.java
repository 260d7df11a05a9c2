/*
 * Models a genome track whose data has not been resolved, built from a genome and an id, with one
 * tracklet per chromosome created up front by the tracklet factory. Identity rests only on the
 * exact runtime class and the id, so equality and hashing stay stable because the id is assigned
 * once in the constructor. The selection and the classification map are created lazily on first
 * access and then reused. Naming, genome, tracklet lookup, icon and selection work. Listener,
 * usage and track-property calls return without effect, and most history, undo, annotation, lock,
 * save and container operations throw UnsupportedOperationException, so callers must not route
 * such an object through those code paths.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.SingleTrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTracklet;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class UnresolvedTrackImpl implements UnresolvedTrack {

  /**
   * Default display name given to every new instance. getDescription returns the same text as a
   * separate literal, so changing one does not change the other.
   */
  private static final String NAME = "Unresolved track";

  private String name;
  /**
   * Set only in the constructor and read by getId, getLocalId, equals and hashCode. A null id
   * makes equals and hashCode throw NullPointerException.
   */
  private String id;
  private Genome genome;
  /**
   * Filled once at construction from the genome's chromosomes. getTracklet passes the key straight
   * to this map, so a chromosome without an entry yields null under the usual Map contract.
   */
  private Map<Chromosome, UnresolvedTracklet> tracklets;
  private HashMap<String, String> classifications;
  /**
   * Stays null until getSelection first runs.
   */
  private SingleTrackSelection selection;


  /**
   * The id, genome and name are assigned before the tracklet factory is called with this. A
   * tracklet that reads the track during creation therefore sees those values rather than nulls.
   */
  public UnresolvedTrackImpl(Genome genome, String id) {
    this.id = id;
    this.genome = genome;
    this.name = NAME;
    // The tracklet map depends on the genome as it is at this moment. Chromosomes added to the
    // genome later get no tracklet here.
    tracklets = UnresolvedTrackletImpl.createTrackletsForGenome(this, genome);
  }



  @Override
  public String getId() {
    return id;
  }

  /**
   * Returns the same value as getId, so local and global identity coincide for this type.
   */
  @Override
  public String getLocalId() {
    return id;
  }

  @Override
  public void setId(String id) {

  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public UnresolvedTracklet getTracklet(Chromosome chromosome) {
    return tracklets.get(chromosome);
  }

  /**
   * Fixed key that getIcon passes to IconFetcher. A subclass inherits it unless overridden, so it
   * would share this icon.
   */
  @Override
  public String getClassKey() {
    return "com.zalvevio.datatypes.bioinformatics.gis.track.UnresolvedTrackImpl";
  }

  @Override
  public Genome getGenome() {
    return genome;
  }

  /**
   * UnresolvedTrackType.INSTANCE is cast through the raw TrackType type to fit the
   * TrackType<Object> return. The compiler cannot check that generic argument, so callers get no
   * type safety on the Object parameter.
   */
  @Override
  public TrackType<Object> getTrackType() {
    return (TrackType) UnresolvedTrackType.INSTANCE;
  }

  /**
   * Creates an empty HashMap on first call and returns that same live instance afterwards. Edits
   * made by callers are kept. putClassification returns null without touching it.
   */
  public Map<String, String> getClassifications() {
    if(this.classifications == null){
      this.classifications = new HashMap<>();
    }
    return this.classifications;
  }

  @Override
  public String putClassification(String classificationName, String classificationValue) {
    return null;
  }

  public void setTrackProperty(String key, Object value) {

  }

  /**
   * Returns defaultValue for any key and type. For example, asking for a Boolean with default
   * false yields false whatever key is passed.
   */
  @Override
  public <T> T getTrackProperty(String key, Class<T> type, T defaultValue) {
    return defaultValue;
  }

  /**
   * On the first call the selection is built on chromosome index 0, so the genome must hold at
   * least one chromosome by then. Later calls return the same object even if the genome changes.
   */
  @Override
  public TrackSelection<?> getSelection() {
    if (selection == null) {
      selection = new SingleTrackSelection(this, genome.chromosome(0));
    }
    return selection;
  }

  public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> trackListSelectionEventConsumer) {

  }

  public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> trackListSelectionEventConsumer) {

  }

  @Override
  public void trackListSelectionChanged(TrackListSelectionEvent e) {

  }

  @Override
  public String getSizeDescription() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Unresolved track";
  }

  /**
   * Looks up the icon on every call rather than caching it.
   */
  @Override
  public Icon getIcon() {
    return IconFetcher.fetchIcon(getClassKey());
  }

  @Override
  public PersistenceModel getPersistenceModel() {
    return null;
  }

  /**
   * Save counting is not available here. This method and incrementSaveCount throw, so code that
   * tracks saves must check the type first.
   */
  @Override
  public int getSaveCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addListener(ObjectListener objectListener) {

  }

  @Override
  public void removeListener(ObjectListener objectListener) {

  }

  public void removeAllListeners() {

  }

  @Override
  public void addClcObjectListener(ClcObjectListener clcObjectListener) {

  }

  @Override
  public void removeClcObjectListener(ClcObjectListener clcObjectListener) {

  }

  public void removeAllClcObjectListeners() {

  }

  @Override
  public void increaseUsage() {

  }

  @Override
  public void decreaseUsage() {

  }

  /**
   * Compares exact runtime classes, so a subclass instance never equals an instance of this class
   * even with the same id. The cast to ClcObject is reached only once the classes match. Genome
   * and name are ignored: two tracks built with id "t1" on different genomes are equal and hash
   * alike.
   */
  @SuppressWarnings("all")
  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o == null) {
      return false;
    }

    if (!getClass().equals(o.getClass())) {
      return false;
    }

    return getId().equals(((ClcObject) o).getId());
  }

  /**
   * Derived from the id alone, matching equals. Being final keeps subclasses from breaking that
   * pairing.
   */
  @Override
  public final int hashCode() {
    return getId().hashCode();
  }

  @Override
  public void incrementSaveCount() {
    throw new UnsupportedOperationException();
  }

  /**
   * Creation-version access is unavailable in both directions. This setter and getCreationVersion
   * both throw.
   */
  public void setCreationVersion(long creationVersion) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTypeName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setDescription(String description) {
    throw new UnsupportedOperationException();
  }

  /**
   * History access throws for adding, reading and clearing alike.
   */
  @Override
  public void addHistory(HistoryEntry historyEntry) {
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
   * Declares PersistenceException but throws UnsupportedOperationException instead. Callers that
   * catch only the checked exception will not stop it.
   */
  @Override
  public boolean save() throws PersistenceException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean save(Activity activity) throws PersistenceException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getUsage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getRootUsage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObject createObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * Undo support throws here, including the manager, the edit support, postEdit and every block
   * start and end method below. Paired start and end calls cannot be used to bracket work on this
   * object.
   */
  @Override
  public UndoManager getUndoManager() {
    throw new UnsupportedOperationException();
  }

  @Override
  public UndoableEditSupport getUndoSupport() {
    throw new UnsupportedOperationException();
  }

  /**
   * Both persistent and transient annotations throw on add, query, read and remove, and so do the
   * key and value iterators.
   */
  @Override
  public void addAnnotation(Object key, Object object) {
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
  public void addTransientAnnotation(Object key, Object object) {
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
  public void postEdit(UndoableEdit undoableEdit) {
    throw new UnsupportedOperationException();
  }

  public void setUndoLimit(int undoLimit) {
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
  public void startUndoBlock(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endUndoBlock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startUndoAndEventBlock(String name) {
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

  /**
   * Event blocks throw on start, end and the isInEventBlock query alike. fireEvent also throws,
   * while addListener and removeListener for ObjectListener return quietly.
   */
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
  public void addPermissionController(PermissionController permissionController) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removePermissionController(PermissionController permissionController) {
    throw new UnsupportedOperationException();
  }

  public ObjectListener[] getListeners() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void fireEvent(ObjectEvent objectEvent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObjectLockOwner getOwner() {
    throw new UnsupportedOperationException();
  }

  /**
   * Locking throws, as does getOwner. Lock-based coordination cannot include this object.
   */
  public boolean requestLock(ClcObjectLockOwner clcObjectLockOwner) {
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
  public void synchronizeSaveCount(ClcObjectHolder clcObjectHolder) {
    throw new UnsupportedOperationException();
  }

  /**
   * Attribute info throws for insert, lookup, removal and listing. hasCustomAttributes throws too
   * rather than answering false.
   */
  @Override
  public void insertAttributeInfo(AttributeInfo attributeInfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public AttributeInfo getAttributeInfo(String attributeClassId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeAttributeInfo(String attributeClassId, boolean setDirty) {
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

  /**
   * Content comparison throws. Only equals, which looks at class and id, is available.
   */
  @Override
  public boolean sameContentsAs(Object other) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClcObject getContainerObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * Persistence listeners throw on add and remove, unlike the ObjectListener and ClcObjectListener
   * variants, which return without effect.
   */
  @Override
  public void addListener(PersistenceListener persistenceListener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeListener(PersistenceListener persistenceListener) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns null, reporting no container, where setParent and the other persistence-model
   * accessors throw. getPersistenceModel also returns null.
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
  public void setParent(PersistenceContainer persistenceContainer) {
    throw new UnsupportedOperationException();
  }

  /**
   * The object holder cannot be read or set. Lazy-reference code that needs a holder must not be
   * given this object.
   */
  @Override
  public ClcObjectHolder getObjectHolder() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setObjectHolder(ClcObjectHolder clcObjectHolder) {
    throw new UnsupportedOperationException();
  }

  /**
   * Contained-object lookup throws, whether listing all contained objects or fetching one by id.
   */
  @Override
  public List<ClcObject> getContainedObjects() {
    throw new UnsupportedOperationException();
  }

  public ClcObject getContainedObjectById(String id) {
    throw new UnsupportedOperationException();
  }

  /**
   * Container-object handling throws here. setContainerObject, reestablishContainerObject and
   * getContainerObject all raise UnsupportedOperationException.
   */
  @Override
  public void setContainerObject(ClcObject clcObject) {
    throw new UnsupportedOperationException();
  }

  public void reestablishContainerObject(ClcObject clcObject) {
    throw new UnsupportedOperationException();
  }
}
