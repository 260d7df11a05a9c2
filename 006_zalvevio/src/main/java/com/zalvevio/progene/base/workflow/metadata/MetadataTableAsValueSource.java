/*
 * Serves metadata values from a metadata table object by following the stored association between
 * an object and one row of that table. The constructor reads the table once through
 * MetadataBridge, with a surrogate id column added in front of the object's own columns, and keeps
 * the result in metadataTable. Each lookup for an object asks the query service for its
 * associations, picks the one for this table's reference and finds the row by id with a binary
 * search. Column names are then resolved against that table's columns. Rows are handed out wrapped
 * in an inner class that reads cells through the same column lookup.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.input.ClcObjectAsWorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Metadata value source backed by a metadata table object, using the
 * associations between objects and table rows.
 */
public class MetadataTableAsValueSource implements MetadataValueSource, MetadataValueByClcObjectSource {
	private final MetadataQueryService metadataQueryService;
	private final MetadataTableObject metadataTableObject;
	private final MetadataTableReference metadataTableReference;
	private final MetadataTable metadataTable;
	private ClcUrlBean metadataUrl;

	public MetadataTableAsValueSource(MetadataQueryService metadataQueryService, MetadataTableObject metadataTableObject, MetadataTableReference metadataTableReference) {
		this.metadataQueryService = metadataQueryService;
		this.metadataTableObject = metadataTableObject;
		this.metadataTableReference = metadataTableReference;
		
		ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
		metadataUrl = pf.createClcUrl(metadataTableObject);

		final MetadataBridge bridge = MetadataBridge.instance();
		
		// The surrogate id is placed at index 0 so getRow can read each row's id and getColumns
		// can drop it by position; the table's own columns follow in their original order.
		final List<MetadataColumn<?>> orgCols = bridge.columnsOf(metadataTableObject);
		final List<MetadataColumn<?>> columns = new ArrayList<>(orgCols.size() + 1);
		columns.add(MetadataColumn.surrogateId());
		columns.addAll(orgCols);
		
		metadataTable = bridge.select(this.metadataTableObject, columns);
	}

	@Override
	public MetadataValueSourceRow getRowForObject(WorkflowInputObject inputObject) throws NoAssociatedMetadataException {
		// The input must be a ClcObjectAsWorkflowInputObject, since any other type makes this cast
		// throw ClassCastException; getMetadataValue checks the type before casting.
		final ClcObject object = ((ClcObjectAsWorkflowInputObject)inputObject).getObject();
		final MetadataRow metadataRow = getRow(object);
		if ( metadataRow != null ) {
			return new MetadataTableRowAsMetadataValueSourceRow(metadataRow);
		} else {
			throw new NoAssociatedMetadataException("No row for "+inputObject);
		}
	}

	@Override
	public List<String> getAvailableColumns() {
		// Names come from getColumns, which leaves out the surrogate id at index 0, so callers see
		// only the table object's own columns.
		final List<MetadataColumn<?>> columns = getColumns();
		final List<String> result = new ArrayList<>(columns.size());
		for(MetadataColumn<?> column : columns) {
			result.add(column.name());
		}
		
		return result;
	}
	
	@Override
	public String getMetadataValue(ClcObject object, String columnName) throws MetadataValueException {
		// The row is looked up before the column, so an object without an association fails with
		// the no-row message even for an unknown column name.
		final MetadataRow row = getRow(object);
		if ( row == null ) {
			throw new MetadataValueException("No metadata row for "+object.getName());
		} else {
			final MetadataColumn<?> column = findColumn(columnName);
			return MetadataTableUtils.getStringValue(row, column);
		}
	}

	private MetadataRow getRow(ClcObject object) {
		// Returns null when the object has no association with this particular table; both callers
		// turn that into an exception.
		MetadataAssociations associations = metadataQueryService.associationsFor(object);
		MetadataAssociation association = associations.findFor(metadataTableReference);
		if (association == null) {
			return null;
		} else {
			MetadataRowReference rowReference = association.rowReference();
			long rowId = rowReference.rowId();
			MetadataColumn<Long> idColumn = MetadataColumn.surrogateId();
			List<MetadataRow> rows = metadataTable.rows();
			// Binary search by surrogate id, which needs the rows in ascending id order. For
			// example, with ids 3, 7, 9, 12 and rowId 12, center 2 gives 9 < 12 so start becomes
			// 3, then center 3 gives 12 and that row is returned. An id not present ends with
			// start == end and yields null.
			int start = 0;
			int end = rows.size();
			while(start < end) {
				int center = (start + end)/2;
				MetadataRow centerRow = rows.get(center);
				long centerRowId = centerRow.valueAt(idColumn).longValue();
				if (centerRowId == rowId) {
					return centerRow;
				} else if (centerRowId < rowId) {
					start = center + 1;
				} else {
					end = center;
				}
			}
			return null;
		}
	}
	
