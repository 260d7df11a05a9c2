/*
 * One enum key under which a Tag stores a Region. getDefault returns it, and valueOfName finds it
 * only by the exact string "Region".
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

public enum RegionTagPropertyEnum implements TagPropertyEnum<Region>
{

	REGION("Region"),
	;
	

		String name;
		RegionTagPropertyEnum(String name)
		{
			this.name = name;
		}
		public String getName()
		{
			return name;
		}
		public String getDescription()
		{
			return name;
		}

		public static RegionTagPropertyEnum getDefault()
		{
			return REGION;
		}
		
		public static RegionTagPropertyEnum valueOfName(String name)
		{
			// Any other string, or null, leaves the stream empty and get() throws
			// NoSuchElementException.
			return Arrays.stream(RegionTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
		}

	
}
