/*
 * Holds a named URL reference and serializes by substitution: writeReplace copies name and url
 * into a ClcUrlBeanImplValue, and restoreState copies them back from one. The persistence
 * structure is transient and is not carried by that value object, so after restoreState it stays
 * null. Equality and hashing use only name and url, compared null-tolerantly, so beans with
 * different persistence structures are equal.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.algorithm.ClcUrlBeanImplValue;

import java.io.ObjectStreamException;

/**
 * An implementation of the ClcUrlBean interface.
 */
public class ClcUrlBeanImpl implements Replaceable, ClcUrlBean
{
	private String name;
	private String url;
	private transient PersistenceStructure persistenceStructure;

	public ClcUrlBeanImpl(String name, String url, PersistenceStructure persistence)
	{
		super();
		this.name = name;
		this.url = url;
		// A ClcObject is replaced by its object holder; any other value, including null, is stored
		// unchanged.
		if (persistence instanceof ClcObject)
		{
			this.persistenceStructure = ((ClcObject) persistence).getObjectHolder();
		} else
		{
			this.persistenceStructure = persistence;
		}
	}

	/**
	 * Create a new, generic ClcUrlBean.
	 */
	public ClcUrlBeanImpl()
	{

	}

	public ClcUrlBeanImpl(String name, String url)
	{
		this(name, url, null);
	}

	public PersistenceStructure getPersistenceStructure()
	{
		return persistenceStructure;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		// The check is against the interface, so any ClcUrlBean implementation with the same name
		// and url compares equal to this one.
		if (!(o instanceof ClcUrlBean))
		{
			return false;
		}
		ClcUrlBean c = (ClcUrlBean) (o);
		return Null.equals(name, c.getName()) && Null.equals(url, c.getUrl());
	}

	/**
	 * @return a hash value for this object.
	 */
	public int hashCode()
	{
		int result = 19;
		result = 31 * result + Null.hashCode(name);
		result = 31 * result + Null.hashCode(url);
		return result;
	}

	/**
	 * @return a readable string representation of this object.
	 */
	public String toString()
	{
		return "Name: " + name + ", Url: " + url;
	}

	public Object writeReplace() throws ObjectStreamException
	{
		ClcUrlBeanImplValue dest = new ClcUrlBeanImplValue();
		dest.name = name;
		dest.url = url;
		return dest;
	}

	public void restoreState(Object state) throws ObjectStreamException
	{
		ClcUrlBeanImplValue bv = (ClcUrlBeanImplValue) state;
		name = bv.name;
		url = bv.url;
	}

}
