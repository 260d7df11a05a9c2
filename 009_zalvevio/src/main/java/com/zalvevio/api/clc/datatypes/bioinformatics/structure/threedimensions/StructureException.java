package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

/**
	Thrown when an error in the internal data structure occurs.
	
*/
public class StructureException extends Exception
{
	
	private static final long serialVersionUID = 9104239555427332288L;


	public static boolean checkEnabled=false;

	public StructureException(String mes)
	{
		super(mes);
	}
	


}
