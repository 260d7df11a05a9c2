package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

/**
 * This exception is thrown if an attempt to add a node to the structure
 * tree is made, which violates the structure tree consistency rules.
 */
public class InvalidStructureTreeException extends Exception 
{

	private static final long serialVersionUID = 3020657066261477087L;
	public static boolean bypassChecks = false;

	public InvalidStructureTreeException(String message)
	{
		super(message);
	}

	public InvalidStructureTreeException()
	{
		super();
	}

}
