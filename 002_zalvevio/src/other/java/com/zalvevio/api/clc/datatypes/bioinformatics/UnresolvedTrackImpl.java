/*
 * Stands in for a track whose id could not be fetched; TrackResolver builds one when fetching
 * throws a PersistenceException. It answers identity, naming, genome, tracklet, selection and icon
 * queries from the id and genome given at construction. Property, classification and listener
 * writes are accepted and dropped, and usage counting does nothing. Most persistence, history,
 * undo, annotation, locking and attribute operations throw UnsupportedOperationException. Equality
 * rests on the id alone, so placeholders made for the same id in separate calls act as one object
 * in hash-based collections.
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

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * A placeholder track for a track id that could not be fetched.
 * 
 * Tracklets are created for all chromosomes at construction.
 * 
 * @skip
 */
public class UnresolvedTrackImpl implements UnresolvedTrack {

    /**
     * Used both as the starting name and as the fixed description, so renaming changes getName()
     * but never getDescription().
     */
    private static final String NAME = "Unresolved track";
    private String name;
    private String id;
    private Genome genome;
    /**
     * Filled once in the constructor and never changed afterwards, so getTracklet only reads from
     * it.
     */
    private Map<Chromosome, UnresolvedTracklet> tracklets;
    /**
     * Created lazily on the first getClassifications() call; putClassification never writes to it.
     */
    private HashMap<String, String> classifications;
    /**
     * Built on the first getSelection() call and then reused, so every caller shares one selection
     * object.
     */
    private SingleTrackSelection selection;

    public UnresolvedTrackImpl(Genome genome, String id) {
        this.id = id;
        this.genome = genome;
        name = NAME;
        // The tracklet factory receives this object, so it runs while the constructor is still
        // executing; the id and genome fields are assigned before it so that they are already set
        // when it runs.
        tracklets = UnresolvedTrackletImpl.createTrackletsForGenome(this, genome);
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return id;
    }

    /**
     * Ignores its argument, so the id given to the constructor stays fixed; this keeps equals and
     * hashCode stable while the object sits in a hash-based collection.
     */
    public void setId(String id) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Map.get returns null for any chromosome that the factory did not give a tracklet.
     */
    public UnresolvedTracklet getTracklet(Chromosome chromosome) {
        return tracklets.get(chromosome);
    }

    /**
     * A fixed key, whatever the id; getIcon passes it to the icon fetcher, so every placeholder
     * shows the same icon.
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.UnresolvedTrackImpl";
    }

    public Genome getGenome() {
        return genome;
    }

    /**
     * The shared unresolved track type is cast through the raw TrackType type so that it matches
     * the Object-typed signature the interface requires.
     */
    public TrackType<Object> getTrackType() {
        return (TrackType) UnresolvedTrackType.INSTANCE;
    }

    /**
     * Returns the same mutable map on every call, and it starts empty. Entries that callers put
     * straight into it are kept, unlike those passed to putClassification.
     */
    public Map<String, String> getClassifications() {
        if (classifications == null) {
            classifications = new HashMap<String, String>();
        }
        return classifications;
    }

    /**
     * Stores nothing. It returns null, the value a map gives when a key had no previous value.
     */
    public String putClassification(String key, String val) {
        return null;
    }

    /**
     * Discards the value, so a later getTrackProperty call still returns only its default.
     */
    public void setTrackProperty(String property, Object set) {
    }

    @Override
    public <T> T getTrackProperty(String property, Class<T> type, T defaultValue) {
        // No properties are stored, so the caller's default always comes back. For example, asking
        // for a property with default 5 yields 5.
        return defaultValue;
    }

    @Override
    public TrackSelection<?> getSelection() {
        if (selection == null) {
            // Uses the genome's chromosome at index 0, so the genome must have at least one
            // chromosome when the selection is first asked for.
            selection = new SingleTrackSelection(this, genome.chromosome(0));
        }
        return selection;
    }

    /**
     * No data is held, so there is no size to describe.
     */
    public String getSizeDescription() {
        return null;
    }

    public String getDescription() {
        return NAME;
    }

