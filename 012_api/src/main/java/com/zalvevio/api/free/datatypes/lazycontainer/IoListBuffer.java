package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.ArrayList;
import java.util.List;

/**
 * The IoListBuffer collects elements and adds them to the list in batches.
 */
public class IoListBuffer<E> implements Cleanupable {

	/**
	 * The default buffer size.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * The IoList to back up.
	 */
	private final IoList<E> list;

	/**
	 * The buffer to collect values in.
	 */
	private final List<E> buffer;

	/**
	 * The max size of the buffer.
	 */
	private final int bufferSize;

	/**
	 * Constructs an IoListBuffer to a given list.
	 * The buffer size is taken from the list's max block size if
	 * it is an AbstractLazyIoList. Otherwise DEFAULT_BUFFER_SIZE is used.
	 *
	 * @param list the list to buffer
	 */
	public IoListBuffer(final IoList<E> list) {
		// For an AbstractLazyIoList the buffer size equals the list's max block size, so each
		// flush hands over at most one block's worth of elements.
		this(list, (list instanceof AbstractLazyIoList) ? ((AbstractLazyIoList<E>)list).getMaxBlockSize() : DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Constructs an IoListBuffer to a given list with a given buffer size.
	 *
	 * @param list the list to buffer
	 * @param bufferSize the buffer size
	 */
	public IoListBuffer(final IoList<E> list, final int bufferSize) {
		if (bufferSize < 1) {
			throw new IllegalArgumentException("Buffer size must be positive");
		}
		this.list = list;
		this.bufferSize = bufferSize;
		buffer = new ArrayList<E>(bufferSize);
	}

	/**
	 * Adds e to the buffer. The buffer is flushed if buffer size is reached.
	 * @param e the element to append
	 */
	public IoListBuffer<E> add(final E e) {
		// Flushing before the add keeps the buffer at most bufferSize. A full buffer stays pending
		// until the next add, flush or cleanup.
		if (buffer.size() == bufferSize) {
			flush();
		}
		buffer.add(e);
		return this;
	}

	/**
	 * Gets the underlying list.
	 * The underlying list should only be accessed when not buffering.
	 */
	public IoList<E> getList() {
		return list;
	}

	/**
	 * Flushes the buffer to the list.
	 */
	public IoListBuffer<E> flush() {
		if (!buffer.isEmpty()) {
			this.list.addAll(buffer);
			buffer.clear();
		}
		return this;
	}

	/**
	 * The current buffer size.
	 */
	public int size() {
		return buffer.size();
	}

	@Override
	public void cleanup() {
		// Buffered elements must reach the list before the list itself is cleaned up.
		flush();
		list.cleanup();
	}
}
