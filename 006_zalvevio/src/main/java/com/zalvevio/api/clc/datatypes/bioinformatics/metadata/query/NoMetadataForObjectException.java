/*
 * Lookup failure meaning an object has no usable metadata; it keeps the object for callers.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.free.datatypes.ClcObject;

public class NoMetadataForObjectException extends MetadataLookupException {

	private static final long serialVersionUID = 1L;
	private final ClcObject object;

	public NoMetadataForObjectException(String message, ClcObject object) {
		super(message);
		this.object = object;
	}

	public NoMetadataForObjectException(ClcObject object) {
		// The default message uses the object's string form.
		this("No metadata for " + object, object);
	}

	public ClcObject getObject() {
		return object;
	}

}
