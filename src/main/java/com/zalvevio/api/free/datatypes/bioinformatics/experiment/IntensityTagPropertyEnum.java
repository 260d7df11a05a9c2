package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import java.util.Arrays;

/**
 * The tag property holding the largest of the group means of a statistical comparison.
 */
public enum IntensityTagPropertyEnum implements TagPropertyEnum<Double>
{
	MAX_GROUP_MEANS("Max group means"),
	;

	private final String name;

	IntensityTagPropertyEnum(String name)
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

	public static IntensityTagPropertyEnum getDefault()
	{
		return MAX_GROUP_MEANS;
	}

	/**
	 * An unknown name throws NoSuchElementException instead of returning null.
	 */
	public static IntensityTagPropertyEnum valueOfName(String name)
	{
		return Arrays.stream(IntensityTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
	}
}
