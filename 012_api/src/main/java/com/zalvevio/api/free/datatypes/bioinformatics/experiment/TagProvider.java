package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;

import java.util.Iterator;
import java.util.List;

public interface TagProvider
{
	
	public TagProviderObject getObject();

	public Iterator<Tag> getTagIterator();

	/**
	 * Tests whether the tag providers are comparable, i.e. have the same
	 * number of tags and the same tag names in the same order
	 * @param other The other tag provider.
	 * @return true iff the providers are comparable.
	 */
	public default boolean compatibleWith(TagProvider other)
	{
		// Tag names are never null, so the equals call cannot throw; two empty providers are
		// compatible.
		if(other == null)
			return false;
	    Iterator<Tag> itr = getTagIterator();
	    Iterator<Tag> otherItr = other.getTagIterator();
	    while(itr.hasNext() && otherItr.hasNext())
	    {
	      if(!itr.next().getName().equals(otherItr.next().getName()))
	    	  return false;
	    }
	    // Tags are counted as well as named: the lists match only if both iterators are exhausted
	    // together.
	    return !(itr.hasNext() || otherItr.hasNext());
	}

	/**
	 * Produces one entry per tag in iterator order, with null where a tag has no value for level.
	 */
	public default <V, T extends Enum<T> & TagPropertyEnum<V>> List<V> getColumn(T level)
	{
		Iterator<Tag> itr = getTagIterator();
		List<V> list = CreateList.of();
		while(itr.hasNext())
		{
			Tag tag = itr.next();
			V value = tag.getValue(level);
			list.add(value);
		}
		return list;
	}

	/**
	 * Same as getColumn(level), but stored or missing nulls become defaultValue.
	 */
	public default <V, T extends Enum<T> & TagPropertyEnum<V>> List<V> getColumn(T level, V defaultValue)
	{
		Iterator<Tag> itr = getTagIterator();
		List<V> list = CreateList.of();
		itr.forEachRemaining((Tag x) -> list.add(x.getValue(level, defaultValue)));
		return list;
		}

	public default List<String> getNames()
	{
		Iterator<Tag> itr = getTagIterator();
		List<String> list = CreateList.of();
		itr.forEachRemaining((Tag x) -> list.add(x.getName()));
		return list;
	}

}
