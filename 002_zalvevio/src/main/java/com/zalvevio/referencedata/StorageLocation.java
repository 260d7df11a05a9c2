/*
 * Lists where reference data can be kept, each with a display text.
 */
package com.zalvevio.referencedata;

public enum StorageLocation {

	LOCAL("local"),
	SERVER("server"),
	BOTH("local & server"),
	NOWHERE("nowhere");

	private String description;

	private StorageLocation(String description) {
		this.description = description;
	}
	
	public String getDescription(){
		return description;
	}
}
