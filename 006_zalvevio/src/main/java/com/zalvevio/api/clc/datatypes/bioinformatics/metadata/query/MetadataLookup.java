package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Column-based metadata for ClcObjects. getValue is the lenient form of getValueOrFail.
 */
public interface MetadataLookup {

	List<String> getColumnNames() throws MetadataLookupException;
	
	/**
	 * Get metadata value for the given column for the given object
	 * @param object
	 * @param columnName
	 * @return value or null
	 * @throws MetadataLookupException
	 */
	default MetadataValue getValue(ClcObject object, String columnName) throws MetadataLookupException {
		// Only the two "nothing there" exceptions become null, and other MetadataLookupExceptions
		// still propagate. A null result may also be a null returned by the implementation, such
		// as for an empty cell.
		try {
			return getValueOrFail(object, columnName);
		} catch (NoMetadataForObjectException | NoMetadataForColumnException e) {
			return null;
		}
	}
	
	/**
	 * Get metadata value for the given column for the given object. If there is no metadata for the object or 
	 * if the object does not have a value for the column, a {@link MetadataLookupException} is thrown
	 * 
	 * @throws NoMetadataForObjectException if the object does not have any metadata associated
	 * @throws NoMetadataForColumnException if there is no metadata for the column with the given name
	 * @throws MetadataLookupException 
	 */
	MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException;

}
