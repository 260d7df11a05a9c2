/*
 * Turns an ImportableMetadata source into a MetadataTable of string columns and caches the result.
 * Subclasses supply the source through getImportableMetadata; getMetadataTable fetches it on every
 * call, reuses the cached table when the source isSameAs the one last converted, and otherwise
 * rebuilds. Any ImportableMetadataException raised while fetching or reading is rethrown as
 * MetadataTableSupplierException.
 */
package com.zalvevio.api.clc.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.ArrayList;
import java.util.List;

public abstract class ImportableMetadataAsMetadataTableSupplier implements MetadataTableSupplier {

	/**
	 * These two fields form a one-entry cache; both stay null until the first successful build.
	 */
	private MetadataTable cachedMetadataTable;
	private ImportableMetadata cachedForImportableMetadata;

	protected abstract ImportableMetadata getImportableMetadata() throws ImportableMetadataException;

	@Override
	public MetadataTable getMetadataTable() throws MetadataTableSupplierException {
		try {
			ImportableMetadata importableMetadata = getImportableMetadata();
			if(cachedForImportableMetadata != null && cachedForImportableMetadata.isSameAs(importableMetadata)) {
				return cachedMetadataTable;
			} else {
				List<String> columnNames = importableMetadata.getColumnNames();
				List<MetadataColumn<String>> metadataColumns = new ArrayList<>(columnNames.size());
				for(String columnName : columnNames) {
					// Ids are positional, so three columns get id-0, id-1 and id-2 regardless of
					// their names.
					String id = "id-" + metadataColumns.size();
					MetadataColumn<String> metadataColumn = MetadataColumn.newInstance(id, columnName, null, MetadataColumnType.STRING);
					metadataColumns.add(metadataColumn);
				}
				
				MetadataTable.Builder tableBuilder = MetadataTable.build("Metadata table", metadataColumns);
				List<? extends ImportableMetadata.Row> rows = importableMetadata.getRows();
				for(ImportableMetadata.Row row : rows) {
					MetadataRow.Builder rowBuilder = MetadataRow.build();
					for(int j=0; j<columnNames.size(); j++) {
						String columnName = columnNames.get(j);
						// Missing values are left out of the row rather than stored; columns
						// sharing a name both receive the value looked up by that name.
						String value = row.getValue(columnName);
						if(value != null) {
							MetadataColumn<String> metadataColumn = metadataColumns.get(j);
							rowBuilder.put(metadataColumn, value);
						}
					}
					MetadataRow metadataRow = rowBuilder.done();
					tableBuilder.add(metadataRow);
				}
				
				MetadataTable metadataTable = tableBuilder.done();
				// The cache is updated only after the whole table is built, so a failure midway
				// leaves the previous cached table in place.
				cachedMetadataTable = metadataTable;
				cachedForImportableMetadata = importableMetadata;
				return metadataTable;
			} 
		} catch (ImportableMetadataException e) {
			throw new MetadataTableSupplierException(e.getMessage(), e);
		}
	}

}
