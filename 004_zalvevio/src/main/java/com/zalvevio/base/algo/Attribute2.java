package com.zalvevio.base.algo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Holds a name and a non-empty list of values for a GFF attribute that has no dedicated field in
 * GffRecord.
 */
public final class Attribute2 implements Serializable
{
	private static final long serialVersionUID = 2405594989231759503L;

	/** The name of this attribute. */
	private String name;

	/** The values of this attribute. */
	private final List<String> values;

	public Attribute2( final String name, final List<String> values )
	{
		// The list must be non-null and non-empty. It is stored as given, not copied.
		if ( values == null )
			throw new NullPointerException( "values is null" );
		else if ( values.isEmpty() )
			throw new IllegalArgumentException( "values is empty" );

		this.name = name;
		this.values = values;
	}

	/**
	 * Returns the name of this attribute.
	 *
	 * @return the attribute name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the values for this attribute.
	 *
	 * @return attribute values
	 */
	public List<String> getValues()
	{
		return values;
	}

	private void readObject( final ObjectInputStream in ) throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
		// Deserialization creates new strings; interning lets equal names share one instance
		// again, as addAttribute does.
		name = name.intern();
	}
}
