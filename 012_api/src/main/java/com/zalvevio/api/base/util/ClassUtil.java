package com.zalvevio.api.base.util;

import java.lang.reflect.Array;

/**
 * Helper methods for working with <code>Class</code>
 * 
 */
public final class ClassUtil 
{

	/** Private constructor of a helper class */
	private ClassUtil() {/* idle */}
	
	/**
	 * <p>
	 * Returns <tt>true</tt> if <tt>obj</tt> implements (or extends) at least
	 * one of the classes in <tt>classes</tt>.
	 * </p>
	 *
	 * @return <code>true</code>      if object <tt>obj</tt> implements or
	 *                                of extends one or more of the classes
	 *                                in <tt>classes</tt>
	 * @exception NullPointerException If a specific array cell is "null" or
	 *                                 null array.
	 */
	public static boolean isInstanceOfSomeClasses(
		Class<?> [] classes,
		Object obj)
	{
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].isInstance(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>
	 * Returns <code>true</code> if <tt>cls</tt> extends or implements at
	 * least one of classes defined in <code>Class<?>[] classes </code>
	 * </p>
	 * @param classes The classes included in this arrasy may NOT be null.
	 * @param cls The class to check.
	 * @exception NullPointerException If a specific array cell is "null" or
	 *                                 null array.
	 */
	public static boolean isClassOfSomeClasses(
		Class<?> [] classes, Class<?> cls) 
	{
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].isAssignableFrom(cls)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>
	 * Returns true if each of the objects is instance of at least <b>one</b>
	 * of the classes listed in <tt>classes</tt>.
	 * </p>
	 * @return Returns true if each of the objects is instance of at least <b>one</b>  
	 * of the classes listed in <tt>classes</tt>. If objects is an empty array this
	 * will be considered true as there by default is no objects which are not matched
	 * @param classes The classes included in this arrasy may NOT be null.
	 * @param objects The objects to check.
	 */
	public static boolean isInstanceOfSomeClasses(Class<?> [] classes, 
			Object[] objects) 
	{
		for (int i = 0; i < objects.length; i++) {
			if (!isInstanceOfSomeClasses(classes, objects[i])) return false;
		}
		return true;
	}
	/**
	 * Get classes of each Object within array.
	 * @return the classes for each object, or null if <tt>objs</tt> is null.
	 */
	public static Class<?>[] getClasses(Object[] objs) 
	{
		if (objs == null) return null;
		Class<?>[] ret = new Class<?>[objs.length];
		for (int i = 0; i < objs.length; i++) {
			ret[i] = objs[i].getClass();
		}
		return ret;
	}
	/**
	 * "Cast" array elements in to elements of type componentType 
	 * Will throw if array contains object incompatible with componentType
	 */
	public static Object arrayCast(Class<?> componentType, Object[] array)
	{
		Object newArray = Array.newInstance(componentType, array.length);
		if (newArray.getClass().isInstance(array)) return array;
		for (int i = 0; i < array.length; i++) {
			Array.set(newArray, i, array[i]);
		}
		return newArray;
	}
}
