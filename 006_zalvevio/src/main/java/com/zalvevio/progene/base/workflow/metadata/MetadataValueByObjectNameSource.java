package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface MetadataValueByObjectNameSource extends MetadataValueByClcObjectSource {
	/**
	 * Rows are matched by name alone, so objects with equal names get the same row.
	 */
	String getMetadataValue(final String objectName, String column) throws MetadataValueException;

	/**
	 * Use the name of the object to find the metadata.
	 */
	@Override
	default String getMetadataValue(ClcObject object, String column) throws MetadataValueException {
		return getMetadataValue(object.getName(), column);
	}
}
