/*
 * One enum key under which a Tag stores a Chromosome. getDefault returns it, and valueOfName finds
 * it only by the exact name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.Arrays;

public enum ChromosomeTagPropertyEnum implements TagPropertyEnum<Chromosome>
{
	CHROMOSOME("Chromosome"),
	;
	

		String name;
		ChromosomeTagPropertyEnum(String name)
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

		public static ChromosomeTagPropertyEnum getDefault()
		{
			return CHROMOSOME;
		}
		
		public static ChromosomeTagPropertyEnum valueOfName(String name)
		{
			// Any other string, including "chromosome", makes get() throw NoSuchElementException.
			return Arrays.stream(ChromosomeTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
		}

	
}
