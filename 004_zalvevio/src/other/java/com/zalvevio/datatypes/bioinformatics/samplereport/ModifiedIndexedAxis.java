/*
 * Axis whose positions from minIndex onward map to caller-given label strings. It is derived from
 * an IndexedAxis, copying that axis's name and description and prefixing its id with
 * "ModifiedIndexedAxis_". Labels are looked up by offset from minIndex, and the axis serializes
 * through ModifiedIndexedAxisValue and REPLACER.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.AbstractAxisValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class ModifiedIndexedAxis extends AbstractAxis implements Replaceable {

	final long minIndex;
	final long maxIndex;
	
	final String[] userStrings;
	
	public ModifiedIndexedAxis(long minIndex, long maxIndex, String[] userStrings, IndexedAxis source) {
		super("ModifiedIndexedAxis_"+source.getId(), source.getName(), source.getDescription());
		// Requires exactly maxIndex - minIndex labels: minIndex 2 and maxIndex 5 need three
		// strings.
		if(maxIndex-minIndex!=userStrings.length) {
			throw new IllegalArgumentException("Invalid userStrings. There need to be a string for every index");
		}
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		// The array is stored as given, and writeReplace passes the same array on.
		this.userStrings = userStrings;
	}
	
	private ModifiedIndexedAxis(ModifiedIndexedAxisValue value) {
		super(value.id, value.name, value.description);
		this.minIndex = value.minIndex;
		this.maxIndex = value.maxIndex;
		this.userStrings = value.userStrings;
	}
	
	public Class<?> getObjectType() {
		return String.class;
	}

	public Long getMinIndex() {
		return minIndex;
	}

	public Long getMaxIndex() {
		return maxIndex;
	}

	@Override
	public Object getObject(long position) {
		// Position minus minIndex gives the array slot: with minIndex 2, position 4 reads
		// userStrings[2].
		int pos = (int) (position-minIndex);
		return userStrings[pos];
	}

	/**
	 * Same lookup as getObject, typed as String.
	 */
	public String getUserString(long position) {
		int pos = (int) (position-minIndex);
		return userStrings[pos];
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {

		ModifiedIndexedAxisValue value = new ModifiedIndexedAxisValue();
		super.fillValue((AbstractAxisValue) value);
		value.minIndex = minIndex;
		value.maxIndex = maxIndex;
		value.userStrings = userStrings;
		return value;
	}

	@Override
	public void restoreState(Object replacement) throws ObjectStreamException {
		// Restoring in place always throws; REPLACER rebuilds the axis through the private
		// constructor instead.
		throw new UnsupportedOperationException();
	}
	
	static final Replacer<?> REPLACER = new AbstractReplacer<ModifiedIndexedAxisValue>(ModifiedIndexedAxis.class, ModifiedIndexedAxisValue.class)
	{
		@Override
		public Replaceable getReplacementFor(ModifiedIndexedAxisValue value)
		{
			return new ModifiedIndexedAxis(value);
		}
	};

	
	/**
	 * Compares id, name, description, both bounds and every label; other must be non-null.
	 */
	public boolean sameContentsAs(ModifiedIndexedAxis other)
	{
		if(this==other)
			return true;
		if(other.getClass() != this.getClass())
			return false;
		if(!getId().equals(other.getId()))
			return false;
		if(!getName().equals(other.getName()))
			return false;
		if(!getDescription().equals(other.getDescription()))
			return false;
		if(minIndex != other.minIndex)
			return false;
		if(maxIndex != other.maxIndex)
			return false;
		if(!Arrays.equals(userStrings, other.userStrings))
			return false;
		
		return true;
	}



	
}
