package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Persistence mapping from LinkedDataElementImpl
 *
 */
public class LinkedDataElementValue extends CLCObjectImplValue 
{
	
	/**
	 * Changing this value stops stored elements from being read back.
	 */
	private static final long serialVersionUID = 6498677121875597630L;
	
	/** Actual data. */
	public byte[] data;
	/** Position in a larger file with the same file UID */
	public long offset;
	/**  Length of the element */
	public int length;
	 /**  Name of the file the element belongs to */
	public String fileUID;
}
