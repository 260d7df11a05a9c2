/*
 * Immutable pair of a help id and a help set name, each set once in the constructor and read
 * through getters.
 */
package com.zalvevio.api.genomics.helpregistry;

public class HelpIdAndSetName
{

	private final String helpId;
	private final String helpSetName;

	public HelpIdAndSetName(String helpId, String helpSetName)
	{
		this.helpId = helpId;
		this.helpSetName = helpSetName;
	}

	public String getHelpId()
	{
		return helpId;
	}

	public String getHelpSetName()
	{
		return helpSetName;
	}

}
