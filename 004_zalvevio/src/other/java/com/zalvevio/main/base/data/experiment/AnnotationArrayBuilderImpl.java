package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrays;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds annotation arrays column by column.
 * 
 */
final class AnnotationArrayBuilderImpl implements AnnotationArrayBuilder {

	/**
	 * recently added column values, indexed by [arrayName][colIndex]. Moved to columnBuffers in batches to avoid appending to
	 * DefaultIoList one value at a time
	 */
	private final Map<String, List<List<String>>> columnValues;

	/**
	 * collected column values, indexed by [arrayName][colIndex] -> list of values
	 */
	private final Map<String, List<List<String>>> columnBuffers;

	/**
	 * column enums of each annotation array, keyed by array name
	 */
	private final Map<String, List<AnnotationColumnEnum>> columnEnums;

	/**
	 * Every array must contain this column; its values determine the final row order.
	 */
	private final AnnotationColumnEnum featureIdColumn;


	public AnnotationArrayBuilderImpl(AnnotationColumnEnum featureIdColumn) {
		this.featureIdColumn = featureIdColumn;
		columnValues = new LinkedHashMap<String, List<List<String>>>();
		columnBuffers = new LinkedHashMap<String, List<List<String>>>();
		columnEnums = new LinkedHashMap<String, List<AnnotationColumnEnum>>();
	}


	@Override
	public void addAnnotationArray(String arrayName, List<AnnotationColumnEnum> enums) {
		// Rejected here because createAnnotationArrays needs this column to sort the rows.
		if (!enums.contains(featureIdColumn))
			throw new IllegalArgumentException("Feature ID column is missing " + enums);
		// Build one buffer to collect values in each column
		List<List<String>> buffers = new ArrayList<List<String>>(enums.size());
		// Each column gets a long-term buffer plus a temporary list for recent values.
		for (int i = 0; i < enums.size(); i++)
			buffers.add(new DefaultIoList<String>(1000));
		// create temporary column value containers
		List<List<String>> list = new ArrayList<List<String>>(enums.size());
		for (int i = 0; i < enums.size(); i++)
			list.add(new ArrayList<String>());

		// Adding an existing name again replaces its lists, discarding the values already added.
		columnValues.put(arrayName, list);
		columnBuffers.put(arrayName, buffers);
		columnEnums.put(arrayName, enums);
	}


	@Override
	public void addData(String arrayName, int row, int column, String value) {
		// Only names registered by addAnnotationArray and not yet flushed are accepted.
		final List<List<String>> list = columnValues.get(arrayName);
		if (list == null)
			throw new IllegalArgumentException("Unknown annotation array name " + arrayName);

		// column bounds test
		if (column < 0 || list.size() <= column)
			throw new IndexOutOfBoundsException("col index out of bounds " + column);

		List<List<String>> columns = columnBuffers.get(arrayName);
		// Rows must arrive in order per column. The row index must equal the number of values
		// already stored, so after 1500 values (1000 in b, 500 in a) the next row must be 1500.
		List<String> a = list.get(column), b = columns.get(column);
		// verify row index
		if (b.size() + a.size() != row)
			throw new IndexOutOfBoundsException("row index out of order " + row);

		// move full batches from the temporary list to the column buffer
		if (a.size() == 1000) { // append 1000 elements from a to b
			// The move happens before the add, so the temporary list never holds more than 1000
			// values.
			b.addAll(a);
			a.clear();
		}
		a.add(value);
	}


