/*
 * Assigns small integer indexes to read groups, keyed by id, so a group can be stored as an int
 * and looked up later. Both add and indexOf register unseen ids. Index 0 always stands for the
 * null group, and real groups count from 1 in insertion order. The list and map are created lazily
 * on the first add and kept in step: list position i holds the group with index i + 1.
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

  private List<ReadGroup>            readGroups;
  private Map<ReadGroupId, Integer>  idToIndex;

  private void ensureInitialized() {
    if (readGroups == null) {
      readGroups = new ArrayList<>(1);
      idToIndex = new HashMap<>(1);
    }
  }

  // Index 0 is reserved for the null read group; real groups start at 1
  public int add(ReadGroup readGroup) {
    if (readGroup == null) {
      return 0;
    }

    ensureInitialized();
    // Lookup is by id only, so a second, different group with an already seen id gets the first
    // one's index and is not stored. Example: adding A gives 1, adding B gives 2, and a different
    // group with A's id gives 1.
    Integer index = idToIndex.get(readGroup.getId());
    if (index == null) {
      // The list size before the append plus one, so the new group's list position is its index
      // minus one.
      index = readGroups.size() + 1;
      idToIndex.put(readGroup.getId(), index);
      readGroups.add(readGroup);
    }
    return index;
  }

  public List<ReadGroup> getReadGroups() {
    if (readGroups == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(readGroups);
  }

  public boolean indexes(ReadGroup readGroup) {
    if (readGroup == null) {
      // Null counts as indexed because index 0 always means it.
      return true;
    }
    if (idToIndex == null) {
      return false;
    }

    return idToIndex.get(readGroup.getId()) != null;
  }

  @Override
  public int indexOf(ReadGroup readGroup) {
    // Registers the group if it is unseen, so a plain lookup can grow the indexer.
    return add(readGroup);
  }

  public void clear() {
    // Empties the collections without dropping them; the next add starts again at 1.
    if (idToIndex != null) {
      idToIndex.clear();
    }
    if (readGroups != null) {
      readGroups.clear();
    }
  }

  @Override
  public ReadGroup getReadGroup(int index) {
    if (index == 0) {
      return null;
    }

    // The count includes the null slot: with two groups it is 3, and the valid indexes run from 0
    // to 2.
    int count = getReadGroupCount();

    if (index < 0 || index >= count) {
      throw new IndexOutOfBoundsException("index: '" + index + "' out of range: '[0, " + count + "['");
    }

    return readGroups.get(index - 1);
  }

  @Override
  public boolean hasIndex(int index) {
    return(0 <= index && index < getReadGroupCount());
  }

  private int getReadGroupCount() {
    return 1 + (readGroups == null ? 0 : readGroups.size());
  }

  @Override
  public Iterator<ReadGroup> iterator() {
    if (readGroups == null) {
      // Iterates only the stored groups, never the null slot at index 0.
      return IteratorTools.getEmptyIterator();
    } else {
      return readGroups.iterator();
    }
  }

  @Override
  public String toString() {
    return "ReadGroupIndexerImpl [readGroups=" + readGroups + "]";
  }
}
