/*
 * Lookup with no columns whose every value request throws NoMetadataForObjectException, so the
 * inherited getValue returns null for any object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

/**
 * A metadata lookup that always throws NoMetadataForObjectException.
 */
public class NullMetadataLookup implements MetadataLookup {

	/**
	 * The class holds no state, so one shared instance serves every caller.
	 */
	public static final MetadataLookup NULL_INSTANCE = new NullMetadataLookup();
	
	@Override
	public List<String> getColumnNames() {
		return Collections.emptyList();
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName)
			throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		throw new NoMetadataForObjectException(object);
	}

}
