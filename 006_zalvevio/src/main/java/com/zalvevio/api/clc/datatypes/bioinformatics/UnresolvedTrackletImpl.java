/*
 * Represents one chromosome of an unresolved track as a tracklet that holds only a track reference
 * and a chromosome. The static factory builds one instance per chromosome of a genome, all sharing
 * the same track, and returns them in a map keyed by chromosome. Callers then use getChromosome,
 * getTrack, createTrackSession and getCursor. Equality comes from the track's id plus the
 * chromosome, so tracklets built in separate factory calls still compare equal. Listener and usage
 * calls are accepted and ignored, while most other object, persistence, undo, annotation and
 * locking operations throw UnsupportedOperationException.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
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
import java.util.concurrent.Executor;

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Maintains a reference to one chromosome of an unresolved track.
 * It only implements the methods used by a TrackSession,
 * i.e.
 * <ul>
 *   <li>{@link Tracklet#getChromosome()}
 *   <li>{@link Tracklet#getTrack()}
 *   <li>{@link Tracklet#createTrackSession(Executor, Granularity)}
 *   <li>{@link UnresolvedTracklet#getCursor()}
 * </ul>
 */
public class UnresolvedTrackletImpl implements UnresolvedTracklet {
    
    /**
     * Set once by the constructor and shared by every tracklet that one factory call creates;
     * getTrack, equals and hashCode read it, the last two through its id.
     */
    private UnresolvedTrack track;
    
    
    /**
     * Also serves as this tracklet's key in the factory's map.
     */
    private Chromosome chromosome;
    
    /**
     * Walks the genome's chromosomes in iteration order and pairs each with the same track. An
     * empty genome gives an empty map. The map is a HashMap keyed by chromosome, so a chromosome
     * equal to an earlier one replaces that entry. Example: chromosomes A and B with track T give
     * {A → (T, A), B → (T, B)}.
     */
    public static Map<Chromosome, UnresolvedTracklet> createTrackletsForGenome(UnresolvedTrack track, Genome genome) {
        Map<Chromosome, UnresolvedTracklet> tracklets = new HashMap<Chromosome, UnresolvedTracklet>();
        for (Chromosome chromosome : genome) {
            tracklets.put(chromosome, new UnresolvedTrackletImpl(track, chromosome));
        }
        return tracklets;
    }
    
    /**
     * Private, so instances come only from the factory. Neither argument is checked, but equals
     * and hashCode dereference the track's id and the chromosome, so both must be non-null for
     * those methods to work.
     */
    private UnresolvedTrackletImpl(UnresolvedTrack track, Chromosome chromosome) {
        this.track = track;
        this.chromosome = chromosome;
    }

    public Chromosome getChromosome() {
        return chromosome;
    }


