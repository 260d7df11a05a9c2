/*
 * Iterator that can show its next element before taking it, and can be closed.
 */
package com.zalvevio.genomics.base.algo;

import java.util.Iterator;

public interface PeekableIterator<E> extends Iterator<E> {

	E peek();

	void close();
}
