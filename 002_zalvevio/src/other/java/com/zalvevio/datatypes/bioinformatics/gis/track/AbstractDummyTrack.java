/*
 * Base for placeholder tracks that fill out the whole Track contract with fixed answers. Equality
 * and hashing rest only on getId, and the local id mirrors it. The name, track type, properties,
 * selection and icon give fixed or derived values. Listener registration, usage counting,
 * description, size and persistence lookups are silent no-ops or return null. Most other history,
 * undo, lock, annotation, attribute and persistence operations throw
 * UnsupportedOperationException.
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

	
	private static final TrackType<?> DUMMY_TRACK_TYPE =
		new TrackType<Object>() {

			@Override
			@SuppressWarnings({"unchecked", "rawtypes"})
			public Class<? extends Track<Object>> getTrackInterface() {
				// The raw cast is needed because Track.class carries no generic parameter and
				// cannot be typed as a class of Track<Object> directly.
				return (Class) Track.class;
			}

			@Override
			public String getName() {
				return "dummy type";
			}

			public String getDescription() {
				return "dummy type description";
			}

			@Override
			public boolean typeChecks(Object value) {
				return true;
			}
		};
	/**
	 * Created on the first getSelection call and reused afterwards; it stays null until a genome
	 * can be obtained.
	 */
	private SingleTrackSelection selection;

	@Override
	public String getLocalId() {
		// Local and global ids are the same for a dummy track, so anything keyed by local id ends
		// up using getId.
		return getId();
	}

	/**
	 * The new id is ignored; the id comes only from getId, which equals and hashCode rely on, so
	 * it has to stay fixed while the track sits in a hash collection.
	 */
	@Override
	public void setId(String id) {
	}

	@Override
	public String getName() {
		return "dummy";
	}

	/**
	 * Renaming is rejected because getName always returns the same fixed name.
	 */
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings("unchecked")
	public TrackType<I> getTrackType() {
		return (TrackType<I>) DUMMY_TRACK_TYPE;
	}

	/**
	 * Classifications and track properties cannot be read or written; only getTrackProperty
	 * answers, and it always hands back the caller's default.
	 */
	public Map<String, String> getClassifications() {
		throw new UnsupportedOperationException();
	}

	public String putClassification(String type, String classification) {
		throw new UnsupportedOperationException();
	}

	public void setTrackProperty(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <P> P getTrackProperty(String key, Class<P> clazz, P defaultValue) {
		// No track properties for dummy track
		return defaultValue;
	}

	/**
	 * Builds the selection on first use from chromosome 0 of the genome and returns the same
	 * object on later calls.
	 */
	@Override
	public TrackSelection<?> getSelection() {
		// If getGenome throws UnsupportedOperationException, the exception is passed on unchanged
		// and the field stays null, so a later call tries again.
		try {
			if(selection == null) {
				selection = new SingleTrackSelection(this, getGenome().chromosome(0));
			}
		} catch (UnsupportedOperationException e) {
			/* If this track has no genome.. */
			throw e;
		}
		return (TrackSelection<?>) selection;
	}

	@Override
	public String getSizeDescription() {
		// No size description
		return null;
	}

	@Override
	public String getDescription() {
		// There is no description
		return null;
	}

	@Override
	public Icon getIcon() {
		// The icon is looked up by the key from getClassKey, so subclasses reporting different
		// keys get different icons.
		return IconFetcher.fetchIcon(this.getClassKey());
	}

	@Override
	public PersistenceModel getPersistenceModel() {
		// No persistence model
		return null;
	}

	/**
	 * Save counts are not tracked, so reading, incrementing or synchronizing them throws.
	 */
	@Override
	public int getSaveCount() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Registration is accepted and dropped because a dummy track never fires object events; the
	 * matching removals are likewise no-ops.
	 */
	@Override
	public void addListener(ObjectListener objectListener) {
		// Events need not fire for dummy track
	}

	@Override
	public void removeListener(ObjectListener objectListener) {
		// Events need not be unregistered for dummy track
	}

	public void removeAllListeners() {
		// Events need not be unregistered for dummy track
	}

	/**
	 * Same rule for ClcObject listeners: adding and removing are silent, yet getClcObjectListeners
	 * throws.
	 */
	@Override
	public void addClcObjectListener(ClcObjectListener clcObjectListener) {
		// Events need not fire for dummy track
	}

	@Override
	public void removeClcObjectListener(ClcObjectListener clcObjectListener) {
		// Events need not be unregistered for dummy track
	}

	public void removeAllClcObjectListeners() {
		// Events need not be unregistered for dummy track
	}

	/**
	 * Usage changes are no-ops, while getUsage and getRootUsage throw, so callers can adjust usage
	 * but never read it.
	 */
	@Override
	public void increaseUsage() {
		// Dummy track has no usage
	}

	@Override
	public void decreaseUsage() {
		// Dummy track has no usage
	}

	@Override
	public final boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (!getClass().equals(object.getClass())) {
			return false;
		}
		// getId must not return null here, or equals and hashCode throw NullPointerException.
		return getId().equals(((ClcObject) object).getId()); // NOPMD
	}

	@Override
	public final int hashCode() { // NOPMD
		// Hashes by id alone, matching equals, so tracks that are equal always share a hash code.
		return getId().hashCode();
	}

	@Override
	public void incrementSaveCount() {
		throw new UnsupportedOperationException();
	}

	public void setCreationVersion(long creationVersion) {
        throw new UnsupportedOperationException();
    }

	/**
	 * Type name, description changes and history are rejected, while getDescription quietly
	 * returns null instead of throwing.
	 */
	@Override
	public String getTypeName() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void setDescription(String description) {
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

	/**
	 * Dirty state and saving are unsupported, in line with getPersistenceModel returning null.
	 */
	@Override
	public void setDirty(boolean isDirty) {
        throw new UnsupportedOperationException();
    }

	@Override
	public boolean isDirty() {
        throw new UnsupportedOperationException();
    }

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

	/**
	 * No copy can be produced through createObject.
	 */
	@Override
	public ClcObject createObject() {
        throw new UnsupportedOperationException();
    }

	/**
	 * No undo support: the manager, edit support, postEdit, the undo limit and all undo, event and
	 * child-history blocks throw.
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
	 * Annotations, persistent or transient, can be neither stored, queried nor iterated.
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

	public NoRemovalIterator<Object> getAnnotationKeyIterator() {
        throw new UnsupportedOperationException();
    }

	public NoRemovalIterator<Object> getAnnotationValueIterator() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void postEdit(UndoableEdit undoable) {
        throw new UnsupportedOperationException();
    }

	public void setUndoLimit(int undoLimit) {
        throw new UnsupportedOperationException();
    }

	/**
	 * Block start and end calls throw even when issued in matching pairs, so code that wraps edits
	 * in blocks cannot run against a dummy track.
	 */
	@Override
	public void startNoUndoBlock() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void endNoUndoBlock() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void startUndoBlock(String blockName) {
        throw new UnsupportedOperationException();
    }

	@Override
	public void endUndoBlock() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void startUndoAndEventBlock(String blockName) {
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

	/**
	 * Permission controllers, listener arrays and event firing are unsupported; listeners added
	 * earlier were discarded, so there would be nothing to return.
	 */
	public List<PermissionController> getPermissionControllers() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void addPermissionController(PermissionController controller) {
        throw new UnsupportedOperationException();
    }

	@Override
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
	 * Lock ownership can be neither requested, queried nor released.
	 */
	@Override
	public ClcObjectLockOwner getOwner() {
        throw new UnsupportedOperationException();
    }

	@Override
	public boolean requestLock(ClcObjectLockOwner owner) {
        throw new UnsupportedOperationException();
    }

	@Override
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
	 * Custom attribute metadata and content comparison are unsupported.
	 */
	@Override
	public void insertAttributeInfo(AttributeInfo attributeInfo) {
        throw new UnsupportedOperationException();
    }

	@Override
	public AttributeInfo getAttributeInfo(String attributeTag) {
        throw new UnsupportedOperationException();
    }

	@Override
	public void removeAttributeInfo(String attributeTag, boolean attributesShouldBeRemoved) {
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
	public boolean sameContentsAs(Object contentObject) {
        throw new UnsupportedOperationException();
    }

	@Override
	public ClcObject getContainerObject() {
        throw new UnsupportedOperationException();
    }

	/**
	 * Unlike object listeners, persistence listeners are rejected with an exception rather than
	 * ignored.
	 */
	@Override
	public void addListener(PersistenceListener listener) {
        throw new UnsupportedOperationException();
		
	}

	@Override
	public void removeListener(PersistenceListener listener) {
        throw new UnsupportedOperationException();
	}

	/**
	 * Returns null so callers see no persistence parent; setting a parent throws.
	 */
	@Override
	public PersistenceContainer getParent() {
		// Dummy track has no parent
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
	public void setParent(PersistenceContainer parent) {
        throw new UnsupportedOperationException();
	}
	/**
	 * Object holder and container links are unsupported, and the track cannot list or look up
	 * contained objects.
	 */
	@Override
    public ClcObjectHolder getObjectHolder() {
        throw new UnsupportedOperationException();
    }

	@Override
	public void setObjectHolder(ClcObjectHolder objectHolder) {
        throw new UnsupportedOperationException();
    }

	@Override
	public List<ClcObject> getContainedObjects() {
        throw new UnsupportedOperationException();
	}

	public ClcObject getContainedObjectById(String id) {
        throw new UnsupportedOperationException();
	}

	@Override
	public void setContainerObject(ClcObject containerObject) {
        throw new UnsupportedOperationException();
	}
}
