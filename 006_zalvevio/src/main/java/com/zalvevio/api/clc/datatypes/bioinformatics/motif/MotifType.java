/*
 * Enumerates the three motif kinds and maps each short name and each longer title back to its
 * constant, so a lookup by either string finds the same value. The validation helper uses that
 * lookup to pick which MotifTools check to run on a motif string.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import java.util.HashMap;
import java.util.Map;

public enum MotifType
{
	/*
	 * Values for the known pattern types.
	 *
	 */
	
	
	SIMPLE("Simple", "Simple motif"),
	JAVA( "Java" , "Java regular expression" ),
	PROSITE("Prosite","Prosite regular expression");
	
	/**
	 * Filled once by the static block below; a key that matches neither a name nor a title yields
	 * null from getType.
	 */
	private static Map<String, MotifType> stringToTypeMap = new HashMap<String, MotifType>();
	static
	{
		MotifType types[] = MotifType.values();
		for (int i=0; i<types.length; i++)
		{
			MotifType currentMotifType = types[i];
			stringToTypeMap.put(currentMotifType.name, currentMotifType);
			stringToTypeMap.put(currentMotifType.title, currentMotifType);
		}
	};
	
	private String name;
	private String title;
	
	
	private MotifType(String name, String title)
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

	
	public static MotifType getType(String name)
	{
		return stringToTypeMap.get(name);
	}
	
	public static boolean validates(String motif, String type)
	{
		// Resolves the type string by name or title, so "Java" and "Java regular expression" both
		// lead to isJava.
		if (getType(type).equals(SIMPLE))
			return MotifTools.isLetters(motif);
		else if (getType(type).equals(JAVA))
			return MotifTools.isJava(motif);
		else if (getType(type).equals(PROSITE))
			return MotifTools.isProsite(motif);
		return true;
	}
	
	public static boolean validates(MotifType type, MotifType name)
	{
		boolean re = type.equals(name);
		return re;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
};
