package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Interface for metadata values for an object.
 */
public interface MetadataValueByClcObjectSource extends MetadataValueSource {
	/**
	 * Returns the value in the named column of the row that matches the object.
	 */
	String getMetadataValue(final ClcObject object, String column) throws MetadataValueException;
}
