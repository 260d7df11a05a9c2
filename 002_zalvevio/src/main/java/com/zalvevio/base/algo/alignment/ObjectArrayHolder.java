/*
 * Exposes an array as a Sized source with indexed access; the array itself is kept, not copied.
 */
package com.zalvevio.base.algo.alignment;

public class ObjectArrayHolder implements Sized
{
private Object[] items;

public ObjectArrayHolder(final Object[] items)
	{
	this.items = items;
	}

@Override
public int size()
	{
	return items.length;
	}

public Object get(final int i)
	{
	return items[i];
	}
}
