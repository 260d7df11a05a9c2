/*
 * Answers metadata lookups from one metadata table. Construction resolves the table's reference
 * through the MetadataBridge, and the table itself through the query service; column names come
 * from that first resolution only. A value lookup finds the object's association with this same
 * table and resolves its row reference. It then reads the first row of the result and converts the
 * named cell to a value, which is null for an empty cell.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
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

/**
 * A metadata lookup on top of a metadata table.
 */
public class MetadataTableAsMetadataLookup implements MetadataLookup {

	private final MetadataTableObject metadataTableObject;
	private final MetadataQueryService metadataQueryService;
	/**
	 * Field initialisers run before the constructor body, so this field is set when the
	 * constructor calls tableReferenceFrom. It captures whichever bridge instance() returns on the
	 * constructing thread.
	 */
	private final MetadataBridge metadataBridge = MetadataBridge.instance();
	private final MetadataTableReference tableReference;
	private final MetadataTable tableForColumns;
	
	public MetadataTableAsMetadataLookup(MetadataTableObject tableObject, ApplicationContext applicationContext) {
		// Obtains the query service for the given application context from the service provider.
		this(tableObject, MetadataServiceProvider.instance().queryService(applicationContext));
	}
	
	public MetadataTableAsMetadataLookup(MetadataTableObject tableObject, MetadataQueryService metadataQueryService) {
		this.metadataTableObject = tableObject;
		this.metadataQueryService = metadataQueryService;
		this.tableReference = metadataBridge.tableReferenceFrom(tableObject);
		this.tableForColumns = metadataQueryService.resolve(tableReference);
	}

	@Override
	public List<String> getColumnNames() {
		List<MetadataColumn<?>> cols = tableForColumns.columns();
		List<String> names = new ArrayList<>(cols.size());
		for (MetadataColumn<?> c:cols) {
			names.add(c.name());
		}
		return names;
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName)
			throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		// The association check comes first, so an object with no association to this table fails
		// with NoMetadataForObjectException even when the column is also unknown.
		MetadataRowReference ref = findAssociation(object).rowReference();
		MetadataTable table = metadataQueryService.resolve(ref);
		if (table == null) {
			throw new NoMetadataForObjectException("No metadata row for " + object.getName() + " in " + metadataTableObject.getName(), object);
		}
		// Only the first row of the resolved table is read.
		MetadataRow metadataRow = table.rows().get(0);
		MetadataColumn<?> column = findColumn(table, object, columnName);
		return MetadataTableUtils.getForLookup(metadataRow, column);
	}

	private MetadataAssociation findAssociation(ClcObject object) throws NoMetadataForObjectException {
		for (MetadataAssociation a : metadataQueryService.associationsFor(object)) {
			MetadataTableReference ref = a.tableReference();
			// Associations with other tables are skipped; the first one whose table reference
			// equals this table's reference wins.
			if (ref.equals(tableReference)) {
				return a;	
			}	
		}
		throw new NoMetadataForObjectException("No metadata association with " + metadataTableObject.getName() + " for " + object.getName(), object); 
	}
	
	private MetadataColumn<?> findColumn(MetadataTable table, ClcObject object, String columnName) {
		for (MetadataColumn<?> col : table.columns()) {
			// Uses an exact, case-sensitive match against the resolved row table's columns, not
			// the columns cached at construction.
			if (columnName.equals(col.name())) {
				return col;
			}
		}
		throw new NoMetadataForColumnException(object, columnName);
	}
	
	
}