	/**
	 * Create annotationArray. Rows are ordered by sorting the values of the feature ID column
	 */
	@Override
	public List<AnnotationArray> createAnnotationArrays(String indexColumnEnumName) {

		// Moves the temporary values into the buffers first, so the most recently added rows are
		// included.
		flushColumnValues();

		List<AnnotationArray> arrays = new ArrayList<AnnotationArray>(columnBuffers.size());

		for (Map.Entry<String, List<List<String>>> e : columnBuffers.entrySet()) {
			final String arrayName = e.getKey();
			final List<List<String>> columns = e.getValue();
			final List<AnnotationColumnEnum> enums = columnEnums.get(arrayName);
			// extract index column
			final int index = enums.indexOf(featureIdColumn);

			// Copy the feature ID column to an ArrayList, then clear and replace the original
			// buffer.
			final List<String> indexList = new ArrayList<String>(columns.get(index));
			columns.get(index).clear();
			columns.set(index, indexList);

			// One sorting permutation, derived from the feature IDs, is applied to every column so
			// rows stay aligned. The identity permutation is not applied.
			final Permutation p = PermutationTools.getSortingPermutation(indexList);

			// row count, taken from the first column
			final int size = columns.get(0).size();

			final AnnotationArray arr = ExperimentFactory.getInstance().createAnnotationArray(size);
			// All column writes for one array form a single no-undo block.
			arr.startNoUndoBlock();
			final int columnCount = columns.size();
			for (int i = 0; i < columnCount; i++) {
				String[] values = columns.get(i).toArray(new String[columns.get(i).size()]);
				if (values.length != size)
					continue; // TODO throw exception          
				if (!p.isIdentity())
					values = p.getPermuted(values);
				AnnotationArrays.putColumn(arr, enums.get(i), values);
			}
			arr.setName(arrayName);
			arr.endNoUndoBlock();

			arrays.add(arr);
		}

		// clear all
		clearColumnBuffers();

		// Both value maps are now empty, so a repeat call returns an empty list and addData
		// rejects the old names.
		return arrays;
	}


	// same as createAnnotationArrays, but creates virtual tags annotation arrays
	/**
	 * Create virtual tags annotationArray. Rows are ordered by sorting the values of the feature ID column
	 */
	public List<AnnotationArray> createVirtualTagsAnnotationArrays(String indexColumnEnumName) {

		// Identical to createAnnotationArrays except for the factory method used to create each
		// array.
		flushColumnValues();

		List<AnnotationArray> arrays = new ArrayList<AnnotationArray>(columnBuffers.size());

		for (Map.Entry<String, List<List<String>>> e : columnBuffers.entrySet()) {
			final String arrayName = e.getKey();
			final List<List<String>> columns = e.getValue();
			final List<AnnotationColumnEnum> enums = columnEnums.get(arrayName);
			// extract index column
			final int index = enums.indexOf(featureIdColumn);

			final List<String> indexList = new ArrayList<String>(columns.get(index));
			columns.get(index).clear();
			columns.set(index, indexList);

			final Permutation p = PermutationTools.getSortingPermutation(indexList);

			// row count, taken from the first column
			final int size = columns.get(0).size();

			final AnnotationArray arr = ExperimentFactory.getInstance().createVirtualTagsAnnotationArray(size);
			arr.startNoUndoBlock();
			final int columnCount = columns.size();
			for (int i = 0; i < columnCount; i++) {
				String[] values = columns.get(i).toArray(new String[columns.get(i).size()]);
				if (values.length != size)
					continue; // TODO throw exception          
				if (!p.isIdentity())
					values = p.getPermuted(values);
				AnnotationArrays.putColumn(arr, enums.get(i), values);
			}
			arr.setName(arrayName);
			arr.endNoUndoBlock();

			arrays.add(arr);
		}

		// clear all
		clearColumnBuffers();

		return arrays;
	}

	/**
	 * Empties each column list, then forgets all array names.
	 */
	private void clearColumnBuffers() {
		for (List<List<String>> a : columnBuffers.values()) {
			for (List<String> b : a)
				b.clear();
		}
		columnBuffers.clear();
	}


	/**
	 * assemble values and clear buffers
	 */
	public void flushColumnValues() {
		// Appends the remaining temporary values to the buffers. Removing every entry from
		// columnValues means no further data can be added until the arrays are registered again.
		for (Map.Entry<String, List<List<String>>> e : columnValues.entrySet()) {
			List<List<String>> a = e.getValue();
			List<List<String>> b = columnBuffers.get(e.getKey());
			for (int i = 0, size = e.getValue().size(); i < size; i++) {
				final List<String> A = a.get(i), B = b.get(i);
				if (!A.isEmpty()) {
					B.addAll(A);
					A.clear();
				}
			}
			a.clear();
		}
		columnValues.clear();
	}

}
