/*
 * Helpers that treat auxiliary groupings as ordered maps from column to group name. They can
 * filter the groupings to chosen columns, copy them into a map, or prune a map against an ancestor
 * map. The maps used are LinkedHashMaps, which keep the column order given by getColumns.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupingUtils
{

	public static AuxiliaryGroupings filterGroupings( AuxiliaryGroupings auxiliaryGroupings, Collection<String> metadataColumns )
	{
		// A LinkedHashMap keeps the surviving columns in their original order. For example,
		// columns [Sample, Batch, Lane] filtered by {Lane, Sample} stay as [Sample, Lane].
		Map<String, String> buildPrivateMap = new LinkedHashMap<String, String>();
		for ( String column : auxiliaryGroupings.getColumns() )
		{
			if ( metadataColumns.contains( column ) )
				buildPrivateMap.put( column, auxiliaryGroupings.getAuxiliaryGroupName( column ) );
		}

		// An empty result returns the shared EMPTY instance rather than an empty ordered instance.
		return buildPrivateMap.size() > 0 ? new OrderedAuxiliaryGroupings( buildPrivateMap ) : EmptyAuxiliaryGroupings.EMPTY;
	}

	public static Map<String, String> toMap( AuxiliaryGroupings auxiliaryGroupings )
	{
		LinkedHashMap<String, String> auxMap = new LinkedHashMap<String, String>();
		fillMap( auxiliaryGroupings, auxMap );
		return auxMap;
	}

	public static void fillMap( AuxiliaryGroupings auxiliaryGroupings, Map<String, String> map )
	{
		// Existing keys in the map are overwritten by the groupings' names.
		for ( String column : auxiliaryGroupings.getColumns() )
			map.put( column, auxiliaryGroupings.getAuxiliaryGroupName( column ) );
	}

	/**
	 * Removes columns from {@code auxiliaryGroupings} whose value differs from
	 * the value of the same column in {@code anscestorAuxiliaryGroupings}
	 * or that are missing there.
	 *
	 * @param auxiliaryGroupings
	 * @param anscestorAuxiliaryGroupings
	 * @return true if columns were removed
	 */
	public static boolean removeUnchanged( Map<String, String> auxiliaryGroupings, Map<String, String> anscestorAuxiliaryGroupings )
	{
		// Holds the columns to drop. They are removed only after the loop, because removing
		// entries from the map while iterating its entry set would break that iteration.
		Collection<String> common = new ArrayList<String>();

		for ( java.util.Map.Entry<String, String> localEntry : auxiliaryGroupings.entrySet() )
		{
			String column = localEntry.getKey();
			String localValue = localEntry.getValue();

			String ancestorValue = anscestorAuxiliaryGroupings.get( column );
			// A column missing from the ancestor gives null here, so it also counts as differing.
			// Example: local {A=1, B=2, C=5} against ancestor {A=1, B=3} removes B and C, keeps A,
			// and returns true.
			if ( !localValue.equals( ancestorValue ) )
				common.add( column );
		}

		boolean removed = common.size() > 0;
		if ( removed )
		{
			for ( String column : common )
				auxiliaryGroupings.remove( column );
		}

		return removed;
	}
}
