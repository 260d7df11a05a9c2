/*
 * Immutable pair of an iterate unit and an int index. Neither value is checked when it is stored.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;

/**
 * An iterate unit together with an index.
 *
 * @param <T>
 */
public class IndexedUnit<T>
{
	private final int index;
	private final IterateUnit<T> unit;


	public IndexedUnit( int index, IterateUnit<T> unit )
	{
		this.index = index;
		this.unit = unit;
	}

	public int getIndex()
	{
		return index;
	}

	public IterateUnit<T> getUnit()
	{
		return unit;
	}
}
