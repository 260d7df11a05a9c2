/*
 * Count axis that serializes through a CountAxisValue holding the base axis fields, while REPLACER
 * maps such a value back to a new instance built from its id, name and description; restoreState
 * throws.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.CountAxisValue;

import java.io.ObjectStreamException;

final class CountAxisImpl extends SampleReportAxis implements CountAxis, Replaceable
{
	CountAxisImpl(final String id, final String name, final String desc)
	{
		super( id, name, desc );
	}

	/**
	 * Only the fields copyTo fills are stored, as this class adds no state of its own.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		final CountAxisValue value = new CountAxisValue();
		super.copyTo( value );
		return value;
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<CountAxisValue>(
			CountAxisImpl.class, CountAxisValue.class )
	{
		@Override
		public Replaceable getReplacementFor(final CountAxisValue value)
		{
			return new CountAxisImpl( value.id, value.name, value.description );
		}
	};

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}
}
