package com.zalvevio.api.free.datatypes.framework.history;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.HistoryValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public final class History implements Replaceable, Cloneable {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, History.class);
	
	/**
	 * The first entry on the stack.
	 */
	private HistoryEntry constructEntry;
	
	/**
	 * The actual stack containing all other entries.
	 */
	private ClcStack<HistoryEntry> history;
	
	/**
	 * The objectPersistenceId this history belongs to.
	 */
	private String objectPersistenceId;
	
	/**
	 * Constructs a history with an object persistence id
	 * The persistence id will be used to identify for each new entry what object the entry belongs to.
	 * @param objectPersistenceId
	 */
	public History(final String objectPersistenceId) {
		this();
		this.objectPersistenceId = objectPersistenceId;
	}
	
	/**
	 * Copy constructor.
	 * @param history
	 */
	public History(final History history) {
		// The construct entry is cloned on its own, so it is equal to, but not the same object as,
		// the copied bottom entry.
		constructEntry = history.constructEntry == null ? null : history.constructEntry.clone();
		this.objectPersistenceId = history.objectPersistenceId;
		
		ClcStack<HistoryEntry> intermediateStack = new ClcStack<HistoryEntry>();
		List<HistoryEntry> entryList = new ArrayList<HistoryEntry>();
		// Entries are cloned one by one, unlike clone(), which shares them. The new stack has no
		// stack listeners.
		for (HistoryEntry he: history.history.getStackContents()) {
			entryList.add(he.clone());
		}
		intermediateStack.setStackContents((ArrayList<HistoryEntry>) entryList);
		this.history = intermediateStack;
	}
	
	/**
	 * See ClcStack
	 * @param listener
	 */
	public void addListener(final ClcStackListener<HistoryEntry> listener) {
		history.addListener(listener);
	}
	
	/**
	 * Returns the last point of time the object was modified or null if there are no entries in the history.
	 * @return
	 */
	public Date getLastModified() {
		if (!history.isEmpty()) {
			// The top of the stack is the most recently added entry.
			return history.peek().getDate();
		}
		return null;
	}
	
	/**
	 * Returns the user that last modified the object, i.e. the user of the modification the object the last history entry represents.
	 * Can be null
	 * @return
	 */
	public String getLastModifiedBy() {
		if (!history.isEmpty()) {
			return history.peek().getUserName();
		}
		return null;
	}

	/**
	 * See ClcStack
	 * @param listener
	 */
	public void removeListener(final ClcStackListener<HistoryEntry> listener) {
		history.removeListener(listener);
	}
	
	/**
	 * Adds a new entry to the history stack. If the history is empty, the entry is also set as the construct entry of the history.
	 * The object id of the history stack is used to set the objectId of the entry.
	 * @param entry
	 */
	public void addEntry(final HistoryEntry entry) {
		if (history.isEmpty()) {
			// Only the first entry added to an empty history becomes the construct entry. Removing
			// or clearing entries never resets it.
			constructEntry = entry;
		}
		
		// Stack listeners are notified by push before the object id is set on the entry.
		history.push(entry);
		entry.setObjectId(objectPersistenceId);
	}

	/**
	 * You can remove an entry from the history. Beware that this method uses the equals method to determine what elements should be removed. Hence all equal entries will be removed.
	 * @param entry
	 */
	public void removeEntry(HistoryEntry entry) {
		// Entries equal by date, description, parameters and referred objects are all removed,
		// even if their comments or users differ.
		history.removeElement(entry);		
	}
	
	/**
	 * Returns the construct entry. This entry can also be found in the ordinary entry list. There is no guarantee that the entry is not null.
	 * @return
	 */
	public HistoryEntry getConstructEntry() {
		return constructEntry;
	}
	
	/**
	 * Sets the construct entry of the history.
	 * @param entry
	 */
	public void setConstructEntry(HistoryEntry entry) {
		constructEntry = entry;
	}

	/**
	 * Sets the object persistence id of this history and sets it as the object id of every entry in the stack.
	 * @param objectPersistenceId
	 */
	public void setObjectPersistenceId(String objectPersistenceId) {
		this.objectPersistenceId = objectPersistenceId;
		Iterator<HistoryEntry> i = history.iterator();
		while (i.hasNext()) {
			HistoryEntry historyEntry = i.next();
			historyEntry.setObjectId(objectPersistenceId);
		}		
	}

	/**
	 * clears the history.
	 */
	public void clear() {
		history.clear();		
	}

	/**
	 * Returns true if the history has no entries.
	 * @return
	 */
	public boolean isEmpty() {
		return history.isEmpty();
	}

	/**
	 * Returns an unmodifiable list of all the entries
	 * @return
	 */
	public List<HistoryEntry> getEntries() {
		return Collections.unmodifiableList(history.getStackContents());
	}
	
	/**
	 * Sets the list of entries. The assumption is that the entry list contains the entries in the order of first added to last added.
	 * Each entry gets the object persistence id of this history as its object id.
	 * @param entries
	 */
	public void setEntries(Collection<HistoryEntry> entries) {
		// Clearing fires one stack event and each push fires another. The object id is set before
		// each push, so listeners see it. The construct entry is left unchanged.
		history.clear();
		for (Iterator<HistoryEntry> it = entries.iterator(); it.hasNext();) {
			HistoryEntry historyEntry = it.next();
			historyEntry.setObjectId(objectPersistenceId);
			history.push(historyEntry);
		}
	}

	/**
	 * Adds a listener that will get notified if a comment is changed on an entry
	 * @param listener
	 */
	public void addCommentListener(HistoryEntry.EntryCommentListener listener) {
		Iterator<HistoryEntry> iterator = history.iterator();
		while (iterator.hasNext()) {
			HistoryEntry historyEntry = (HistoryEntry) iterator.next();
			historyEntry.addCommentListener(listener);
		}
	}

	/**
	 * Clears the comment listeners on all the entries
	 */
	public void clearCommentListners() {
		Iterator<HistoryEntry> iterator = history.iterator();
		while (iterator.hasNext()) {
			HistoryEntry historyEntry = (HistoryEntry) iterator.next();
			historyEntry.clearCommentListeners();
		}
	}
	
	/**
	 * Creates a clone of this history with a cloned construct entry and a cloned stack.
	 * @return The clone
	 */
	@Override
	@Deprecated
	public Object clone() {
		History newHistory = null;
		try {
			newHistory = (History) super.clone();
			if (constructEntry != null) {
				newHistory.constructEntry = (HistoryEntry) constructEntry.clone();
			}
			// ClcStack.clone copies only the list, so both histories share the same HistoryEntry
			// objects and the same stack listeners.
			newHistory.history = (ClcStack<HistoryEntry>) history.clone();
		} catch (CloneNotSupportedException e) {
			LOGGER.error("",e);
		}
		return newHistory;

	}
	
	
	public History() {
		// With this constructor the persistence id stays null, so added entries get a null object
		// id.
		history = new ClcStack<HistoryEntry>();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		HistoryValue hv = new HistoryValue();
		// Only the stack is handed to the replacement.
		hv.history = this.history;
		return hv;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		HistoryValue hv = (HistoryValue) value;
		this.history = (ClcStack<HistoryEntry>) hv.history;
		
		if (history != null && !history.isEmpty()) {
			// The construct entry is rebuilt as the bottom element, the first one added. A null or
			// empty stack leaves it unchanged.
			this.constructEntry = history.getStackContents().get(0);
		}
	}
}
