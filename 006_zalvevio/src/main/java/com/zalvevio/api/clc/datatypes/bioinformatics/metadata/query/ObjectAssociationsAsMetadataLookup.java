/*
 * Answers metadata lookups for a fixed set of input objects by reading every metadata row that
 * each input is associated with. The first call to getColumnNames or getValueOrFail runs fetch,
 * which fills four fields that later calls only read. These are the column names seen across all
 * inputs in first-seen order, a per-input map from column name to value, and the sets of inputs
 * that had any association or a missing row. Objects outside the inputs are rejected, and a column
 * whose values differ across one input's rows reads as null.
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
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metadata lookup from the inputs of the algorithm. The inputs are associated with metadata that this
 * object will give access to.
 *
 * <pre>
 * MetadataLookup lookup = new ObjectAssociationsAsMetadataLookup(applicationContext, inputs);
 * MetadataValue metadataValue = lookup.getValue(input, "Column name");
 * </pre>
 */
public class ObjectAssociationsAsMetadataLookup implements MetadataLookup {
	/**
	 * Marker stored for conflicting values; because it is null, callers see it the same way as an
	 * empty cell.
	 */
	private static final MetadataValue CONFLICT = null;
	private final MetadataQueryService metadataQueryService;
	private final Collection<? extends ClcObject> inputs;
	/**
	 * Stays null until fetch completes; fetchIfNotDone uses this field as its done flag.
	 */
	private List<String> columnNames;
	/**
	 * After fetch, holds an entry, possibly empty, for each input; a missing entry means the
	 * object was not among the inputs.
	 */
	private Map<ClcObject, Map<String, MetadataValue>> inputToColumnToValue;
	private Set<ClcObject> inputsWithAssociations;
	private Set<ClcObject> inputsWithDeletedRows;

	public ObjectAssociationsAsMetadataLookup(ApplicationContext applicationContext, ClcObject ... inputs) {
		this(applicationContext, Arrays.asList(inputs));
	}

	public ObjectAssociationsAsMetadataLookup(ApplicationContext applicationContext, Collection<? extends ClcObject> inputs) {
		this(MetadataServiceProvider.instance().queryService(applicationContext), inputs);
	}

	public ObjectAssociationsAsMetadataLookup(MetadataQueryService metadataQueryService, Collection<? extends ClcObject> inputs) {
		this.metadataQueryService = metadataQueryService;
		// Nothing is queried here; metadata is read on first use.
		this.inputs = inputs;
	}

	/**
	 * @return names of all columns available on any of the inputs
	 * @throws MetadataLookupException
	 */
	@Override
	public List<String> getColumnNames() throws MetadataLookupException {
		fetchIfNotDone();
		return columnNames;
	}

	@Override
	public MetadataValue getValueOrFail(ClcObject object, String columnName) throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
		fetchIfNotDone();
		// Checks run in this order: an unknown object, then a column unknown to all inputs, then
		// no values for this input, then the column itself.
		Map<String, MetadataValue> columnToValue = inputToColumnToValue.get(object);
		if (columnToValue == null) {
			String msg = "The object " + object.getName() + " was not among the originally given inputs";
			throw new NoMetadataForObjectException(msg, object);
		}
		// TODO is it enough that we check if it is a column name we know. What if there are columns with e.g. different casing,
		// TODO but otherwise identical?
		if (!columnNames.contains(columnName)) {
			String msg = "The column " + columnName + " is not available for any of the inputs";
			throw new NoMetadataForColumnException(msg, object, columnName);
		}
		// An empty map means no row data was read for this input; the two sets tell apart a lack
		// of association from missing rows.
		if (columnToValue.isEmpty()) {
			if (!inputsWithAssociations.contains(object)) {
				String msg = "The object " + object.getName() + " is not associated with any metadata";
				throw new NoMetadataForObjectException(msg, object);
			} else if (inputsWithDeletedRows.contains(object)) {
				String msg = "The metadata row for " + object.getName() + " has been deleted";
				throw new NoMetadataForObjectException(msg, object);
			} else {
				String msg = "The object " + object.getName() + " was associated with tables with no columns (!?)";
				throw new NoMetadataForObjectException(msg, object);
			}
		}
		if (columnToValue.containsKey(columnName)) {
			// Conflicts are stored as null, so they can't be told apart from empty cells
			MetadataValue columnValue = columnToValue.get(columnName);
			return columnValue;
		} else {
			// The column exists for some other input but does not appear in any of this input's
			// tables.
			throw new NoMetadataForColumnException(object, columnName);
		}
	}

	private void fetchIfNotDone() {
		if (columnNames == null) {
			fetch();
		}		
	}

	private void fetch() {
		List<String> newColumnNames = new ArrayList<>();
		Map<ClcObject, Map<String, MetadataValue>> newInputToColumnToValue = new HashMap<>();
		Set<ClcObject> newInputsWithAssociations = new HashSet<>();
		Set<ClcObject> newInputsWithDeletedRows = new HashSet<>();
		// Each input gets its own map and conflict set, so conflicts are judged within one input,
		// never across inputs.
		for (ClcObject input : inputs) {
			Map<String, MetadataValue> columnToValue = new HashMap<>();
			Set<String> conflictedColumnNames = new HashSet<>();
			MetadataAssociations associations = metadataQueryService.associationsFor(input);
			for (MetadataAssociation association : associations) {
				newInputsWithAssociations.add(input);
				MetadataRowReference rowReference = association.rowReference();
				MetadataTable tableWithRow = metadataQueryService.resolve(rowReference);
				if (tableWithRow == null) {
					// Association but row has been removed?
					newInputsWithDeletedRows.add(input);
				} else {
					// Gather all metadata columns and values also for those that are null
					List<MetadataRow> rows = tableWithRow.rows();
					MetadataRow row = rows.get(0);
					List<MetadataColumn<?>> columns = tableWithRow.columns();
					for (MetadataColumn<?> column : columns) {
						String columnName = column.name();
						// The list contains check keeps column names unique and in first-seen
						// order across all inputs.
						if (!newColumnNames.contains(columnName)) {
							newColumnNames.add(columnName);
						}
						MetadataValue metadataValue = MetadataTableUtils.getForLookup(row, column);
						MetadataValue explicit = columnToValue.get(columnName);
						// Example: two tables give one input the values M and F in column Sex. M
						// is stored first, F differs, so Sex is marked as conflicted. A stored
						// null from an empty cell is instead replaced by the next table's value,
						// without counting as a conflict.
						if (explicit != null) {
							if (!explicit.equals(metadataValue)) {
								conflictedColumnNames.add(columnName);
							}
						} else {
							columnToValue.put(columnName, metadataValue);
						}
					}
				}
			}
			// Conflicts are written after all associations are read, so a later value cannot
			// overwrite the null marker.
			if (conflictedColumnNames.size() > 0) {
				for (String conflictedColumnName : conflictedColumnNames) {
					columnToValue.put(conflictedColumnName, CONFLICT);
				}
			}
			newInputToColumnToValue.put(input, columnToValue);
		}
		// All four fields are assigned only at the end, so an exception in the loop leaves
		// columnNames null and the next call fetches again.
		this.columnNames = newColumnNames;
		this.inputToColumnToValue = newInputToColumnToValue;
		this.inputsWithAssociations = newInputsWithAssociations;
		this.inputsWithDeletedRows = newInputsWithDeletedRows;
	}

	public static void assertReturnNullOnConflict() {
	}

}
