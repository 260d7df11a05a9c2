package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.List;

public class ClassTools
{
	private ClassTools() 
	{}


	/**	check if object is instance of any of the classes provided.	 */
	public static boolean isInstanceOfAny(final Object   obj,
										  final Class<?>...clazzes)
	{
		for (Class<?> clazz : clazzes)
		{
			if (clazz.isInstance(obj))
			{
				return true;
			}
		}
		
		return false;
	}



	/**
	 *  Get the most precise interface that is between the supplied class
	 *  (which is assumed to implement the interface) and the interface class.
	 */
	public static final Class<?> getMostPreciseInterface(final Class<?> aClass,
														 final Class<?> aSuperClass)
	 {
	 	return getMostPreciseInterface(aClass,
	 								   aSuperClass,
	 								   true);
	 }



	/**
	  *  Find the hierarchy between two classes, <code>aClass</code>
	  *  must implement <code>aSuperClass</code> (not super <code>Class</code>).
	  *  Remember that interfaces can extend other interfaces.
	  *
	  *  The list is ordered with the most precise interface first.
	  *
	  *  Example:
	  *  <pre>
	  *  Interfaces
	  *  I1 not extending anything
	  *  I2 extending I1
	  *  I3 extending I2
	  *  I4 not extending anything
	  *
	  *  What we have in the object
	  *  public class C implements I3, I4
	  *
	  *  call getInterfacesBetween(C, I1) --> I3, I2, I1
	  *  </pre>
	  */
	  public static final List<Class<?>> getInterfacesBetween(final Class<?> aClass,
															  final Class<?> aSuperClass)
	  {
	  	if (!aSuperClass.isAssignableFrom(aClass))
	  	{
	  		throw new IllegalArgumentException();
	  	}

	  	List<Class<?>> res = new ArrayList<Class<?>>();

	  	Class<?> mostPrecise = getMostPreciseInterface(aClass,
	  												   aSuperClass,
	  												   true);

	  	while (mostPrecise != null)
	  	{
	  		res.add(mostPrecise);
	  		mostPrecise = getMostPreciseInterface(mostPrecise,
	  											  aSuperClass,
	  											  false);
	  	}

	  	return(res);
	  }



	  /**
	    *  Perhaps this method is better if using a cache instead
	    *  of doing recursive calls ?
	    */
	private static final Class<?> getMostPreciseInterface(final Class<?> aClass,
			                                              final Class<?> aSuperClass,
			                                              final boolean  looksAtObject)
	{
		if (!aSuperClass.isAssignableFrom(aClass))
		{
			throw new IllegalArgumentException();
		}

		if ((looksAtObject) && 
			((aClass == aSuperClass) || 
			 (aClass.isInterface()))) 
		{
			return(aClass);
		}

		Class<?> superClass = aClass.getSuperclass();
		Class<?> res        = null;

		if (superClass != null)
		{
			if (aSuperClass.isAssignableFrom(superClass))
			{
				res = getMostPreciseInterface(superClass, aSuperClass);
			}
		}

		for (Class<?> theInterface : aClass.getInterfaces())
		{
			if (aSuperClass.isAssignableFrom(theInterface))
			{
				if (res == null)
				{
					res = theInterface;
				}
				else if (res.isAssignableFrom(theInterface))
				{
					res = theInterface; // theInterface is more precise
				}
				else
				{
					// unrelated candidates, no single most precise interface
					return(null);
				}
			}
		}

		return(res);
	}
}
