/*
 * Adapts a metadata table value source to the ImportableMetadata API. Column names come straight
 * from the source, and lookups for an object wrap it as a workflow input object before asking the
 * source for its row. Each row returned is wrapped in an inner adapter that reads values through
 * the source row. The adapter checks column names against the outer source's current columns and
 * turns source exceptions into API exceptions. Subclasses decide how the source is loaded and
 * provide an embedded form through asEmbedded.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.metadata.importer.NoRowForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.input.ClcObjectAsWorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;
import com.zalvevio.progene.base.workflow.metadata.MetadataTableArrayValueSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSourceRow;
import com.zalvevio.progene.base.workflow.metadata.NoAssociatedMetadataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class AbstractImportableMetadata<S extends MetadataTableArrayValueSource> implements ImportableMetadata {

	/**
	 * Shared by subclasses and by every row adapter, which asks it for the column list on each
	 * value read.
	 */
	protected final S metadataValueSource;
	
	public AbstractImportableMetadata(S metadataValueSource) {
		this.metadataValueSource = metadataValueSource;
	}

	/**
	 * {@inheritDoc ImportableMetadata#getColumnNames}
	 */
	@Override
	public List<String> getColumnNames() {
		return metadataValueSource.getAvailableColumns();
	}
	
	/**
	 * {@inheritDoc ImportableMetadata#getRow}
	 */
	@Override
	public Row getRow(ClcObject object) throws NoRowForObjectException {
		// The source looks rows up by workflow input object, not by ClcObject, so the object is
		// wrapped first.
		WorkflowInputObject inputObject = new ClcObjectAsWorkflowInputObject(object);
		MetadataValueSourceRow row;
		try {
			row = metadataValueSource.getRowForObject(inputObject);
		} catch (NoAssociatedMetadataException e) {
			// Convert the exception type
			throw new NoRowForObjectException(object);
		}
		// A new wrapper is made on each call; equality delegates to the underlying row, so two
		// wrappers of one row compare equal.
		return new MetadataValueSourceRowAsRow(row);
	}
	
	/**
	 * {@inheritDoc ImportableMetadata#getRows}
	 */
	@Override
	public List<MetadataValueSourceRowAsRow> getRows() {
		List<? extends MetadataValueSourceRow> rows = metadataValueSource.getRows();
		// Presized to the source's row count and filled in source order.
		List<MetadataValueSourceRowAsRow> result = new ArrayList<>(rows.size());
		for (MetadataValueSourceRow row : rows) {
			result.add(new MetadataValueSourceRowAsRow(row));
		}
		return result;
	}
	
	public S getMetadataValueSource() {
		return metadataValueSource;
	}
	
	/** Private adapter class adapting a {@link MetadataValueSourceRow} to the API {@link Row} interface. */
	private class MetadataValueSourceRowAsRow implements ImportableMetadata.Row {
		private final MetadataValueSourceRow metadataValueSourceRow;

		public MetadataValueSourceRowAsRow(MetadataValueSourceRow metadataValueSourceRow) {
			this.metadataValueSourceRow = metadataValueSourceRow;
		}
		
		/**
		 * {@inheritDoc ImportableMetadata.Row#getObjectName}
		 */
		@Override
		public String getObjectName() throws ImportableMetadataException {
			List<String> columnNames = getColumnNames();
			// The first column is taken to hold object names; an empty column list raises an API
			// exception instead of an index error.
			if (columnNames.size() <= 0) {
				throw new ImportableMetadataException("Fewer columns than expected: " + columnNames);
			}
			String objectNameColumn = columnNames.get(0);
			return getValue(objectNameColumn);
		}

		/**
		 * {@inheritDoc ImportableMetadata.Row#getValue}
		 */
		@Override
		public String getValue(String columnName) throws ImportableMetadataException {
			Collection<String> columnNames = getColumnNames();
			// Checking first means an unknown column raises NoSuchColumnException with the
			// available columns, before the row is ever asked.
			if (!columnNames.contains(columnName)) {
				throw new NoSuchColumnException(columnName, columnNames);
			}
			try {
				return metadataValueSourceRow.getValueAt(columnName);
			} catch (MetadataValueException e) {
				// Convert the exception type
				throw new ImportableMetadataException(e.getMessage(), e);
			}
		}
		
		@Override
		public int hashCode() {
			return metadataValueSourceRow.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			// The wildcard outer type lets rows from different metadata instances compare equal
			// when their underlying source rows are equal.
			if (obj instanceof AbstractImportableMetadata<?>.MetadataValueSourceRowAsRow that) {
				return this.metadataValueSourceRow.equals(that.metadataValueSourceRow);
			}
			return false;
		}
	}

	/**
	 * Each subclass supplies its own embedded form; an embedded subclass can return itself.
	 */
	public abstract EmbeddedImportableMetadata asEmbedded();
}