    /**
     * A new session is built on every call; no session is cached or shared between calls.
     */
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        return new UnresolvedTrackSessionImpl(this, granularity, executor);
    }

    /**
     * Each call returns a fresh cursor that is empty from the start: hasNext is always false, next
     * returns null without throwing, and close does nothing. A caller's read loop therefore ends
     * at once and has nothing to release.
     */
    public TrackCursor<Object> getCursor() {
        return new TrackCursor<Object>()
        {
            public boolean hasNext()
            {
                return false;
            }
            
            public TrackItem<Object> next()
            {
                return null;
            }

            public void close()
            {
            }
            
        };
    }

    /**
     * A constant key, identical for every instance whatever its track or chromosome.
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.UnresolvedTrackletImpl";
    }

    public UnresolvedTrack getTrack() {
        return track;
    }

    /**
     * The three ObjectListener methods accept and drop their argument, so adding or removing a
     * listener never fails, but nothing is kept; getListeners and fireEvent, further down, throw
     * instead.
     */
    public void addListener(ObjectListener objectListener) {

    }

    public void removeListener(ObjectListener objectListener) {

    }

    public void removeAllListeners() {

    }
    
    /**
     * ClcObject listeners are handled the same way: nothing is stored, and getClcObjectListeners
     * throws rather than returning an empty array.
     */
    public void addClcObjectListener(ClcObjectListener listener) {
		
	}

	public void removeClcObjectListener(ClcObjectListener listener) {
		
	}

	public void removeAllClcObjectListeners() {
		
	}
    
    /**
     * Usage counting is a no-op in both directions, so callers may increase and decrease freely,
     * but getUsage and getRootUsage throw, so no count can ever be read back.
     */
    public void increaseUsage() {
		
	}

	public void decreaseUsage() {
		
	}
	
	/**
	 * Requires the exact same runtime class, which makes the casts to Tracklet safe. It then
	 * compares track ids and chromosomes with equals, so the identity of the track object does not
	 * matter. Example: two tracklets for chromosome A built from different track objects that both
	 * have id "t1" are equal.
	 */
	@Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!getClass().equals(obj.getClass()))
        	return false;
        return getTrack().getId().equals(((Tracklet)obj).getTrack().getId()) 
        	&& getChromosome().equals(((Tracklet)obj).getChromosome());
    }
    
    /**
     * Uses the same two values as equals, so equal tracklets hash alike. Example: a track id
     * hashing to 10 and a chromosome hashing to 5 give 31 + 10 + 5 = 46. The int sum can wrap on
     * overflow.
     */
    @Override
    public final int hashCode() {
        return 31 + getTrack().getId().hashCode() + getChromosome().hashCode();
    }

	/**
	 * From here to the end nearly every method throws UnsupportedOperationException. This tracklet
	 * must therefore not reach code that reads its length, name or description, edits it, or saves
	 * it.
	 */
	public int getLength() {
		throw new UnsupportedOperationException();
	}

	public void setId(String id) {
		throw new UnsupportedOperationException();
	}

	public int getSaveCount() {
		throw new UnsupportedOperationException();
	}

	public void incrementSaveCount() {
		throw new UnsupportedOperationException();
	}

	public void setCreationVersion(long creationVersion) {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public String getTypeName() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The one exception in this group: it returns null instead of throwing, so a caller that
	 * displays a size must handle a missing description.
	 */
	public String getSizeDescription() {
		return null;
	}

	public String getDescription() {
        throw new UnsupportedOperationException();
	}

	public void setDescription(String description) {
		throw new UnsupportedOperationException();
	}

	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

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

	/**
	 * Both save overloads throw, whether or not an Activity is given.
	 */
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
	 * Undo support is absent. The manager, the edit support, posting edits, the undo limit, and
	 * every undo, event and child-history block method below all throw, so work on a tracklet must
	 * not be wrapped in such blocks.
	 */
	public UndoManager getUndoManager() {
		throw new UnsupportedOperationException();
	}

	public UndoableEditSupport getUndoSupport() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Neither persistent nor transient annotations are stored; even hasAnnotation throws, so
	 * presence cannot be probed.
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

	/**
	 * Permission controllers, locks and attribute infos are unsupported too; requestLock and
	 * unlock throw rather than returning false.
	 */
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

	public ClcObjectLockOwner getOwner() {
		throw new UnsupportedOperationException();
	}

	public boolean requestLock(ClcObjectLockOwner requester) {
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

	public void insertAttributeInfo(AttributeInfo attributeWrapper) {
		throw new UnsupportedOperationException();
	}

	public AttributeInfo getAttributeInfo(String attributeClassId) {
		throw new UnsupportedOperationException();
	}

	public void removeAttributeInfo(String attributeClassId, boolean setDirty) {
		throw new UnsupportedOperationException();
	}

	public AttributeInfo[] getAttributeInfo() {
		throw new UnsupportedOperationException();
	}

	public boolean hasCustomAttributes() {
		throw new UnsupportedOperationException();
	}

	public boolean sameContentsAs(Object o) {
		throw new UnsupportedOperationException();
	}

	/**
	 * getId throws, so the id used by equals and hashCode comes from the track, never from the
	 * tracklet itself.
	 */
	public String getId() {
		throw new UnsupportedOperationException();
	}

	public String getLocalId() {
		throw new UnsupportedOperationException();
	}

	public ClcObject getContainerObject() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike the ObjectListener overloads near the top, adding or removing a PersistenceListener
	 * throws.
	 */
	public void addListener(PersistenceListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removeListener(PersistenceListener listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The tracklet has no place in a persistence tree: reading the parent, model, object, type or
	 * icon throws, and setParent throws too.
	 */
	public PersistenceContainer getParent() {
		throw new UnsupportedOperationException();
	}

	public PersistenceModel getPersistenceModel() {
		throw new UnsupportedOperationException();
	}

	public ClcObject getObject() {
		throw new UnsupportedOperationException();
	}

	public Class<?> getType() {
		throw new UnsupportedOperationException();
	}

	public void setParent(PersistenceContainer parent) {
		throw new UnsupportedOperationException();
	}

	public Icon getIcon() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Holder and container links can be neither read nor set, and contained-object lookups throw
	 * as well.
	 */
	public ClcObjectHolder getObjectHolder() {
		throw new UnsupportedOperationException();
	}

	public void setObjectHolder(ClcObjectHolder objectHolder) {
		throw new UnsupportedOperationException();
	}

	public List<ClcObject> getContainedObjects() {
		throw new UnsupportedOperationException();
	}

	public ClcObject getContainedObjectById(String id) {
		throw new UnsupportedOperationException();
	}

	public void setContainerObject(ClcObject container) {
		throw new UnsupportedOperationException();
	}

	public void reestablishContainerObject(ClcObject container) {
		throw new UnsupportedOperationException();
	}
}
