/*
 * Iterator that can show its next element without consuming it.
 */
package com.zalvevio.genomics.base.algo.localrealignment.util;

import java.util.Iterator;

public interface PeekableIterator<E> extends Iterator<E> {

	public E peek();

	public void close();
}
