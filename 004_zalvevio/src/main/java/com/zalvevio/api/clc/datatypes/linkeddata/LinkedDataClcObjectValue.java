package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Persistence mapping from LinkedDataClcObject
 *
 */
public class LinkedDataClcObjectValue extends CLCObjectImplValue 
{
	
	/**
	 * Changing this value stops stored values from being read back.
	 */
	private static final long serialVersionUID = 5616117912739427138L;
		
	/** Unique id of the reference to the elements */
	public String uniqueId;
	/**  The database ID of the IO list with elements */
	public int id;
	
	/** Mapping between tags and the files of the stored elements */
	public TagCollection tags;
}
