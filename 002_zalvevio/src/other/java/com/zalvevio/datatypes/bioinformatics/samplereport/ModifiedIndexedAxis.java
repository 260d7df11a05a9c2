package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.AbstractAxisValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Indexed axis that takes another axis's name and description and labels each index, counted from
 * minIndex, with a caller-supplied string. getObject and getUserString both return the label at
 * index minus minIndex. It serializes through ModifiedIndexedAxisValue, and REPLACER rebuilds it
 * through the private constructor, which takes the stored fields without the label-count check.
 */
public class ModifiedIndexedAxis extends SampleReportIndexedAxis implements Replaceable
{
	final long minIndex;
	final long maxIndex;
	final String[] userStrings;

	public ModifiedIndexedAxis(final long minIndex, final long maxIndex, final String[] userStrings, final IndexedAxis axis)
	{
		super( "ModifiedIndexedAxis_" + axis.getId(), axis.getName(), axis.getDescription() );
		// Exactly maxIndex - minIndex labels are needed, e.g. minIndex 10 and maxIndex 15 need 5
		// strings, covering indexes 10 to 14.
		if( maxIndex - minIndex != userStrings.length )
			throw new IllegalArgumentException( "Invalid userStrings. There need to be a string for every index" );
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		// The array is kept as given, not copied.
		this.userStrings = userStrings;

	}

	private ModifiedIndexedAxis(final ModifiedIndexedAxisValue value)
	{
		super( value.id, value.name, value.description );
		this.minIndex = value.minIndex;
		this.maxIndex = value.maxIndex;
		this.userStrings = value.userStrings;
	}

	public Class<?> getObjectType()
	{
		return String.class;
	}

	public Long getMinIndex()
	{
		return this.minIndex;
	}

	public Long getMaxIndex()
	{
		return this.maxIndex;
	}

	@Override
	public Object getObject(final long index)
	{
		// Index is shifted by minIndex, e.g. 12 with minIndex 10 reads userStrings[2];
		// out-of-range indexes throw from the array access.
		final int index2 = (int) ( index - this.minIndex );
		return this.userStrings[ index2 ];
	}

	public String getUserString(final long index)
	{
		final int index2 = (int) ( index - this.minIndex );
		return this.userStrings[ index2 ];
	}

	public Object writeReplace() throws ObjectStreamException
	{
		final ModifiedIndexedAxisValue value = new ModifiedIndexedAxisValue();
		super.copyTo( (AbstractAxisValue) value );
		value.minIndex = this.minIndex;
		value.maxIndex = this.maxIndex;
		// The value shares this object's label array.
		value.userStrings = this.userStrings;
		return value;
	}
	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Compares class, id, name, description, both bounds and the labels element by element; a null
	 * other throws at getClass.
	 */
	public boolean sameContentsAs(final ModifiedIndexedAxis other)
	{
		if( this == other )
		{
			return true;
		}
		if( other.getClass() != this.getClass() )
		{
			return false;
		}
		return this.getId().equals( other.getId() ) && this.getName().equals( other.getName() )
				&& this.getDescription().equals( other.getDescription() ) && this.minIndex == other.minIndex
				&& this.maxIndex == other.maxIndex && Arrays.equals( this.userStrings, other.userStrings );
	}
	static final Replacer<?> REPLACER = new AbstractReplacer<ModifiedIndexedAxisValue>( ModifiedIndexedAxis.class, ModifiedIndexedAxisValue.class )
	{
		@Override
		public Replaceable getReplacementFor(final ModifiedIndexedAxisValue value)
		{
			return new ModifiedIndexedAxis( value );
		}
	};
}
