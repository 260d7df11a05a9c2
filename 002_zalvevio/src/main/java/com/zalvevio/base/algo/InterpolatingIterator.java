/*
 * Produces one double per base position from 0 to chromosomeLength - 1. Each value is interpolated
 * linearly between sorted data points, with an implicit point of value 0 at position 0 and a
 * sentinel of value 0 at chromosomeLength. An empty list yields all zeros.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.iterator.DoubleIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class InterpolatingIterator implements DoubleIterator
{
	DataPoint previous;
	DataPoint next;
	int position;
	final int chromosomeLength;
	final List values;
	final Iterator valuesIterator;

	final TracksImporter outer;

	InterpolatingIterator(final TracksImporter outer, final int chromosomeLength, final List values, final Iterator valuesIterator)
	{
		this.outer = outer;
		this.chromosomeLength = chromosomeLength;
		this.values = values;
		this.valuesIterator = valuesIterator;
		// The fields must be assigned before this point, because nextPoint reads valuesIterator
		// and chromosomeLength.
		previous = new DataPoint(0, 0.0D);
		next = nextPoint();
		position = 0;
	}

	@Override
	public boolean hasNext()
	{
		return position < chromosomeLength;
	}

	@Override
	public double next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		if (values.size() == 0)
		{
			++position;
			return 0.0D;
		}
		// For duplicate positions, the first point's value is returned and the later points at
		// that position are skipped, so points at 5 with 1.0 and 3.0 give 1.0.
		if (position == next.position)
		{
			// On a data point: take its value and skip any further points at the same position
			previous = next;
			while (position != chromosomeLength && position == next.position)
				next = nextPoint();
			++position;
			return previous.value;
		}

		// With previous at (0, 0.0) and next at (10, 5.0), delta is 0.5, so position 4 yields 2.0.
		// Points must be in ascending order so that next.position is beyond previous.position
		// here.
		final double delta = ((double) next.value - previous.value) / ((double) next.position - previous.position);
		final double value = previous.value + (position - previous.position) * delta;
		++position;
		return value;
	}

	private DataPoint nextPoint()
	{
		if (valuesIterator.hasNext())
			return (DataPoint) valuesIterator.next();
		else
			return new DataPoint(chromosomeLength, 0.0D);
	}
}
