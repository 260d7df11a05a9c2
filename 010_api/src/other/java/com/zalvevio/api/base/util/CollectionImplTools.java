package com.zalvevio.api.base.util;

import java.lang.reflect.Array;
import java.util.Iterator;

final class CollectionImplTools
{
	private CollectionImplTools() 
	{}
	

	/* fills a new array with the next size elements
	 * of the iterator */

	final static Object[] toArray(final Iterator<?> it,
							      final int         size)
	{
		final Object[] res = new Object[size];

		for (int i=0; i<res.length; i++)
		{
			res[i] = it.next();
		}

		return(res);
	}


	/* fills the supplied array, or a new one of the same
	 * component type if it is too small; a larger array
	 * gets a null after the last element */

	final static <T> T[] toArray(final T[] a,
			                     final Iterator<?> it,
					             final int         size)
	{
		T[] r = a;

		if (a.length < size)
		{
			r = (T[])Array.newInstance(a.getClass().getComponentType(),
											size);
		}

		for (int i=0; i<size; i++)
		{
			r[i] = (T)it.next();
		}

		if (r.length > size)
		{
			r[size] = null;
		}

		return(r);
	}

}
