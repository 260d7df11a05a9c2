/*
 * Answers read-only metadata queries. It resolves table, column and row references through the
 * MetadataBridge against the stored application context and packages the results as MetadataTable
 * values. Each resolve overload looks up the table object first and returns null if the table, the
 * column or the row is absent. Otherwise it builds a table named like the source that holds all
 * columns, one column, or all columns plus one row. select fetches several columns of one table
 * through the bridge. columnFor maps the surrogate id to the built-in surrogate column before it
 * asks the bridge.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MetadataQueryServiceImpl implements MetadataQueryService
{
	/**
	 * Kept so every table lookup resolves references in the same context the service was created
	 * for.
	 */
	private final ApplicationContext context;
	private final MetadataBridge bridge;

	MetadataQueryServiceImpl(ApplicationContext context)
	{
		this.context = context;
		// The bridge singleton is fetched once and reused by every query.
		this.bridge = MetadataBridge.instance();
	}

	@Override
	public MetadataTable resolve(MetadataTableReference reference)
	{
		MetadataTableObject table = bridge.tableObjectFrom(reference, context);
		if (table == null) {
			return null;
		}
		// The result carries the table's name and column definitions but no rows.
		return MetadataTable.build(table.getName(), bridge.columnsOf(table)).done();
	}

	@Override
	public MetadataTable resolve(MetadataColumnReference reference)
	{
		MetadataTableObject table = bridge.tableObjectFrom(reference.tableReference(), context);
		if (table == null) {
			return null;
		}
		// A null here means the table exists but has no column with the referenced id.
		MetadataColumn<?> column = columnFor(table, reference);
		if (column == null) {
			return null;
		}
		// Example: a reference to one column of table T yields a table named T with only that
		// column and no rows.
		return MetadataTable.build(table.getName(), Collections.singletonList(column)).done();
	}

	@Override
	public MetadataTable resolve(MetadataRowReference reference)
	{
		MetadataTableObject table = bridge.tableObjectFrom(reference.tableReference(), context);
		if (table == null) {
			return null;
		}
		MetadataRow row = bridge.row(table, reference.rowId());
		if (row == null) {
			return null;
		}
		// Every column, with exactly the referenced row added.
		return MetadataTable.build(table.getName(), bridge.columnsOf(table))
				.add(row)
				.done();
	}

	/**
	 * Every column is looked up in the table named by first, including those in rest. The list is
	 * sized exactly, so two extra references give three columns, ordered first and then rest.
	 */
	@Override
	public MetadataTable select(MetadataColumnReference first, MetadataColumnReference... rest)
	{
		MetadataTableObject table = bridge.tableObjectFrom(first.tableReference(), context);
		List<MetadataColumn<?>> columns = new ArrayList<MetadataColumn<?>>(1 + rest.length);
		columns.add(columnFor(table, first));
		for (MetadataColumnReference reference : rest) {
			columns.add(columnFor(table, reference));
		}
		return bridge.select(table, columns);
	}

	/**
	 * The surrogate id column is matched by id and returned directly instead of through the
	 * bridge. Any other id is looked up in the table.
	 */
	private MetadataColumn<?> columnFor(MetadataTableObject table, MetadataColumnReference columnRef)
	{
		if (columnRef.columnId().equals(MetadataColumn.surrogateId().id())) {
			return MetadataColumn.surrogateId();
		}
		return bridge.column(table, columnRef.columnId());
	}

	/**
	 * Uses the same bridge lookup the command service uses to gather row references.
	 */
	@Override
	public MetadataAssociations associationsFor(ClcObject clcObject)
	{
		return bridge.associationsFor(clcObject);
	}
}
