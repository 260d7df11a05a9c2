/*
 * Keys for p-value variants that a Tag stores as Double: the P_VALUE default plus FDR and
 * Bonferroni entries.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import java.util.Arrays;

public enum PValueTagPropertyEnum implements TagPropertyEnum<Double>
{
	
		P_VALUE("P-value"),
		FDR_CORRECTED("FDR p-value"),
		BONFERRONI_CORRECTED("Bonferroni"),
		;

		String name;
		PValueTagPropertyEnum(String name)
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

		public static PValueTagPropertyEnum getDefault()
		{
			return P_VALUE;
		}
		
		public static PValueTagPropertyEnum valueOfName(String name)
		{
			// Needs the exact display name, for example "FDR p-value" and not "FDR_CORRECTED";
			// otherwise get() throws NoSuchElementException.
			return Arrays.stream(PValueTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
		}

}
