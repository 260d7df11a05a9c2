package com.zalvevio.progene.base.workflow.control.iterateunit;

import java.util.List;

/**
 * A list of indexed iterate units.
 *
 * @param <T>
 */
public class IndexedUnitList<T>
{
	private final List<IndexedUnit<T>> indexedUnits;

	public IndexedUnitList( List<IndexedUnit<T>> indexedUnits )
	{
		this.indexedUnits = indexedUnits;
	}

	public List<IndexedUnit<T>> getIndexedUnits()
	{
		return indexedUnits;
	}
}
