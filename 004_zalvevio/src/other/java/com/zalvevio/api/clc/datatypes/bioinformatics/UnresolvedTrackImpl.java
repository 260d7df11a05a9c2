/*
 * Models a placeholder track for a genome whose per-chromosome tracklets are all unresolved. The
 * constructor fixes the id and genome and builds the chromosome-to-tracklet map once through
 * UnresolvedTrackletImpl.createTrackletsForGenome. Lookups by chromosome are then served from that
 * map. The selection and the classification map are created lazily on first request and then
 * reused. Listener and usage calls are silently accepted. Most persistence, history, undo,
 * annotation, lock, attribute and container calls throw UnsupportedOperationException through
 * passException. Equality and hashing depend only on the runtime class and the id.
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

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class UnresolvedTrackImpl implements UnresolvedTrack {

		/**
		 * Stays null until getSelection first runs. After that the same instance is returned.
		 */
		private SingleTrackSelection selection;

	/**
	 * Serves as the starting name. It is also the fixed description, which stays the same even
	 * after setName changes the name.
	 */
	private static final String NAME = "Unresolved track";
	private String name;
	private String id;
	private Genome genome;
	/**
	 * Filled once by the constructor and never replaced. A chromosome missing from the map makes
	 * getTracklet return null, as Map.get does.
	 */
	private Map<Chromosome, UnresolvedTracklet> tracklets;
	/**
	 * Stays null until getClassifications creates it.
	 */
	private HashMap<String, String> classifications;


	public UnresolvedTrackImpl(Genome genome, String id) {
		this.id = id;
		this.genome = genome;
		name = NAME;
		tracklets = UnresolvedTrackletImpl.createTrackletsForGenome(this, genome);
	}

	/**
	 * The id set in the constructor is never changed here. That keeps getId, getLocalId, equals
	 * and hashCode stable for a track already stored in a hash-based collection.
	 */
	public void setId(String id) {
		// Nop
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the same value as getId, so local and global ids always match.
	 */
	public String getLocalId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes only what getName returns. getDescription keeps returning NAME.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public UnresolvedTracklet getTracklet(Chromosome chromosome) {
		return tracklets.get(chromosome);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.UnresolvedTrackImpl";
	}


	@Override
	public Genome getGenome() {
		return genome;
	}

	@Override
	public TrackType<Object> getTrackType() {
		// The shared UnresolvedTrackType.INSTANCE is cast to the raw TrackType so it fits the
		// TrackType<Object> return type.
		return (TrackType) UnresolvedTrackType.INSTANCE;
	}

	@Override
	public Map<String, String> getClassifications() {
		// Creates an empty map on first call and returns that same map afterwards. Entries a
		// caller puts into the returned map therefore persist across calls.
		if(classifications == null) {
			classifications = new HashMap<String, String>();
		}
		return classifications;
	}

	/**
	 * Leaves the classification map untouched and returns null. Classifications can be added only
	 * through the map returned by getClassifications.
	 */
	@Override
	public String putClassification(String key, String value) {
		// Not supported
		return null;
	}

	/**
	 * Stores nothing, so getTrackProperty can only return the caller's default.
	 */
	public void setTrackProperty(String key, Object value) {
		// Not supported
	}

	@Override
	public <T> T getTrackProperty(String key, Class<T> type, T defaultValue) {
		// For example, getTrackProperty("color", Integer.class, 5) returns 5 whatever was passed
		// to setTrackProperty.
		return defaultValue;
	}

	@Override
	public TrackSelection<?> getSelection() {
		// Builds the selection on first use around the genome's chromosome at index 0, then hands
		// back that instance on every later call.
		if (selection == null) {
			selection = new SingleTrackSelection(this, genome.chromosome(0));
		}
		return selection;
	}

	@Override
	public void trackListSelectionChanged(TrackListSelectionEvent event) {
		// Nop
	}

	@Override
	public String getSizeDescription() {
		return null;
	}

	@Override
	public String getDescription() {
		return NAME;
	}

	@Override
	public Icon getIcon() {
		return IconFetcher.fetchIcon(getClassKey());
	}

	/**
	 * Returns null instead of a model. This track offers no persistence description.
	 */
	@Override
	public PersistenceModel getPersistenceModel() {
		return null;
	}

	@Override
	public final boolean equals(Object obj) {
		// An identical reference is equal without further checks.
		if (obj == this) {
			return true;
		}
		else {
			if (obj == null) {
				return false;
			}
			// Requires exactly the same runtime class, so an instance of a subclass never equals
			// an instance of this class.
			if (getClass().equals(obj.getClass()) == false) {
				return false;
			}
			// Only ids are compared. Two tracks with id "a" built for different genomes are equal,
			// because the genome is not part of the comparison.
			return getId().equals(((ClcObject) obj).getId());
		}
	}

	@Override
	public final int hashCode() {
		// Hashes the id alone, which matches equals, so equal tracks share a hash code.
		return getId().hashCode();
	}


	// Not supported here


	static private UnsupportedOperationException passException(UnsupportedOperationException ex) {
		// Hands back the given exception unchanged, so each unsupported method throws exactly the
		// exception it just built.
		return ex;
	}

	public void removeAllClcObjectListeners() {
		// Nop
	}


	/**
	 * Usage changes are accepted without effect. Reading the count through getUsage or
	 * getRootUsage throws, so no count can be read back.
	 */
	@Override
	public void increaseUsage() {
		// Nop
	}

	@Override
	public void decreaseUsage() {
		// Nop
	}

	/**
	 * ObjectListener registrations are dropped, so no listener is stored to be notified.
	 */
	@Override
	public void addListener(ObjectListener listener0) {
		// Nop
	}

	@Override
	public void removeListener(ObjectListener listener0) {
		// Nop
	}

	public void removeAllListeners() {
		// Nop
	}

	@Override
	public void addClcObjectListener(ClcObjectListener lsnr) {
		// Nop
	}

	@Override
	public void removeClcObjectListener(ClcObjectListener lsnr) {
		// Nop
	}

	/**
	 * Every method from here to the end throws a new UnsupportedOperationException, except
	 * getParent, which returns null.
	 */
	@Override
	public int getSaveCount() {
		throw passException(new UnsupportedOperationException());
	}


	@Override
	public void incrementSaveCount() {
		throw passException(new UnsupportedOperationException());
	}
	public void setCreationVersion(long creationVersion) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public String getTypeName() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void setDescription(String description) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void addHistory(HistoryEntry entry) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public History getHistory() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void clearHistory() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void setDirty(boolean dirty) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean isDirty() {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Fails with the unchecked UnsupportedOperationException rather than the declared
	 * PersistenceException, so a catch for PersistenceException alone will not handle it.
	 */
	@Override
	public boolean save() throws PersistenceException {
		throw passException(new UnsupportedOperationException());
	}
	public boolean save(Activity activity) throws PersistenceException {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public int getUsage() {
		throw passException(new UnsupportedOperationException());
	}
	public int getRootUsage() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public ClcObject createObject() {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Undo is not available. The undo manager, undo support, postEdit and every undo-block start
	 * and end method throw.
	 */
	@Override
	public UndoManager getUndoManager() {
		throw passException(new UnsupportedOperationException());
	}
	public UndoableEditSupport getUndoSupport() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void addAnnotation(Object key, Object value) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean hasAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public Object getAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void addTransientAnnotation(Object key, Object value) {
		throw passException(new UnsupportedOperationException());
	}
	public boolean hasTransientAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public Object getTransientAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	public void removeTransientAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	public void removeAnnotation(Object key) {
		throw passException(new UnsupportedOperationException());
	}
	public long getCreationVersion() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public NoRemovalIterator<Object> getAnnotationKeyIterator() {
		throw passException(new UnsupportedOperationException());
	}
	public NoRemovalIterator<Object> getAnnotationValueIterator() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void postEdit(UndoableEdit anEdit) {
		throw passException(new UnsupportedOperationException());
	}
	public void setUndoLimit(int newLimit) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void startNoUndoBlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void endNoUndoBlock() {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Both halves of each start/end pair throw, so no block of any kind can be opened or closed on
	 * this track.
	 */
	@Override
	public void startUndoBlock(String blockName) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void endUndoBlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void startUndoAndEventBlock(String blockName) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void endUndoAndEventBlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void startNoChildHistoriesBlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void endNoChildHistoriesBlock() {
		throw passException(new UnsupportedOperationException());
	}
	public boolean acceptsChildHistories() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void startEventBlock() {
		throw passException(new UnsupportedOperationException());
	}
	public boolean isInEventBlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void endEventBlock() {
		throw passException(new UnsupportedOperationException());
	}
	public List<PermissionController> getPermissionControllers() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void addPermissionController(PermissionController permissionController) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean removePermissionController(PermissionController permissionController) {
		throw passException(new UnsupportedOperationException());
	}
	public ObjectListener[] getListeners() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void fireEvent(ObjectEvent e) {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Locking throws for both querying the owner and requesting or releasing a lock.
	 */
	public ClcObjectLockOwner getOwner() {
		throw passException(new UnsupportedOperationException());
	}
	public boolean requestLock(ClcObjectLockOwner owner) {
		throw passException(new UnsupportedOperationException());
	}
	public boolean unlock() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean shouldUndo() {
		throw passException(new UnsupportedOperationException());
	}
	public ClcObjectListener[] getClcObjectListeners() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void synchronizeSaveCount(ClcObjectHolder holder) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void insertAttributeInfo(AttributeInfo info) {
		throw passException(new UnsupportedOperationException());
	}
	public AttributeInfo getAttributeInfo(String name) {
		throw passException(new UnsupportedOperationException());
	}
	public void removeAttributeInfo(String name, boolean deleteValues) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public AttributeInfo[] getAttributeInfo() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean hasCustomAttributes() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public boolean sameContentsAs(Object that) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public ClcObject getContainerObject() {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * This PersistenceListener overload throws, while the ObjectListener overload above silently
	 * does nothing. Which one runs depends on the compile-time type of the argument.
	 */
	public void addListener(PersistenceListener listener0) {
		throw passException(new UnsupportedOperationException());
	}
	public void removeListener(PersistenceListener listener0) {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * The only container-related method that does not throw. It reports that the track has no
	 * parent.
	 */
	@Override
	public PersistenceContainer getParent() {
		return null;
	}
	@Override
	public ClcObject getObject() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public Class<?> getType() {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Since setting a parent throws, getParent can only ever report null.
	 */
	@Override
	public void setParent(PersistenceContainer parent) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public ClcObjectHolder getObjectHolder() {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void setObjectHolder(ClcObjectHolder holder) {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Contained-object lookups throw rather than returning an empty list or null.
	 */
	@Override
	public List<ClcObject> getContainedObjects() {
		throw passException(new UnsupportedOperationException());
	}
	public ClcObject getContainedObjectById(String id) {
		throw passException(new UnsupportedOperationException());
	}
	@Override
	public void setContainerObject(ClcObject container) {
		throw passException(new UnsupportedOperationException());
	}
	/**
	 * Re-attaching a container throws, the same as setContainerObject.
	 */
	public void reestablishContainerObject(ClcObject container) {
		throw passException(new UnsupportedOperationException());
	}

}
