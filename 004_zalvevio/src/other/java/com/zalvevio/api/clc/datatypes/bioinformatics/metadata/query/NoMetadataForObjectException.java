package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An exception that indicates that a metadata lookup was attempted for an object, but no metadata is available for that object.
 */
public class NoMetadataForObjectException extends MetadataLookupException {

	private static final long serialVersionUID = 1;

	private final ClcObject object;
	
	/**
	 * The object is kept for callers; the message is used as given.
	 */
	public NoMetadataForObjectException(String message, ClcObject object) {
		super(message);
		this.object = object;
	}
	
	public NoMetadataForObjectException(ClcObject object) {
		// The message uses the object's string form; a null object gives "No metadata for null".
		this("No metadata for " + object, object);
	}

	public ClcObject getObject() {
		return object;
	}
	
}
