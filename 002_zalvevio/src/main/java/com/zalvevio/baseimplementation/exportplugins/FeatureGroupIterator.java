/*
 * Splits a list already sorted by feature name into groups of adjacent features that share a name,
 * returning one list per group. The constructor reads one feature ahead into nextFeature, and each
 * next() call consumes features until the name changes.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class FeatureGroupIterator implements Iterator<List<Feature>>
{
	final IoList sortedList;
	final Iterator<Feature> features;
	Feature nextFeature;

	FeatureGroupIterator(IoList sortedList)
	{
		this.sortedList = sortedList;
		this.features = sortedList.iterator();
		nextFeature = readNext();
	}

	@Override
	public boolean hasNext()
	{
		return nextFeature != null;
	}

	@Override
	public List<Feature> next() throws NoSuchElementException
	{
		if (!hasNext())
			throw new NoSuchElementException();

		List<Feature> result = CreateList.of(nextFeature);
		String name = nextFeature.getName();
		while (nextFeature != null)
		{
			nextFeature = readNext();
			// A feature with a different name ends the group but stays in nextFeature, so it
			// starts the next group; for example, names A, A, B give [A, A] and then [B].
			if (nextFeature != null && nextFeature.getName().equals(name))
				result.add(nextFeature);
			else
				break;
		}
		return result;
	}

	private Feature readNext() throws NoSuchElementException
	{
		return features.hasNext() ? features.next() : null;

	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