    public Icon getIcon() {
        return IconFetcher.fetchIcon(getClassKey());
    }

    /**
     * Returns null rather than throwing, so code that reads the model, such as the fetch path in
     * TrackResolver, gets null instead of an exception.
     */
    public PersistenceModel getPersistenceModel() {
        return null;
    }

    /**
     * Save counting and versioning are not kept, so this call and the related ones below throw
     * UnsupportedOperationException.
     */
    public int getSaveCount() {
        throw new UnsupportedOperationException();
    }

    /**
     * Listener registration is accepted and dropped, so a resolver can add and remove its track
     * listener without error, but no events will ever reach it.
     */
    public void addListener(ObjectListener listener) {
    }

    public void removeListener(ObjectListener listener) {
    }

    public void removeAllListeners() {
    }

    public void addClcObjectListener(ClcObjectListener listener) {
    }

    public void removeClcObjectListener(ClcObjectListener listener) {
    }

    public void removeAllClcObjectListeners() {
    }

    /**
     * Usage counting is a no-op in both directions, so the paired increase and decrease calls made
     * during synchronization leave no state behind.
     */
    public void increaseUsage() {
    }

    public void decreaseUsage() {
    }

    /**
     * Final, so subclasses cannot change this rule, which hashCode depends on.
     */
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Requires the exact same runtime class, so a real track or a subclass instance with the
        // same id is never equal to this placeholder.
        if (!getClass().equals(object.getClass())) {
            return false;
        }
        // Compares ids with String.equals. Two placeholders built separately for the id "abc" are
        // equal, and any id given to the constructor must be non-null or this call throws
        // NullPointerException.
        return getId().equals(((ClcObject) object).getId());
    }

    public final int hashCode() {
        // Hashes only the id, which agrees with equals: the two "abc" placeholders above land in
        // the same hash bucket.
        return getId().hashCode();
    }

    /**
     * Like the methods around it, this fails loudly, so any code path that tries to save, version
     * or edit a placeholder stops at once instead of acting as if it worked.
     */
    public void incrementSaveCount() {
        throw new UnsupportedOperationException();
    }

    public void setCreationVersion(long version) {
        throw new UnsupportedOperationException();
    }

    public String getTypeName() {
        throw new UnsupportedOperationException();
    }

    public void setDescription(String description) {
        throw new UnsupportedOperationException();
    }

    /**
     * History is not tracked; any read or write of history throws.
     */
    public void addHistory(HistoryEntry entry) {
        throw new UnsupportedOperationException();
    }

    public History getHistory() {
        throw new UnsupportedOperationException();
    }

    public void clearHistory() {
        throw new UnsupportedOperationException();
    }

    public void setDirty(boolean dirty) {
        throw new UnsupportedOperationException();
    }

    public boolean isDirty() {
        throw new UnsupportedOperationException();
    }

    public boolean save() throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    public boolean save(Activity activity) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    public int getUsage() {
        throw new UnsupportedOperationException();
    }

    public int getRootUsage() {
        throw new UnsupportedOperationException();
    }

    public ClcObject createObject() {
        throw new UnsupportedOperationException();
    }

    /**
     * Undo support is absent, so undo managers, edit posting and all undo, event and child-history
     * blocks throw when used.
     */
    public UndoManager getUndoManager() {
        throw new UnsupportedOperationException();
    }

    public UndoableEditSupport getUndoSupport() {
        throw new UnsupportedOperationException();
    }

    /**
     * Annotations, whether persistent or transient, cannot be stored or read on a placeholder.
     */
    public void addAnnotation(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public boolean hasAnnotation(Object key) {
        throw new UnsupportedOperationException();
    }

    public Object getAnnotation(Object key) {
        throw new UnsupportedOperationException();
    }

    public void addTransientAnnotation(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public boolean hasTransientAnnotation(Object key) {
        throw new UnsupportedOperationException();
    }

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

    public NoRemovalIterator<Object> getAnnotationKeyIterator() {
        throw new UnsupportedOperationException();
    }

    public NoRemovalIterator<Object> getAnnotationValueIterator() {
        throw new UnsupportedOperationException();
    }

    public void postEdit(UndoableEdit edit) {
        throw new UnsupportedOperationException();
    }

    public void setUndoLimit(int limit) {
        throw new UnsupportedOperationException();
    }

    public void startNoUndoBlock() {
        throw new UnsupportedOperationException();
    }

    public void endNoUndoBlock() {
        throw new UnsupportedOperationException();
    }

    public void startUndoBlock(String name) {
        throw new UnsupportedOperationException();
    }

    public void endUndoBlock() {
        throw new UnsupportedOperationException();
    }

    public void startUndoAndEventBlock(String name) {
        throw new UnsupportedOperationException();
    }

    public void endUndoAndEventBlock() {
        throw new UnsupportedOperationException();
    }

    public void startNoChildHistoriesBlock() {
        throw new UnsupportedOperationException();
    }

    public void endNoChildHistoriesBlock() {
        throw new UnsupportedOperationException();
    }

    public boolean acceptsChildHistories() {
        throw new UnsupportedOperationException();
    }

    public void startEventBlock() {
        throw new UnsupportedOperationException();
    }

    public boolean isInEventBlock() {
        throw new UnsupportedOperationException();
    }

    public void endEventBlock() {
        throw new UnsupportedOperationException();
    }

    public List<PermissionController> getPermissionControllers() {
        throw new UnsupportedOperationException();
    }

    public void addPermissionController(PermissionController controller) {
        throw new UnsupportedOperationException();
    }

    public boolean removePermissionController(PermissionController controller) {
        throw new UnsupportedOperationException();
    }

    public ObjectListener[] getListeners() {
        throw new UnsupportedOperationException();
    }

    public void fireEvent(ObjectEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Locking is not supported, so callers cannot take or release ownership of this object.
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

    public boolean shouldUndo() {
        throw new UnsupportedOperationException();
    }

    public ClcObjectListener[] getClcObjectListeners() {
        throw new UnsupportedOperationException();
    }

    public void synchronizeSaveCount(ClcObjectHolder holder) {
        throw new UnsupportedOperationException();
    }

    public void insertAttributeInfo(AttributeInfo info) {
        throw new UnsupportedOperationException();
    }

    public AttributeInfo getAttributeInfo(String name) {
        throw new UnsupportedOperationException();
    }

    public void removeAttributeInfo(String name, boolean value) {
        throw new UnsupportedOperationException();
    }

    public AttributeInfo[] getAttributeInfo() {
        throw new UnsupportedOperationException();
    }

    public boolean hasCustomAttributes() {
        throw new UnsupportedOperationException();
    }

    /**
     * Content comparison is not supported; only equals, which uses the id, can be used to compare
     * placeholders.
     */
    public boolean sameContentsAs(Object other) {
        throw new UnsupportedOperationException();
    }

    public ClcObject getContainerObject() {
        throw new UnsupportedOperationException();
    }

    public void addListener(PersistenceListener listener) {
        throw new UnsupportedOperationException();
    }

    public void removeListener(PersistenceListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null instead of throwing, so asking for a placeholder's container is allowed and
     * reports that it has none.
     */
    public PersistenceContainer getParent() {
        return null;
    }

    /**
     * The persistence-container view of the object is not supported, apart from getParent above.
     */
    public ClcObject getObject() {
        throw new UnsupportedOperationException();
    }

    public Class<?> getType() {
        throw new UnsupportedOperationException();
    }

    public void setParent(PersistenceContainer parent) {
        throw new UnsupportedOperationException();
    }

    public ClcObjectHolder getObjectHolder() {
        throw new UnsupportedOperationException();
    }

    public void setObjectHolder(ClcObjectHolder holder) {
        throw new UnsupportedOperationException();
    }

    public List<ClcObject> getContainedObjects() {
        throw new UnsupportedOperationException();
    }

    public ClcObject getContainedObjectById(String id) {
        throw new UnsupportedOperationException();
    }

    public void setContainerObject(ClcObject object) {
        throw new UnsupportedOperationException();
    }

    public void reestablishContainerObject(ClcObject object) {
        throw new UnsupportedOperationException();
    }
}
