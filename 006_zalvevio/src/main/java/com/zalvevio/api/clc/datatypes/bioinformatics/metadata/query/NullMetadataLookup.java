/*
 * Lookup with no columns that rejects every object with NoMetadataForObjectException, so the
 * inherited getValue returns null for any object and column.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

public class NullMetadataLookup implements MetadataLookup {
	/**
	 * The class holds no state, so one shared instance serves all callers.
	 */
	public static final MetadataLookup NULL_INSTANCE = new NullMetadataLookup();

	@Override
	public List<String> getColumnNames() {
		return Collections.emptyList();
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		throw new NoMetadataForObjectException(object);
	}

}
