package com.zalvevio.main.base.algo.sequence.split.metadata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facilitates generation of a {@link MetadataTableObject} and associations to the
 * {@link #outputSequenceLists output SequenceLists}.
 */
public class MetadataTableObjectGenerator {

	/**
	 * The name of the {@link MetadataRole} that associates sequence lists with rows in the MetadataTableObjects created
	 * by this class.
	 */
	private static final String METADATA_ROLE = "From sequence";

	/**
	 * Input SequenceLists to {@link #traverse(Activity)}.
	 */
	private final List<? extends SequenceList> inputSequenceLists;

	/**
	 * Output SequenceLists to {@link #traverse(Activity)}. These are the SequenceLists that will be associated with the
	 * {@link #tableObject}.
	 */
	private final List<? extends SequenceList> outputSequenceLists;

	/**
	 * Initialized and populated by {@link #traverse(Activity)}. Used in {@link #createTableObject()}.
	 */
	private Collection<TableObjectMetadataForSequenceListCallback> perSequenceListCallbacks;

	/**
	 * Created in {@link #createTableObject()}. Used in {@link #associateOutputSequenceLists()}.
	 */
	private MetadataTableObject tableObject;

	/**
	 * Created in {@link #createTableObject()}. Used in {@link #associateOutputSequenceLists()}.
	 */
	private Map<SequenceList, Integer> outputSequenceListToRowIndex;

	/**
	 * Creates an instance.
	 * <p>
	 * Remember to {@link #traverse(Activity) traverse} and
	 * {@link #createTableObject() create the MetadataTableObject} before calling
	 * {@link #associateOutputSequenceLists()}.
	 *
	 * @param inputSequenceLists
	 *            a collection of SequenceLists
	 * @param outputSequenceLists
	 *            the SequenceLists that the output MetadataTableObject is associated with
	 */
	public MetadataTableObjectGenerator(final List<? extends SequenceList> inputSequenceLists,
			final List<? extends SequenceList> outputSequenceLists) {
		this.inputSequenceLists = inputSequenceLists;
		this.outputSequenceLists = outputSequenceLists;
	}

	/**
	 * Traverses the {@link SequenceList SequenceLists}. The metadata that can be created is stored in memory until
	 * {@link #createTableObject()} is called.
	 *
	 * @param activity
	 *            to get cancel signals
	 * @throws InterruptedException
	 *             if activity or any thread interruption causes the metadata transfer to stop before it is complete
	 */
	public void traverse(final Activity activity) throws InterruptedException {

		// Reset before generating: endForSequenceList appends to this list, so it must exist
		// first.
		this.perSequenceListCallbacks = new ArrayList<>();
		final MetadataGeneratorCallback callback = new TableObjectMetadataGeneratorCallback();
		MetadataGenerator.generate(inputSequenceLists, outputSequenceLists, callback, activity);
	}

	/**
	 * Generates the metadata that can be added to an {@link MetadataTableObject}. Associates each output SequenceList
	 * with the row where metadata was extracted from it. If multiple output SequenceLists generate the same metadata,
	 * then they are associated with the first row holding that identical metadata.
	 * <p>
	 * The order of the columns and the order of the values in each row is defined by {@link #traverse(Activity)}.
	 *
	 * @return the MetadataTableObject that contains the metadata
	 */
	public MetadataTableObject createTableObject() {

		// Call order is traverse, then createTableObject, then associateOutputSequenceLists; each
		// step checks that the previous one ran.
		if (perSequenceListCallbacks == null) {
			throw new IllegalStateException("Traverse must be called first");
		}
		// A second call is rejected, so the row-index map stays tied to one table.
		if (this.tableObject != null) {
			throw new IllegalStateException("The table has already been created");
		}

		final MetadataBridge metadataBridge = MetadataBridge.instance();
		final MetadataTableObject result = metadataBridge.createTableObject("metadata");

		// Add columns and rows inside a no-undo block
		result.startNoUndoBlock();

		// Collect the distinct column names
		final Set<String> distinctColumnNames = new LinkedHashSet<>();
		// Union of columns in first-seen order: a column absent from earlier lists is appended
		// after their columns.
		for (final TableObjectMetadataForSequenceListCallback perSequenceListCallback : perSequenceListCallbacks) {
			distinctColumnNames.addAll(perSequenceListCallback.getColumnToValue().keySet());
		}

		// Create columns.
		final Map<String, MetadataColumn<?>> columnNameToColumn = new HashMap<>();
		final List<String> columnNames = new ArrayList<>(distinctColumnNames);
		// Columns are paired with the requested names by index, so the returned list must have the
		// same length.
		final List<MetadataColumn<String>> columns = metadataBridge.addUniquelyNamedColumns(result, 0, columnNames);
		if (columnNames.size() != columns.size()) {
			throw new IllegalArgumentException(
					"Expected " + columnNames.size() + " columns in return, got " + columns.size());
		}
		for (int i = 0; i < columnNames.size(); i++) {
			columnNameToColumn.put(columnNames.get(i), columns.get(i));
		}

		// Create rows, reusing identical rows: output SequenceLists with the same metadata share a row.
		this.outputSequenceListToRowIndex = new HashMap<>();
		// Keyed by the whole column-to-value map; maps with equal entries are equal regardless of
		// order, so they mean an identical row.
		final Map<Map<String, String>, Integer> combinationToRowIndex = new HashMap<>();

		for (final TableObjectMetadataForSequenceListCallback perSequenceListCallback : perSequenceListCallbacks) {

			final SequenceList outputSequenceList = perSequenceListCallback.getOutputSequenceList();
			final Map<String, String> columnNameToValue = perSequenceListCallback.getColumnToValue();

			// Lists with no cells produce an empty map and therefore share one empty row.
			final Integer existingRow = combinationToRowIndex.get(columnNameToValue);
			if (existingRow != null) {

				// We've produced a row like this one before, so we use it again
				outputSequenceListToRowIndex.put(outputSequenceList, existingRow);
			} else {

				// No exact match. Create the row.
				final MetadataRow.Builder rowBuilder = MetadataRow.build();
				for (final Map.Entry<String, String> columnNameAndValue : columnNameToValue.entrySet()) {
					final String columnName = columnNameAndValue.getKey();
					final String value = columnNameAndValue.getValue();
					final MetadataColumn<?> column = columnNameToColumn.get(columnName);
					rowBuilder.put(column, value);
				}
				final MetadataRow row = rowBuilder.done();
				metadataBridge.addRows(result, Collections.singletonList(row));

				// Rows are added one at a time and only for new combinations, so the count so far
				// equals the new row's index, e.g. the third distinct combination gets index 2.
				final int rowIndex = combinationToRowIndex.size();
				outputSequenceListToRowIndex.put(outputSequenceList, rowIndex);
				// The callback's map is used as a key, so it must not change after this point.
				combinationToRowIndex.put(columnNameToValue, rowIndex);
			}
		}

		result.endNoUndoBlock();

		this.tableObject = result;

		return result;
	}

	/**
	 * Associates the {@link #outputSequenceLists} with the rows in {@link #tableObject}
	 */
	public void associateOutputSequenceLists() {
		if (tableObject == null) {
			throw new IllegalStateException("createTableObject must be called first");
		}

		final MetadataBridge metadataBridge = MetadataBridge.instance();
		final MetadataTableModel tableModel = metadataBridge.asTableModel(tableObject);
		final MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(tableObject);

		// Several lists may point at the same row index; each one gets its own association.
		for (final Map.Entry<SequenceList, Integer> entry : outputSequenceListToRowIndex.entrySet()) {
			final SequenceList sequenceList = entry.getKey();
			final int rowIndex = entry.getValue();

			final long rowId = tableModel.toRowId(rowIndex);
			final MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, rowId);
			final MetadataRole metadataRole = MetadataRole.valueOf(METADATA_ROLE);
			final MetadataAssociation association = MetadataAssociation.newInstance(rowReference, metadataRole);

			metadataBridge.associate(sequenceList, association);
		}
	}

	private class TableObjectMetadataGeneratorCallback implements MetadataGeneratorCallback {

		@Override
		public MetadataForSequenceListCallback beginForSequenceList(final SequenceList outputSequenceList) {
			return new TableObjectMetadataForSequenceListCallback(outputSequenceList);
		}
	}

	private class TableObjectMetadataForSequenceListCallback
			implements MetadataGeneratorCallback.MetadataForSequenceListCallback {

		private final SequenceList outputSequenceList;
		private final Map<String, String> columnToValue = new LinkedHashMap<>();

		public TableObjectMetadataForSequenceListCallback(final SequenceList outputSequenceList) {
			this.outputSequenceList = outputSequenceList;
		}

		@Override
		public void cell(final String columnName, final String columnValue) {
			// A repeated column name overwrites the earlier value.
			columnToValue.put(columnName, columnValue);
		}

		@Override
		public void endForSequenceList() {
			// Registration happens only at the end, so a list whose callback never ends gets no
			// row and no association.
			perSequenceListCallbacks.add(this);
		}

		public SequenceList getOutputSequenceList() {
			return outputSequenceList;
		}

		public Map<String, String> getColumnToValue() {
			return columnToValue;
		}
	}
}
