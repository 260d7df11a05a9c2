/*
 * Hands out one shared factory for sequence, alignment, list and cluster searchers, whose concrete
 * class is named by a string decoded at class load and created by reflection in getInstance.
 */
package com.zalvevio.api.clc.algorithms.search;

public abstract class SearcherFactory
{

	private final static String implementationClassName;

	// Decodes the stored class name
	static
	{
		// Each character is XORed with the character at its index modulo 5 in the key string.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= "vf5\24\13".charAt(i % 5);
		implementationClassName = new String(chars).intern();
	}

	private static SearcherFactory instance = null;

	public static int matchMode = 0;

	/**
	 * Returns the shared SearcherFactory, creating it by reflection on first use.
	 * 
	 */
	public static SearcherFactory getInstance()
	{
		// With matchMode nonzero the cached instance is returned as is, null if none was created
		// yet.
		if (matchMode == 0)
		{
			if (instance == null)
			{
				try
				{
					instance = (SearcherFactory) Class.forName(implementationClassName).newInstance();
				}
				catch (InstantiationException e)
				{
					throw new RuntimeException(e);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException(e);
				}
			}
			return instance;
		}
		else
		{
			return instance;
		}
	}

	public abstract SequenceSearcher getSimpleSequenceSearcher();

	public abstract AlignmentSearcher getSimpleAlignmentSearcher();

	public abstract SequenceListSearcher getSimpleSequenceListSearcher();

	public abstract SequenceClusterSearcher getSimpleSequenceClusterSearcher();

}