	private MetadataColumn<?> findColumn(String columnName) throws MetadataValueException {
		if (columnName == null) {
			throw new MetadataValueException("Queried for null column");
		}

		// Searches all columns of metadataTable, the surrogate id included, so its name resolves
		// here although getAvailableColumns does not list it; the first column with an equal name
		// wins.
		Collection<MetadataColumn<?>> columns = metadataTable.columns();
		for(MetadataColumn<?> column : columns) {
			if (columnName.equals(column.name())) {
				return column;
			}
		}
		throw new MetadataValueException("Column not present in metadata file: " + columnName + "; had " + getAvailableColumns());
	}
	
	@Override
	public String getMetadataValue(WorkflowInputObject inputObject, String column) throws MetadataValueException {
		if (inputObject instanceof ClcObjectAsWorkflowInputObject) {
			ClcObject object = ((ClcObjectAsWorkflowInputObject)inputObject).getObject();
			return getMetadataValue(object, column);
		} else {
			throw new MetadataValueException("Did not expect this to be called for non-clc objects, got " + inputObject);
		}
	}
	
	private List<MetadataColumn<?>> getColumns() {
		List<MetadataColumn<?>> columns = metadataTable.columns();
		// The subList is a view of the table's column list that starts after the surrogate id;
		// getAvailableColumns copies the names out of it.
		return columns.subList(1, columns.size());
	}

	@Override
	public MetadataValueSourceType getSourceType() {
		return MetadataValueSourceType.TABLE_OBJECT;
	}

	@Override
	public ClcUrlBean getMetadataClcUrl() {
		return metadataUrl ;
	}

	@Override
	public boolean isSameAs(MetadataValueSource that) {
		// Two sources count as the same only when their tables are equal by MetadataTable.equals;
		// a source of any other class is never the same as this one.
		if (that instanceof MetadataTableAsValueSource) {
			MetadataTable thatMetadataTable = ((MetadataTableAsValueSource)that).metadataTable;
			return this.metadataTable.equals(thatMetadataTable);
		} else {
			return false;
		}
	}

	public Collection<? extends MetadataValueSourceRow> getRows() {
		// Wraps every row of metadataTable in table order, with no association filtering, and each
		// wrapper resolves columns through this source's findColumn.
		List<MetadataRow> tableRows = metadataTable.rows();
		Collection<MetadataValueSourceRow> rows = new ArrayList<>(tableRows.size());
		for(MetadataRow tableRow : tableRows) {
			rows.add(new MetadataTableRowAsMetadataValueSourceRow(tableRow));
		}
		return rows;
	}
	
	@Override
	public String toString() {
		return metadataTable.toString();
	}

	public MetadataTableObject getMetadataTableObject() {
		return metadataTableObject;
	}

	/**
	 * Gets the query service for the application context and the table's reference from the
	 * bridge, then runs the main constructor.
	 */
	public static MetadataTableAsValueSource fromTableObject(ApplicationContext applicationContext, MetadataTableObject metadataTableObject) {
		MetadataQueryService metadataQueryService = MetadataServiceProvider.instance().queryService(applicationContext);
		MetadataTableReference metadataTableReference = MetadataBridge.instance().tableReferenceFrom(metadataTableObject);
		return new MetadataTableAsValueSource(metadataQueryService, metadataTableObject, metadataTableReference);
	}

	/**
	 * The class is non-static so getValueAt can reuse the outer source's findColumn; equality and
	 * hash code follow the wrapped MetadataRow, so two wrappers of the same row are equal.
	 */
	private class MetadataTableRowAsMetadataValueSourceRow implements MetadataValueSourceRow {
		private final MetadataRow metadataRow;

		public MetadataTableRowAsMetadataValueSourceRow(MetadataRow metadataRow) {
			this.metadataRow = metadataRow;
		}

		@Override
		public String getValueAt(String columnName) throws MetadataValueException {
			MetadataColumn<?> column = findColumn(columnName);
			return MetadataTableUtils.getStringValue(metadataRow, column);
		}

		@Override
		public int hashCode() {
			return metadataRow.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			
			if (obj instanceof MetadataTableRowAsMetadataValueSourceRow) {
				final MetadataRow thatMetadataRow = ((MetadataTableRowAsMetadataValueSourceRow) obj).metadataRow;
				return metadataRow.equals(thatMetadataRow);
			}

			return false;
		}
	}
}
