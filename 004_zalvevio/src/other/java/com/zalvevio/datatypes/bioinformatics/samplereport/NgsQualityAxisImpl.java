/*
 * Fixed axis over quality values 0 to 64 inclusive, where each index maps to itself as a Byte.
 * Only the id, name and description vary, and they round-trip through NgsQualityAxisValue and
 * REPLACER.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.NgsQualityAxisValue;

import java.io.ObjectStreamException;

final class NgsQualityAxisImpl extends AbstractAxis implements Replaceable
{

	NgsQualityAxisImpl(final String id, final String name, final String description)
	{
		super(id, name, description);
	}

	public Long getMinIndex()
	{
		return 0L;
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
	public Byte getObject(final long indexValue)
	{
		// Indexes outside 0..64 are rejected before the cast, so the byte always equals the index;
		// for example, 40 gives (byte) 40.
		IndexOutOfBoundsExceptions.checkIndexInclusive(indexValue, 0L, 64L);
		return (byte) indexValue;
	}

	public String getUserString(final long indexValue)
	{
		// No range check here. The value is formatted with locale grouping, so 64 gives "64" and
		// larger values gain separators.
		return String.format("%,d", indexValue);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final NgsQualityAxisValue result = new NgsQualityAxisValue();
		super.fillValue(result);
		return result;
	}

	@Override
	public void restoreState(final Object replacement) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<NgsQualityAxisValue>(NgsQualityAxisImpl.class, NgsQualityAxisValue.class)
	{

		@Override
		public Replaceable getReplacementFor(final NgsQualityAxisValue value)
		{
			return new NgsQualityAxisImpl(value.id, value.name, value.description);
		}

	};

}
