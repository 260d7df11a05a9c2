/*
 * Count axis for sample reports that holds only an id, a name and a description, turned into a
 * CountAxisValue for serialization.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.CountAxisValue;

import java.io.ObjectStreamException;

final class CountAxisImpl extends AbstractSampleReportItem implements CountAxis, Replaceable
{

	CountAxisImpl(final String id, final String name, final String description)
	{
		super(id, name, description);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final CountAxisValue value = new CountAxisValue();
		super.fillValue(value);
		return value;
	}

	@Override
	public void restoreState(final Object replacement) throws ObjectStreamException
	{
		// Restoring in place always throws. REPLACER instead builds a new instance from the
		// value's id, name and description.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<CountAxisValue>(CountAxisImpl.class, CountAxisValue.class)
	{

		@Override
		public Replaceable getReplacementFor(final CountAxisValue value)
		{
			return new CountAxisImpl(value.id, value.name, value.description);
		}

	};

}
