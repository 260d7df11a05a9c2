package com.zalvevio.api.base.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Helpers for the old {@link Enumeration} interface.
 */
public final class EnumerationTools {

	private EnumerationTools() {
	}

	public static <E> Enumeration<E> emptyEnumeration() {
		return Collections.emptyEnumeration();
	}

	/**
	 * @return an enumeration that reads the given iterator.
	 */
	public static <E> Enumeration<E> asEnumeration(final Iterator<? extends E> iterator) {
		return new Enumeration<E>() {

			@Override
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			@Override
			public E nextElement() {
				return iterator.next();
			}
		};
	}

}
