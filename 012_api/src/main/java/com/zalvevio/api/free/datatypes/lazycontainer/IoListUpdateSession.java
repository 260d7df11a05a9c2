package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;

/**
 * The IoListUpdateSession is a cursor for an AbstractLazyIoList<E>. It is not safe
 * to use in a multi threaded environment.
 *
 * It keeps a block cursor and checks the block in when it has been modified
 * and the session moves to another block or is closed.
 */
public final class IoListUpdateSession<E> {

	/**
	 * The list size at creation time.
	 */
	private final int size;

	/**
	 * The IoList to modify.
	 */
	private final AbstractLazyIoList<E> list;

	/**
	 * The block cursor to use.
	 */
	private AbstractLazyIoList<E>.BlockCursor cursor;

	/**
	 * Whether the block contained by the cursor is dirty and must be checked
	 * in.
	 */
	private boolean isBlockDirty;

	/**
	 * Creates a new instance of IoListUpdateSession for an AbstractLazyIoList.
	 *
	 * @param list the list to update
	 */
	public static <E> IoListUpdateSession<E> newInstanceFor(final AbstractLazyIoList<E> list) {
		return new IoListUpdateSession<E>(list);
	}

	/**
	 * Constructs a new Update session.
	 */
	private IoListUpdateSession(final AbstractLazyIoList<E> list) {
		this.list = list;
		// The size is fixed here; index checks use it, not the list's current size.
		this.size = list.size();
	}

	/**
	 * Returns the size of the IoList at the time the session was created.
	 */
	public int size() {
		return size;
	}

	/**
	 * Returns the element at index
	 *
	 * @param index the index to get
	 */
	public E get(final int index) {
		IndexOutOfBoundsExceptions.checkIndex(index, size);
		ensureCursorOn(index);
		return cursor.get(index);
	}

	/**
	 * Sets element index in the list.
	 *
	 * @param index the index to modify
	 * @param element the element to set
	 */
	public E set(final int index, final E element) {
		IndexOutOfBoundsExceptions.checkIndex(index, size);
		ensureCursorOn(index);
		// Marked dirty before the write, so the block is checked in when the cursor moves away or
		// the session closes.
		isBlockDirty = true;
		return cursor.set(index, element);
	}

	/**
	 * Checks if the cursor contains the index and otherwise checks in
	 * a dirty block and gets a new cursor.
	 */
	private void ensureCursorOn(final int index) {
		if (cursor != null) {
			if (cursor.containsIndex(index)) {
				return;
			} else {
				// This cursor does not contain the wanted index
				// We must test for a dirty block
				if (isBlockDirty) {
					// The dirty block is checked in before the cursor is replaced. After
					// replacement the session holds no reference to the old cursor.
					cursor.checkIn();
					isBlockDirty = false;
				}
			}
		}
		// The new cursor must be set up
		cursor = list.getBlockCursorFor(index);
	}


	/**
	 * Closes the IoListUpdateSession. Checks in the contained block if modified.
	 */
	public void close() {
		// After close, the next get or set fetches a fresh cursor. A second close has no effect.
		if (isBlockDirty) {
			cursor.checkIn();
		}
		cursor = null;
		isBlockDirty = false;
	}

}
