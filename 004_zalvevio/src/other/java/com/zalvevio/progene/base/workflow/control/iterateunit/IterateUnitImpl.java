/*
 * Holds one iterate unit: its grouping definitions and the list of member inputs. Instances are
 * made only through the two factories. The collections are stored exactly as passed, so later
 * changes by the caller show through the getters.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Simple bean-like implementation along the lines of the API.
 *
 *
 * @param <T>
 */
public class IterateUnitImpl<T> implements IterateUnit<T>
{
	private final Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions;
	private final List<T> members;

	private IterateUnitImpl( Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions, List<T> members )
	{
		this.groupingDefinitions = groupingDefinitions;
		this.members = members;
	}

	@Override
	public Collection<? extends IterateUnitGroupingDefinition> getGroupingDefinitions()
	{
		return groupingDefinitions;
	}

	@Override
	public List<T> getMembers()
	{
		return members;
	}

	public boolean isEmpty()
	{
		// Members must be non-null. A unit with definitions but no members reports empty.
		return members.isEmpty();
	}

	@Override
	public String toString()
	{
		// Prints the definition count and the member list, for example "1: [a, b]".
		return "" + groupingDefinitions.size() + ": " + members;
	}

	public static <T> IterateUnitImpl<T> of( IterateUnitGroupingDefinition grogupingDefinition, List<T> members )
	{
		// The single definition is wrapped in an immutable one-element set.
		return new IterateUnitImpl<T>( Collections.singleton( grogupingDefinition ), members );
	}

	public static <T> IterateUnitImpl<T> ofCollection( Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions, List<T> members )
	{
		return new IterateUnitImpl<T>( groupingDefinitions, members );
	}
}
