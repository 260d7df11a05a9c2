/*
 * Builds Iterables over zero to three given elements: the empty and single forms return immutable
 * Collections lists, and larger ones delegate to CreateList.
 */
package com.zalvevio.api.base.util;

import java.util.Collections;

public final class Iterate
{
	private Iterate()
	{

	}

	public static <T> Iterable<T> over()
	{
		return Collections.emptyList();
	}

	public static <T> Iterable<T> over(T t)
	{
		return Collections.singletonList(t);
	}

	public static <T> Iterable<T> over(T t1, T t2)
	{
		return CreateList.of(t1, t2);
	}

	public static <T> Iterable<T> over(T t1, T t2, T t3)
	{
		return CreateList.of(t1, t2, t3);
	}
}
