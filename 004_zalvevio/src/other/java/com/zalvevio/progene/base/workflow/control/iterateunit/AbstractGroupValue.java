/*
 * Base for group values that forbids direct comparison: equals and hashCode both throw and are
 * final. Callers compare through getEquality, whose default key compares only the getValue
 * strings. Subclasses may return a different key, for example an identity-based one. A key of one
 * kind never equals a key of another kind, because of the instanceof check.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;

public abstract class AbstractGroupValue implements GroupValue
{
	public static interface Equality
	{
		@Override
		int hashCode();

		@Override
		boolean equals( Object obj );
	}

	/**
	 * Created once per instance, so getEquality returns the same key object on every call.
	 */
	private final EqualityKey equalityKey = new EqualityKey();

	private class EqualityKey implements Equality
	{
		private AbstractGroupValue getOwner()
		{
			return AbstractGroupValue.this;
		}

		@Override
		public int hashCode()
		{
			// Only the value string is hashed, which matches equals. The column name is ignored,
			// so ("Sample","A") and ("Batch","A") produce equal keys.
			return getValue().hashCode();
		}

		@Override
		public boolean equals( Object obj )
		{
			if ( obj instanceof EqualityKey )
			{
				AbstractGroupValue owner = ( (EqualityKey) obj ).getOwner();
				return getValue().equals( owner.getValue() );
			}
			else
				return false;
		}

		@Override
		public String toString()
		{
			return getValue();
		}
	}

	@Override
	public final int hashCode()
	{
		// Throwing here means a group value placed directly in a HashSet or used as a HashMap key
		// fails at once instead of misbehaving silently.
		throw new UnsupportedOperationException( "hashCode is not supported directly on object, use getEquality" );
	}

	@Override
	public final boolean equals( Object obj )
	{
		throw new UnsupportedOperationException( "equals is not supported directly on object, use getEquality" );
	}

	public Equality getEquality()
	{
		return equalityKey;
	}


	public boolean sameAs( AbstractGroupValue other )
	{
		// Uses this value's key, so the result follows this subclass's getEquality rules.
		return this.getEquality().equals( other.getEquality() );
	}

	@Override
	public String toString()
	{
		return getValue() + " (" + getColumnName() + ")";
	}
}
