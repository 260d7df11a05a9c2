package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The case of per (workflow) input grouping where the name is used.
 * This gives each failed name getter a different value.
 *
 */
public class InputNameGroupValue extends AbstractGroupValue
{
	/**
	 * Shared by the whole class and never reset, so failure numbers keep rising across all splits
	 * in the process.
	 */
	private final static AtomicInteger failureCounter = new AtomicInteger();

	public final static String INPUT_NAME_COLUMN_LABEL = "Workflow input name";

	private final String name;
	/**
	 * One key per instance, so two values with the same name are still different groups; every
	 * input gets its own group.
	 */
	private final IdentityEquality identityKey = new IdentityEquality();


	/**
	 * Equal only to itself, and it never equals the value-based keys of other group values.
	 */
	private static class IdentityEquality implements Equality
	{
		@Override
		public int hashCode()
		{
			return System.identityHashCode( this );
		}

		@Override
		public boolean equals( Object obj )
		{
			return this == obj;
		}
	}

	private InputNameGroupValue( String inputName )
	{
		if ( inputName == null )
			throw new IllegalArgumentException( "The input name cannot be null" );

		this.name = inputName;
	}

	@Override
	public String getColumnName()
	{
		return INPUT_NAME_COLUMN_LABEL;
	}

	@Override
	public String getValue()
	{
		return name;
	}

	@Override
	public Equality getEquality()
	{
		return identityKey;
	}


	/**
	 * Every call makes a new, distinct group, even for a name already used.
	 */
	public static InputNameGroupValue of( String name )
	{
		return new InputNameGroupValue( name );
	}

	/**
	 * @param object
	 * @return new InputNameGroupValue for successful name retrieval
	 */
	public static InputNameGroupValue ofObject( ClcObject object )
	{
		// A null object name ends in IllegalArgumentException from the constructor.
		String name = object.getName();
		return of( name );
	}

	/**
	 * @param e
	 * @return new InputNameGroupValue for failed name retrieval (unique, but still failing)
	 */
	public static InputNameGroupValue ofFailure( Exception e )
	{
		// The counter makes failure names differ, e.g. the first two failures become "Failed to
		// get name (1)" and "Failed to get name (2)".
		return of( "Failed to get name (" + failureCounter.incrementAndGet() + ")" );
	}



}
