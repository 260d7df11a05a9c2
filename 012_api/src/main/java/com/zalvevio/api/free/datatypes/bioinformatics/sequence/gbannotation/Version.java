/*
 * Wraps an optional version string, prints it as a "VERSION" line with the value wrapped from
 * column 12, and compares instances by that string alone. For serialization, writeReplace swaps
 * the object for a VersionValue holding the string, and restoreState copies it back into an
 * instance made with the no-argument constructor.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.VersionValue;

import java.io.ObjectStreamException;

/**
 * Immutable
 * Store version
 */
public final class Version implements Replaceable
{
	/**
	 * Constructor
	 *
	 * @param version the version
	 */
	public Version(String version)
	{
		this.version = version;
	}

	/**
	 * Version
	 *
	 * @return String
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * To string
	 *
	 * @return String
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		// A null version yields an empty string rather than a labelled line with no value.
		if (getVersion() != null)
		{
			b.append(StringTools.formatToWidth("VERSION", 12));
   		b.append(StringTools.formatWrapped(getVersion(), 12, false));
   		b.append(Platform.getLineSeparator());
		}
   	return b.toString();
	}

	/**
	 * Equals
	 *
	 * @return boolean
	 */
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (!(o instanceof Version))
		{
			return false;
		}
		else
		{
			Version v = (Version) o;
			// Equality rests only on the version string, which matches what hashCode below hashes.
			return Null.equals(version, v.version);
		}
	}

	/**
	 * Hashcode
	 *
	 * @return int
	 */
	public int hashCode()
	{
		return Null.hashCode(version);
	}

	//***************************************************************************
	//**	Process the default constructor and setter methods for serialization
	//***************************************************************************
   	static final long serialVersionUID = 8730667848291191138L;
	private String version;
	public Version() {}
	public Object writeReplace() throws ObjectStreamException
	{
		VersionValue v = new VersionValue();
		v.version = version;
		return v;
	}
	public void restoreState(Object o)
	{
		// Any argument that is not a VersionValue causes a ClassCastException here.
		version = ((VersionValue) o).version;
	}
}
