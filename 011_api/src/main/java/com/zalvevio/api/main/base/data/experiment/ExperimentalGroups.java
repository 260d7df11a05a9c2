package com.zalvevio.api.main.base.data.experiment;

import java.util.Collection;

/**
 * Static helpers that turn int arrays, double arrays, object arrays and collections into a Column
 * through Columns.wrap, then store it on the group. The class has no instances.
 */
public final class ExperimentalGroups
{
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ExperimentalGroups()
	{
		super();
	}
	
	/**
	 * Put in a group column with the specified data
	 * @param g The group
	 * @param id The Id of the group column
	 * @param data The data
	 */
	public static void putGroupColumn(ExperimentalGroup g, GroupColumnEnum<Integer> id, int[] data)
	{
		// The id must be typed Integer here, so an int array cannot be stored under a Double
		// column or one of any other type.
		g.putGroupColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a group column with the specified data
	 * @param g The group
	 * @param id The Id of the group column
	 * @param data The data
	 */
	public static void putGroupColumn(ExperimentalGroup g, GroupColumnEnum<Double> id, double[] data)
	{
		g.putGroupColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a group column with the specified data
	 * @param g The group
	 * @param id The Id of the group column
	 * @param data The data
	 */
	public static <T> void putGroupColumn(ExperimentalGroup g, GroupColumnEnum<T> id, T[] data)
	{
		g.putGroupColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a group column with the specified data
	 * @param g The group
	 * @param id The Id of the group column
	 * @param data The data
	 */
	public static <T> void putGroupColumn(ExperimentalGroup g, GroupColumnEnum<T> id, Collection<? extends T> data)
	{
		// The wildcard lets a collection of a subtype fill a column of its supertype, for example
		// a List of Integer under a Number id.
		g.putGroupColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a group column with the specified data
	 * @param g The group
	 * @param id The Id of the group column
	 * @param data The data
	 */
	public static <T> void putGroupColumn(ExperimentalGroup g, GroupColumnEnum<T> id, Column<T> data)
	{
		// Already a Column, so it goes to the group without wrapping.
		g.putGroupColumn(id, data);
	}
	
	/**
	 * Put in a user defined column with the specified data
	 * @param g The group
	 * @param id The Id of the user defined column
	 * @param data The data
	 */
	public static void putCustomColumn(ExperimentalGroup g, CustomColumnEnum<Integer> id, int[] data)
	{
		g.putCustomColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a user defined column with the specified data
	 * @param g The group
	 * @param id The Id of the user defined column
	 * @param data The data
	 */
	public static void putCustomColumn(ExperimentalGroup g, CustomColumnEnum<Double> id, double[] data)
	{
		g.putCustomColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a user defined column with the specified data
	 * @param g The group
	 * @param id The Id of the user defined column
	 * @param data The data
	 */
	public static <T> void putCustomColumn(ExperimentalGroup g, CustomColumnEnum<T> id, T[] data)
	{
		g.putCustomColumn(id, Columns.wrap(data));
	}
	
	/**
	 * Put in a user defined column with the specified data
	 * @param g The group
	 * @param id The Id of the user defined column
	 * @param data The data
	 */
	public static <T> void putCustomColumn(ExperimentalGroup g, CustomColumnEnum<T> id, Column<T> data)
	{
		g.putCustomColumn(id, data);
	}
	
	/**
	 * Put in a user defined column with the specified data
	 * @param g The group
	 * @param id The Id of the user defined column
	 * @param data The data
	 */
	public static <T> void putCustomColumn(ExperimentalGroup g, CustomColumnEnum<T> id, Collection<? extends T> data)
	{
		g.putCustomColumn(id, Columns.wrap(data));
	}
}
