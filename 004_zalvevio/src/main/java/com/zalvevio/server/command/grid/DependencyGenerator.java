package com.zalvevio.server.command.grid;

import java.util.Iterator;
import java.util.List;

/**
 * Generate dependency string for use with a DRM
 */
public class DependencyGenerator
{
	/**
	 * Generate dependency string for use with DRM
	 * 
	 * Creates a string suitable for writing to a "depends" file for use with a DRM (grid)
	 * 
	 * @param config configuration for the DRM and syntax of expected output
	 * @param parents list of ID's that this jobs is a child of
	 * @return a string with the dependencies
	 */
	public static String generateString (final DependencyGeneratorConfig config, final List<String> parents)
	{
		// Example: TORQUE with parents [12, 13] gives "-W depend=afterok:12:13". An empty list
		// gives just prefix plus postfix, "-W depend=afterok:". The separator only goes between
		// entries, never after the last.
		StringBuilder builder = new StringBuilder ();
		
		builder.append(config.getPrefix());
		
		Iterator<String> iterator = parents.iterator();
		while (iterator.hasNext())
		{
			String parent = iterator.next();
			String expansionString = config.getExpansionString();
			builder.append(expansionString.replace("{ID}", parent));
			if (iterator.hasNext ())
			{
				builder.append(config.getSeparator());
			}
		}
		
		builder.append(config.getPostfix());
		
		return builder.toString();
	}
}
