/*
 * Gathers the changes made to containers during a persistence transaction and replays them as
 * listener notifications on commit. Containers report through contentChanged, metaChanged,
 * inserted and removed. commit then notifies content changes, metadata changes, removals and
 * insertions, in that order. Id changes are kept per type for callers to read back.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PersistenceTransactionImpl implements PersistenceTransaction {

	/**
	 * Sets, so a container changed several times is notified only once per commit.
	 */
	private Set<AbstractPersistenceContainer> content;
	private Set<AbstractPersistenceContainer> meta;
	private Map<AbstractPersistenceContainer, List<PersistenceStructure>> removed;
	/**
	 * Per container, one InsertEvent for each distinct reference sibling, holding everything
	 * inserted before it.
	 */
	private Map<AbstractPersistenceContainer, List<InsertEvent>> inserted;

    /**
     * Maps a type to its (originalId, newId) pairs; commit and rollback leave it untouched.
     */
    private Map<String, List<Pair<String, String>>> updateIds = new HashMap<String, List<Pair<String, String>>>();


	public PersistenceTransactionImpl(PersistenceModel pm) {
		content = new HashSet<AbstractPersistenceContainer>();
		meta = new HashSet<AbstractPersistenceContainer>();
		removed = new HashMap<AbstractPersistenceContainer, List<PersistenceStructure>>();
		inserted = new HashMap<AbstractPersistenceContainer, List<InsertEvent>>();
	}

	@Override
	public void commit() throws PersistenceExceptionUnchecked {
	    Iterator<AbstractPersistenceContainer> contentIterator = content.iterator();
		while (contentIterator.hasNext()) {
			AbstractPersistenceContainer cont = contentIterator.next();
			cont.notifyListenersContent();
		}
		Iterator<AbstractPersistenceContainer> metaIterator = meta.iterator();
		while (metaIterator.hasNext()) {
			AbstractPersistenceContainer cont = metaIterator.next();
			cont.notifyListenersMetaData();
		}
		Iterator<AbstractPersistenceContainer> removedIterator = removed.keySet().iterator();
		while (removedIterator.hasNext()) {
			AbstractPersistenceContainer cont = removedIterator.next(); 
			List<PersistenceStructure> removedStructures = removed.get(cont);
			if (removedStructures != null) {
				// All structures removed from one container go out in a single notification.
				cont.notifyListenersRemoved(removedStructures.toArray(new PersistenceStructure[0]));
			}
		}
		Iterator<AbstractPersistenceContainer> insertedIterator = inserted.keySet().iterator();
		while (insertedIterator.hasNext()) {
			AbstractPersistenceContainer cont = insertedIterator.next(); 
			List<InsertEvent> insertEvents = inserted.get(cont);
			Iterator<InsertEvent> insertEventIterator = insertEvents.iterator();
			while (insertEventIterator.hasNext()) {
				InsertEvent ie = insertEventIterator.next();
				// One notification per InsertEvent: inserting A and B before X and D before Y in
				// container C yields two calls, [A, B] before X and [D] before Y.
				cont.notifyListenersInserted(
						ie.inserted.toArray(new PersistenceStructure[0]),
						ie.before
				);	
			}
		}
	}

	@Override
	public void rollback() throws PersistenceExceptionUnchecked {
		// Only the content and metadata sets are cleared; removal, insertion and id records stay
		// as they are.
		content.clear();
		meta.clear();
	}

	public void metaChanged(AbstractPersistenceContainer struct) {
		meta.add(struct);
	}

	public void contentChanged(AbstractPersistenceContainer struct) {
		content.add(struct);
	}

    public void idChanged(String originalId, String newId, String type) {
        // Skips a null type, a null originalId or an unchanged id; idChanged("a", "b", "T") stores
        // (a, b) under T, while idChanged("a", "a", "T") stores nothing.
        if (type != null && originalId != null && !originalId.equals(newId)) {
            List<Pair<String, String>> idPairs = updateIds.computeIfAbsent(type, t -> new ArrayList<Pair<String, String>>());
            idPairs.add(Pair.of(originalId, newId));
        }
    }

    public List<Pair<String, String>> getChangedIds(String type) {
        // Returns the stored list itself, or an empty immutable list for an unknown type.
        return updateIds.getOrDefault(type, Collections.emptyList());
    }

    public List<Pair<String, String>> getAllChangedIds() {
        // Flattens the pairs of all types into a new list; the order across types follows HashMap
        // iteration.
        return updateIds.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

	public void inserted(AbstractPersistenceContainer cont, PersistenceStructure inserted, PersistenceStructure reference) {
		PersistenceStructure before = reference;
		// A null reference in a PersistenceModel is replaced by its recycle bin, so such
		// insertions are reported as placed before the bin.
		if (before == null && (cont instanceof PersistenceModel)) {
			before = ((PersistenceModel)cont).getRecycleBin();
		}
		List<InsertEvent> insertEvents = this.inserted.get(cont);
		if (insertEvents == null) {
			insertEvents = new ArrayList<InsertEvent>();
			this.inserted.put(cont, insertEvents);
		}
		InsertEvent insertEvent = null;
		Iterator<InsertEvent> it = insertEvents.iterator();
		while(it.hasNext()) {
			InsertEvent ie = it.next();
			// This calls the overload equals(PersistenceStructure), which matches by id, so
			// inserts before any reference with the same id join one event.
			if (ie.equals(before)) {
				insertEvent = ie;
				break;
			}
		}
		if (insertEvent == null) {
			insertEvent = new InsertEvent(before);
			insertEvents.add(insertEvent);
		}
		insertEvent.inserted.add(inserted);
	}

	public void removed(AbstractPersistenceContainer cont, PersistenceStructure removed) {
		List<PersistenceStructure> removedFromContainer = this.removed.get(cont);
		if (removedFromContainer == null) {
			removedFromContainer = new ArrayList<PersistenceStructure>();
			this.removed.put(cont, removedFromContainer);			
		}
		removedFromContainer.add(removed);		
	}
	

	private class InsertEvent {

		public PersistenceStructure before = null;
		public List<PersistenceStructure> inserted;

		InsertEvent(PersistenceStructure before) {
			this.before = before;
			this.inserted = new ArrayList<PersistenceStructure>();
		}
		
	    /**
	     * Overloads rather than overrides Object.equals. Two null references match, null never
	     * matches a non-null, and otherwise the ids are compared with equals.
	     */
	    public boolean equals(PersistenceStructure before) {
			if (this.before == null) {
				return before == null;
			}
			if (before == null) {
				return false;
			}
			return this.before.getId().equals(before.getId());
		}
	}
}
