/*
 * Answers metadata lookups from one metadata table. Column names come from that table itself. A
 * value is read by finding the object's association with that table, resolving the associated row
 * and reading one cell. The table reference and its resolved table are obtained once, in the
 * constructor, while each value lookup queries the service again for associations and the row. A
 * missing association or a missing row gives NoMetadataForObjectException, and a column absent
 * from the row's table gives NoMetadataForColumnException.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

public class MetadataTableAsMetadataLookup implements MetadataLookup {
	private final MetadataTableObject metadataTableObject;
	private final MetadataQueryService metadataQueryService;
	private final MetadataBridge metadataBridge = MetadataBridge.instance();
	private final MetadataTableReference tableReference;
	private final MetadataTable tableForColumns;
	
	public MetadataTableAsMetadataLookup(MetadataTableObject metadataTableObject, ApplicationContext applicationContext) {
		this(metadataTableObject, MetadataServiceProvider.instance().queryService(applicationContext));
	}

	public MetadataTableAsMetadataLookup(MetadataTableObject metadataTableObject, MetadataQueryService metadataQueryService) {
		this.metadataTableObject = metadataTableObject;
		this.metadataQueryService = metadataQueryService;
        this.tableReference = metadataBridge.tableReferenceFrom(metadataTableObject);
        // Resolution runs here, so the constructor already calls the query service, and any
        // exception it throws comes out of construction.
        this.tableForColumns = metadataQueryService.resolve(tableReference);
	}

	@Override
	public List<String> getColumnNames() {
		List<MetadataColumn<?>> columns = tableForColumns.columns();
		List<String> columnNames = new ArrayList<>(columns.size());
		for (MetadataColumn<?> column : columns) {
			columnNames.add(column.name());
		}
		return columnNames;
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		// Fails with NoMetadataForObjectException before any row is resolved when the object has
		// no association with this table.
		MetadataAssociation association = findAssociation(object);
		MetadataRowReference rowReference = association.rowReference();
        // Resolving the row reference yields a table holding the row; null means the association
        // exists but the row is gone.
        MetadataTable tableForObject = metadataQueryService.resolve(rowReference);
        if (tableForObject == null) {
        	String message = "No metadata row for " + object.getName() + " in " + metadataTableObject.getName();
        	throw new NoMetadataForObjectException(message, object);
        }
        List<MetadataRow> rows = tableForObject.rows();
        // Only the first row of the resolved table is read.
        MetadataRow row = rows.get(0);
        // The column is looked up in the row's table rather than in tableForColumns, using an
        // exact, case-sensitive name match.
        MetadataColumn<?> column = findColumn(tableForObject, object, columnName);
        // An empty cell gives null, which the inherited getValue returns just as it does for a
        // missing object or column.
        return MetadataTableUtils.getForLookup(row, column);
	}

	private MetadataAssociation findAssociation(ClcObject object) throws NoMetadataForObjectException {
		MetadataAssociations associations = metadataQueryService.associationsFor(object);
		for (MetadataAssociation association : associations) {
        	MetadataTableReference curReference = association.tableReference();
        	// Associations with other tables are skipped, and the first one whose table reference
        	// equals this table's is used.
        	if (curReference.equals(tableReference)) {
        		return association;
        	}
        }
    	String message = "No metadata association with " + metadataTableObject.getName() + " for " + object.getName();
        throw new NoMetadataForObjectException(message, object);
	}
	
	private MetadataColumn<?> findColumn(MetadataTable table, ClcObject object, String columnName) {
        List<MetadataColumn<?>> columns = table.columns();
        for (MetadataColumn<?> column : columns) {
			if (columnName.equals(column.name())) {
				return column;
			}
		}
        // The exception is unchecked, so this private method needs no throws clause.
        throw new NoMetadataForColumnException(object, columnName);
	}

}
