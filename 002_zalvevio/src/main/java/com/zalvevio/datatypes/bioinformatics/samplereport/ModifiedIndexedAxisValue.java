/*
 * Serialized form of ModifiedIndexedAxis: index bounds and one label per index, beside the
 * inherited axis fields.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.bioinformatics.samplereport.AbstractIndexedAxisValue;

public class ModifiedIndexedAxisValue extends AbstractIndexedAxisValue
{
	private static final long serialVersionUID = 1L;
	public long minIndex;
	public long maxIndex;
	public String[] userStrings;
}
