package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Interface for APIs that look up metadata on {@link ClcObject}.
 */
public interface MetadataLookup {
	/**
	 * Get the names of the columns that this metadata lookup has.
	 */
	List<String> getColumnNames() throws MetadataLookupException;
	
	/**
	 * Get the value in the given column for the given object. Throws an exception if the value cannot be looked up.
	 * Use {@link #getValue(ClcObject, String)} if you want to treat objects or columns without metadata as having no
	 * value.
	 * 
	 * @throws MetadataLookupException	
	 * 		If some other error occurs
	 */
	MetadataValue getValueOrFail(ClcObject object, String columnName) throws
		NoMetadataForObjectException, 
		NoMetadataForColumnException, 
		MetadataLookupException;
	
	/**
	 * Get the metadata value in the given column for the given object, or null if there is no metadata for the object
	 * or the column.
	 */
	default MetadataValue getValue(ClcObject object, String columnName) throws MetadataLookupException {
		// Only the two no-metadata exceptions become null; any other MetadataLookupException
		// propagates. Null can also come from an implementation whose getValueOrFail returns null
		// for a missing value.
		try {
			return getValueOrFail(object, columnName);
		}
		catch (NoMetadataForObjectException| NoMetadataForColumnException e) {
			return null;
		}
	}
}
