/*
 * Enum of three motif kinds, each with a short name and a longer title. A static map lets getType
 * resolve either string to its constant. validates(String, String) sends a pattern to the
 * MotifTools check for its type: letters only, Java form or Prosite form.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import java.util.HashMap;
import java.util.Map;

/**
 * A Motif Type can be simple, java regular expressions or prosite.
 * 
 */
public enum MotifType
{
	SIMPLE("Simple", "Simple motif"),
	JAVA("Java", "Java regular expression"),
	PROSITE("Prosite", "Prosite regular expression");

	private String name;
	private String title;
	
	MotifType(final String name, final String title)
	{
		this.name = name;
		this.title = title;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Holds six keys, a name and a title for each constant. Lookups are exact and case-sensitive,
	 * and an unknown string returns null.
	 */
	private static Map<String, MotifType> stringToTypeMap = new HashMap<String, MotifType>();
	
	static
	{
		for (MotifType type : MotifType.values())
		{
			stringToTypeMap.put(type.name, type);
			stringToTypeMap.put(type.title, type);
		}
	}
	
	public static MotifType getType(String type)
	{
		return stringToTypeMap.get(type);
	}
	
	public static boolean validates(String motif, String type)
	{

		// An unrecognised type string makes getType return null, so this call throws
		// NullPointerException.
		if (getType(type).equals(SIMPLE))
		{
			return MotifTools.isLetters(motif);
		}
		else if (getType(type).equals(JAVA))
		{
			return MotifTools.isJava(motif);
		}
		else if (getType(type).equals(PROSITE))
		{
			return MotifTools.isProsite(motif);
		}
			
		return true;
	}
	
	/**
	 * A null first argument throws NullPointerException; a null second argument gives false.
	 */
	public static boolean validates(MotifType t1, MotifType t2)
	{
		return t1.equals(t2);
	}
	
	/**
	 * Returns the short name, the same form fromMotifObjects stores and getType accepts.
	 */
	public String toString()
	{
	    return name;
	}
}
