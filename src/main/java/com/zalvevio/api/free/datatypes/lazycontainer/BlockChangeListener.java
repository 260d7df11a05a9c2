package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.Iterator;
import java.util.List;

/**
 * Told by a lazy io list about changes of its blocks, e.g. to keep statistics of the entries per
 * block. Blocks are known by their unique ids.
 *
 * @param <E>
 *          type of the list's entries
 */
public interface BlockChangeListener<E> {

	/**
	 * The list this listener is set on.
	 */
	public void setBlockChangeSubject(AbstractLazyIoList<E> subject);

	/**
	 * A block has been checked in with the given entries.
	 */
	public void blockChanged(String id, List<E> entries);

	/**
	 * All the blocks of the list, as pairs of id and entries; blocks not among them are gone.
	 */
	public void blocksChanged(Iterator<Pair<String, List<E>>> blocks);

	/**
	 * A block has got a new id.
	 */
	public void blockReceivedNewID(String oldID, String newID);

	/**
	 * A block has been discarded.
	 */
	public void blockDiscarded(String id);
}
