/*
 * Gives each distinct read group id a 1-based index, keeps 0 for a null read group, and maps
 * indexes back to read groups. The list and map are created on the first non-null add, and list
 * position i holds the group with index i + 1. indexOf adds unknown groups as it looks them up.
 * clearIndexes empties only the map and keeps the list, so a group added afterwards gets an index
 * after the existing entries.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ReadGroupIndexerImpl implements Iterable<ReadGroup>, ReadGroupIndexer {

	private List<ReadGroup> readGroups;
	private Map<ReadGroupId, Integer> readGroupIndexes;

	private void ensureInitialized() {
		if (readGroups == null) {
			readGroups = new ArrayList<ReadGroup>(1);
			readGroupIndexes = new HashMap<ReadGroupId, Integer>(1);
		}
	}

	public int addOrGetIndex(final ReadGroup readGroup) {
		if (readGroup == null)
			return 0;
		ensureInitialized();
		// Lookup uses the id alone, so a second read group with the same id but other fields gets
		// the first one's index and is not stored.
		Integer index = readGroupIndexes.get(readGroup.getId());
		if (index == null) {
			// size() + 1 because index 0 is reserved for null: the first group gets 1, the second
			// gets 2.
			index = readGroups.size() + 1;
			readGroupIndexes.put(readGroup.getId(), index);
			readGroups.add(readGroup);
		}
		return index.intValue();
	}

	public List<ReadGroup> getReadGroups() {
		if (this.readGroups == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(this.readGroups);
	}

	public boolean indexes(final ReadGroup readGroup) {
		// Null counts as indexed because it always maps to 0; any other group counts only while
		// its id is in the map.
		if (readGroup == null)
			return true;
		if (this.readGroupIndexes == null)
			return false;
		return this.readGroupIndexes.get(readGroup.getId()) != null;
	}

	@Override
	public int indexOf(ReadGroup readGroup) {
		// Not a pure lookup: an unseen read group is added here and gets the next index.
		return addOrGetIndex(readGroup);
	}

	public void clearIndexes() {
		if (readGroupIndexes != null) {
			readGroupIndexes.clear();
		}
	}

	@Override
	public ReadGroup getReadGroup(int index) {
		if (index == 0)
			return null;
		// getIndexCount adds one slot for null, so with two groups the valid indexes are 0 to 2
		// and 3 throws.
		final int size = getIndexCount();
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index: '" + index + "' out of range: '[0, " + size + "['");
		return readGroups.get(index - 1);
	}

	@Override
	public boolean hasIndex(int index) {
		return 0 <= index && index < getIndexCount();
	}

	private int getIndexCount() {
		return 1 + ((readGroups == null) ? 0 : readGroups.size());
	}

	@Override
	public Iterator<ReadGroup> iterator() {
		if (readGroups == null)
			return IteratorTools.getEmptyIterator();
		return readGroups.iterator();
	}

	@Override
	public String toString() {
		return "ReadGroupIndexerImpl [readGroups=" + readGroups + "]";
	}

}
