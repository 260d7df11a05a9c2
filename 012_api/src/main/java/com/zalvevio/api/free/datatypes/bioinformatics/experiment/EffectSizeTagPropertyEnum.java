/*
 * Keys for effect-size values that a Tag stores as Double, with FOLD_CHANGE as the default.
 * valueOfName resolves only an exact display name.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import java.util.Arrays;

public enum EffectSizeTagPropertyEnum implements TagPropertyEnum<Double>
{
			
			FOLD_CHANGE("Fold change"),
			LOG2_FOLD_CHANGE("Log\u2082 fold change"),
			;

	private final String name;
		
		EffectSizeTagPropertyEnum(String name)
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

		public static EffectSizeTagPropertyEnum getDefault()
		{
			return FOLD_CHANGE;
		}
		
		public static EffectSizeTagPropertyEnum valueOfName(String name)
		{
			return Arrays.stream(EffectSizeTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
		}
}
