/*
 * Exposes a stored metadata table object as a metadata source keyed by the objects associated with
 * its rows. The constructor selects every row of the table with a surrogate row-id column
 * prepended and keeps that snapshot in data. Lookups ask the query service for the object's
 * association with this table, then binary-search the snapshot rows by the associated row id.
 * getValue adds a column lookup by name and reads the value as a string. getColumns and
 * getColumnNames hide the prepended id column, and equality and hashing consider only the
 * snapshot.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.ClcObjectSource;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableObjectMetadata implements MetadataSource, ClcObjectMetadata {

    /**
     * findRow uses the service to fetch an object's associations and the table reference to pick
     * the one for this table; data holds the selected rows, with the surrogate id at column 0.
     */
    private final MetadataQueryService service;
    private final MetadataTableReference table;
    private final MetadataTable data;

    private ClcUrlBean url;

    public TableObjectMetadata(MetadataQueryService service,
                               MetadataTableObject tableObject,
		                       MetadataTableReference table) {

        this.service = service;
        this.table = table;
        this.url = ParameterFactoryManager.getParameterFactory().createClcUrl(tableObject);

        MetadataBridge bridge = MetadataBridge.instance();
        List<MetadataColumn<?>> columns = bridge.columnsOf(tableObject);
        List<MetadataColumn<?>> fullColumns = new ArrayList<>(columns.size() + 1);
        // The surrogate id must come first, because getColumns drops index 0 and findRow reads row
        // ids from this column.
        fullColumns.add(MetadataColumn.surrogateId());
        fullColumns.addAll(columns);
        data = bridge.select(tableObject, fullColumns);
    }

    // MetadataSource
    @Override
	public MetadataValueSourceType getSourceType() {
        return MetadataValueSourceType.TABLE_OBJECT;
    }

    // MetadataSource
    @Override
	public ClcUrlBean getUrl() {
        return url;
    }

    // MetadataSource
    @Override
	public List<String> getColumnNames() {
        List<MetadataColumn<?>> columns = getColumns();
        List<String> result = new ArrayList<>(columns.size());
        for (MetadataColumn<?> column: columns) {
            result.add(column.name());
        }
        return result;
    }

    // MetadataSource
    @Override
	public Map<? extends WorkflowSource, MetadataRow> getRows(Collection<? extends WorkflowSource> objects) {
        // LinkedHashMap keeps the caller's order; objects without an associated row are left out
        // rather than mapped to null. Each source is cast to ClcObjectSource, so any other kind
        // raises ClassCastException.
        Map<WorkflowSource, MetadataRow> result = new LinkedHashMap<>();
        for (WorkflowSource object: objects) {
            MetadataRow row = findRow(((ClcObjectSource)object).getClcObject());
            if (row != null) {
                result.put(object, row);
            }
        }
        return result;
    }

    // ClcObjectMetadata
    @Override
	public String getValue(ClcObject object, String columnName) throws MetadataBuildException {
        MetadataRow row = findRow(object);
        if (row == null) {
            // Unlike getRows, a missing row here is an error, reported with the object's name.
            throw new MetadataBuildException("No metadata row for " + object.getName());
        }
        // findColumn searches all selected columns, so the surrogate id column can also be read by
        // name here even though getColumnNames omits it.
        return MetadataTableUtils.getStringValue(row, findColumn(columnName));
    }

    // MetadataSource
    @Override
	public String getValue(WorkflowSource workflowSource, String columnName) throws MetadataBuildException {
        // Only ClcObjectSource inputs can be matched, since rows are found through object
        // associations.
        if (workflowSource instanceof ClcObjectSource) {
            return getValue(((ClcObjectSource) workflowSource).getClcObject(), columnName);
        }
        throw new MetadataBuildException("Did not expect this to be called for non-clc objects, got " + workflowSource);
    }


    // MetadataSource
    @Override
	public List<MetadataColumn<?>> getColumns() {
        List<MetadataColumn<?>> result = data.columns();
        // subList returns a view of the selected columns that skips the surrogate id at index 0.
        return result.subList(1, result.size());
    }

    @Override
    public String toString() {
        return data.toString();
    }


    /**
     * Find the row, if any, associate with a clc object.
     */
    private MetadataRow findRow(ClcObject object) {
		// Objects with no association to this table yield null, which getRows skips and getValue
		// reports as an error.
		MetadataAssociation association = service.associationsFor(object).findFor(table);
		if (association == null) {
		    return null;
		} else {
			long targetRowId = association.rowReference().rowId();
	        MetadataColumn<Long> row_id = MetadataColumn.surrogateId();

	        // Binary search.
	        List<MetadataRow> rows = data.rows();
	        int current = 0;
	        int max = rows.size();
			while (current < max) {
				int center = (max + current)/2;
				MetadataRow row = rows.get(center);
				long value = row.valueAt(row_id).longValue();
				if (value == targetRowId) {
					return row;
				}
				if (value < targetRowId) {
					current = center + 1;
				} else {
					max = center;
				}
			}
	    	return null;
		}
	}

    private MetadataColumn<?> findColumn(String columnName) throws MetadataBuildException {
        // A null name is rejected before the scan; otherwise the first exact, case-sensitive name
        // match wins, and the error lists the available names.
        if (columnName == null) {
            throw new MetadataBuildException("Queried for null column");
        }
        for (MetadataColumn<?> column: data.columns()) {
            if (columnName.equals(column.name())) {
                return column;
            }
        }
        throw new MetadataBuildException("Column not present in metadata file: " + columnName + "; had " + getColumnNames());
    }

	public static TableObjectMetadata fromTableObject(ApplicationContext context, MetadataTableObject tableObject) {
		// Obtains the query service for the given context and derives the table reference from the
		// same table object before constructing.
		MetadataQueryService queryService = MetadataServiceProvider.instance().queryService(context);
		MetadataTableReference tableReference = MetadataBridge.instance().tableReferenceFrom(tableObject);
		return new TableObjectMetadata(queryService, tableObject, tableReference);
	}

	/**
	 * Only data takes part, matching equals, so two instances over equal selections are equal
	 * whatever their url, service or table reference.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TableObjectMetadata other = (TableObjectMetadata) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		return true;
	}
}
