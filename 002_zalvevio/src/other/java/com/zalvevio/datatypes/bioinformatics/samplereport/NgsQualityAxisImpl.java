/*
 * Fixed indexed axis over the whole numbers 0 to 64: each index maps to itself as a Byte and is
 * labelled with its number. It serializes through NgsQualityAxisValue, REPLACER rebuilds it from
 * id, name and description, and restoreState throws.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.NgsQualityAxisValue;

import java.io.ObjectStreamException;

final class NgsQualityAxisImpl extends SampleReportIndexedAxis implements Replaceable
{
	NgsQualityAxisImpl(final String id, final String name, final String description)
	{
		super( id, name, description );
	}

	public Long getMinIndex()
	{
		return new Long( 0L );
	}

	public Long getMaxIndex()
	{
		return 64L;
	}

	public Class<Byte> getObjectType()
	{
		return Byte.class;
	}

	@Override
	public Byte getObject(final long index)
	{
		IndexOutOfBoundsExceptions.checkIndexInclusive(index, 0L, 64L );
		// The byte cast leaves every value from 0 to 64 unchanged.
		return (byte) index;
	}

	public String getUserString(final long index)
	{
		// %,d uses the default locale's grouping, though no value in 0 to 64 reaches a thousands
		// separator.
		return String.format("%,d", index);
	}

	public Object writeReplace() throws ObjectStreamException
	{
		final NgsQualityAxisValue value = new NgsQualityAxisValue();
		// Only the indexed-axis fields are stored, since the range and objects are fixed by this
		// class.
		super.copyIndexedTo( value );
		return value;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<NgsQualityAxisValue>( NgsQualityAxisImpl.class, NgsQualityAxisValue.class )
	{
		@Override
		public Replaceable getReplacementFor(final NgsQualityAxisValue value)
		{
			return new NgsQualityAxisImpl( value.id, value.name, value.description );
		}
	};
}
