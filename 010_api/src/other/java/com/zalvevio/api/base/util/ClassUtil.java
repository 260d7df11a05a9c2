package com.zalvevio.api.base.util;

import java.lang.reflect.Array;

/**
 *  Utilities for using classes.
 *
 */
public final class ClassUtil
{

// ---- c o n s t r u c t o r ----

	private ClassUtil() 
	{}


// ---- s t a t i c   p u b l i c   m e t h o d s ----

	/**
	 *  Check if object is instance of any of the provided classes.
	 */
	public static boolean isInstanceOfSomeClasses(final Class<?>[] clazzes,
	                                              final Object     object)
	{
		for (int i=0; i<clazzes.length; i++)
		{
		    if (clazzes[i].isInstance(object))
		    {
		        return(true);
		    }
		}
		return(false);
	}
	
	
	/**
	 *  Check if clazz is Class of any of the provided classes.
	 */
	public static boolean isClassOfSomeClasses(final Class<?>[] clazzes,
	                                           final Class<?>   clazz)
	{
		for (int i=0; i<clazzes.length; i++)
		{
		    if (clazzes[i].isAssignableFrom(clazz))
		    {
		        return(true);
		    }
		}
		return(false);
	}
	
	
	/**
	 *  Check if the supplied classes cover all of the objects.
	 *
	 *  Which means that for every object in objects arr there 
	 *  exists a class in clazzes arr which contains this object.
	 */
	public static boolean isInstanceOfSomeClasses(final Class<?>[] clazzes,
	                                              final Object[]   objects)
	{
		for (int i=0; i<objects.length; i++)
		{
		    if (!isInstanceOfSomeClasses(clazzes, objects[i]))
		    {
		        return(false);
		    }
		}
		return(true);
	}
	
	
	/**
	 *  Get classes of the provided objects.
	 */
	public static Class<?>[] getClasses(final Object[] objects)
	{
	    if (objects == null)
	    {
	        return(null);
	    }
	
	    Class<?>[] clazzes = new Class[objects.length];
	    for (int i=0; i<objects.length; i++)
	    {
	        clazzes[i] = objects[i].getClass();
	    }
	    
	    return(clazzes);
	}

	/**
	 *  Cast the supplied object to an array content. The array will
	 *  be of the supplied class type.
	 */
	public static Object arrayCast(Class<?> c, Object[] objects)
	{
		final Object newArr = 
			Array.newInstance(c, objects.length);

		// no copy -- return the original
		if (newArr.getClass().isInstance(objects)) 
		{
			return(objects);
		}

		for (int i=0; i<objects.length; i++)
		{
			Array.set(newArr, i, objects[i]);
		}

		return(newArr);
	}

}
