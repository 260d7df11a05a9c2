/*
 * Presents an experiment as a table: column zero holds the probe IDs of the first sample, followed
 * by the data columns of each header item in sorted order. buildHeaderStructure gathers sample,
 * group, custom, analysis and annotation columns into ColumnHeaderItems, merging a sample that
 * sits in several factor groups into one item, and sorts them. createIterators then opens one
 * movable iterator per table column. Iterators are kept per thread in a weak map, so each calling
 * thread reads cells through its own cursors with moveTo and next. Column names are built lazily
 * and dropped whenever recreateStructure rebuilds everything.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentBaseTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SortableTableHeaderItem;
import com.zalvevio.api.main.base.data.experiment.SortableTableHeaderStructure;
import com.zalvevio.api.main.base.data.experiment.StringColumnKey;
import com.zalvevio.api.main.base.data.experiment.TagBasedRnaSeqSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class ExperimentTableModel implements ExperimentBaseTableModel {

	private Experiment experiment = null;

	/**
	 * One header entry: either a sample, which expands to several data columns, or a single column
	 * known by its key. The factor/group pairs and their group indices record which groups the
	 * entry belongs to, and they drive sorting.
	 */
	static class ColumnHeaderItem implements SortableTableHeaderItem {
		// Used for sample columns (getKey is ignored):
		private ExperimentalSample sample = null;

		// Used for other columns:
		private ColumnKey<?> headerKey = null;
		private ColumnKey<?> columnKey = null;
		private Column<?> column = null;

		/**
		 * addFactorGroupPair appends to this list and to groupIndices together, so entry i of one
		 * always matches entry i of the other.
		 */
		private ArrayList<ClcPair/* <ExperimentFactor, ExperimentalGroup> */> factorGroupPairs = new ArrayList<ClcPair>();
		private ArrayList<Integer> groupIndices = new ArrayList<Integer>();

		/**
		 * isAnnotationColumn compares against this exact instance by identity, so a different key
		 * with the same name does not mark a column as an annotation.
		 */
		public static final ColumnKey<Void> ANNOTATION_HEADER_KEY = (ColumnKey) new StringColumnKey("Annotations");

		public ColumnHeaderItem(ExperimentalSample sample, int groupIndex,
				ClcPair/* <ExperimentFactor,ExperimentalGroup> */factorGroupPair) {
			this.sample = sample;
			addFactorGroupPair(factorGroupPair, groupIndex);
		}

		public ColumnHeaderItem(Column<?> column, ColumnKey<?> columnKey, int groupIndex,
				ClcPair/* <ExperimentFactor,ExperimentalGroup> */factorGroupPair) {
			this.column = column;
			this.columnKey = columnKey;
			addFactorGroupPair(factorGroupPair, groupIndex);
		}

		/**
		 * Used for analysis and annotation columns, which get no factor/group pairs; headerKey
		 * holds the section key shown above the column.
		 */
		public ColumnHeaderItem(Column<?> column, ColumnKey<?> columnKey, ColumnKey<?> headerKey) {
			this.column = column;
			this.columnKey = columnKey;
			this.headerKey = headerKey;
		}

		public String getName() {
			return (sample != null ? sample.getName() : columnKey.getName());
		}

		public ColumnKey<?> getColumnKey() {
			return columnKey;
		}

		public ColumnKey<?> getHeaderKey() {
			return headerKey;
		}

		public int numberOfFactorGroupPairs() {
			return factorGroupPairs.size();
		}

		ExperimentalSample getSample() {
			return sample;
		}

		public ClcPair/* <ExperimentFactor,ExperimentalGroup> */getFactorGroupPair(int index) {
			return factorGroupPairs.get(index);
		}

		public void addFactorGroupPair(ClcPair/* <ExperimentFactor, ExperimentalGroup> */pair, int index) {
			factorGroupPairs.add(pair);
			groupIndices.add(index);
		}

		public int compareHeaderItem(SortableTableHeaderItem headerItem) {
			// Items with fewer pairs sort first, so analysis and annotation items (zero pairs)
			// come before all group items. With equal counts the group indices are compared in
			// turn, e.g. [0,2] against [0,1] gives 1, so the first sorts after. A
			// non-ColumnHeaderItem with an equal count compares as 0.
			int compResult = numberOfFactorGroupPairs() - headerItem.numberOfFactorGroupPairs();
			if (compResult == 0 && headerItem instanceof ColumnHeaderItem) {
				ColumnHeaderItem columnHeaderItem = (ColumnHeaderItem) headerItem;
				for (int i = 0; i < groupIndices.size(); i++) {
					int groupDiff = ((Integer) groupIndices.get(i)).intValue()
							- ((Integer) columnHeaderItem.groupIndices.get(i)).intValue();
					if (groupDiff != 0) {
						return groupDiff;
					}
				}
			} else {
				return compResult;
			}
			return 0;
		}

		/**
		 * Get column names of currently held objects.
		 * 
		 * @return List of column names (String).
		 */
		public List<String> getColumnNames() {
			List<String> columnNames = new ArrayList<String>();
			if (sample != null) {
				List<SampleColumnEnum<?>> enums = sample.getSampleColumnEnums();
				for (SampleColumnEnum column : enums) {
					// PROBE_ID is left out because the table already shows the probe IDs once, as
					// column zero.
					if (column == SampleColumnEnum.PROBE_ID) {
						continue;
					}
					// Skip EXPR_VAL of TagBasedRnaSeq:
					if (sample instanceof TagBasedRnaSeqSample && column == SampleColumnEnum.EXPR_VAL) {
						continue;
					}
					columnNames.add(column.getName());
				}
			} else {
				columnNames.add(columnKey.getName());
			}
			return columnNames;
		}

		/**
		 * Number of data columns per sample.
		 * 
		 * @implNote This depends on the definition SampleColumnEnum (and key).
		 * @return [int] Number of columns
		 */
		public int getColumnCount() {
			int count = 1;
			if (sample != null) {
				// Subtracts one for PROBE_ID and, for tag-based samples, one more for EXPR_VAL,
				// matching the skips in getColumnNames and getSampleColumns. For example, 5 enums
				// give 4 columns, or 3 for a tag-based sample. The counts agree only when the
				// sample's enums contain PROBE_ID and, for tag-based samples, EXPR_VAL.
				count = sample.getSampleColumnEnums().size() - 1;
				if (sample instanceof TagBasedRnaSeqSample) {
					count--;
				}
			}
			return count;
		}

		/**
		 * True if this column is only group name.
		 * 
		 * @return [boolean] True if group column
		 */
		public boolean isGroupColumn() {
			// True for group and custom columns, which are built with neither a sample nor a
			// headerKey.
			return (sample == null && headerKey == null);
		}

		/**
		 * Wheter this column is the experiment column.
		 * 
		 * @return [boolean] True if experiment column
		 */
		public boolean isExperimentColumn() {
			return (sample == null && headerKey instanceof AnalysisKey && headerKey.getName().equalsIgnoreCase(
					"Experiment"));
		}

		/**
		 * Wheter this column is an analysis column.
		 * 
		 * @return [boolean] True if analysis column
		 */
		public boolean isAnalysisColumn() {
			return (sample == null && headerKey instanceof AnalysisKey && !headerKey.getName().equalsIgnoreCase(
					"Experiment"));
		}

		/**
		 * Whether this column is an annotation column.
		 * 
		 * @return [boolean] True if annotation column
		 */
		public boolean isAnnotationColumn() {
			return (headerKey == ANNOTATION_HEADER_KEY);
		}

		/**
		 * Whether this column is an ExperimentalSample column.
		 * 
		 * @return [boolean] True if sample column
		 */
		public boolean isSampleColumn() {
			return (sample != null);
		}

		public int compareTo(SortableTableHeaderItem o) {
			return compareHeaderItem(o);
		}

		/**
		 * Sample columns for this header, if exists.
		 * 
		 * @return List of Columns
		 */
		List<Column<?>> getSampleColumns() {
			List<Column<?>> columns = new ArrayList<Column<?>>();
			if (sample != null) {
				List<SampleColumnEnum<?>> enums = sample.getSampleColumnEnums();
				for (int e = 0; e < enums.size(); e++) {
					SampleColumnEnum column = enums.get(e);
					if (column == SampleColumnEnum.PROBE_ID) {
						continue;
					}
					if (sample instanceof TagBasedRnaSeqSample && column == SampleColumnEnum.EXPR_VAL) {
						continue;
					}
					// Uses the same order and the same skips as getColumnNames, so index j in both
					// lists names the same column; createIterators depends on this.
					columns.add(sample.getSampleColumn(column));
				}
			} else {
				columns.add(column);
			}
			return columns;
		}
	}

	/**
	 * Objects which hold column header structure.
	 * 
	 */
	static class HeaderStructure2 implements SortableTableHeaderStructure {

		/** Sorted. */
		private ArrayList<ColumnHeaderItem> items = new ArrayList<ColumnHeaderItem>();

		/**
		 * A linear scan over the items. Group, analysis and annotation items have no sample and
		 * never match. Returns -1 when no item holds an equal sample.
		 */
		int indexOfSample(ExperimentalSample sample) {
			for (int i = 0; i < items.size(); i++) {
				ExperimentalSample containerSample = ((ColumnHeaderItem) items.get(i)).getSample();
				if (containerSample != null && containerSample.equals(sample)) {
					return i;
				}
			}
			return -1;
		}

		void sortItems() {
			// Collections.sort is stable, so items that compare equal keep the order in which they
			// were added.
			Collections.sort(items);
		}

		/**
		 * Use sortItems after all items there added.
		 * 
		 * @param item
		 *            Column header item
		 */
		void addItem(ColumnHeaderItem item) {
			items.add(item);
		}

		public ColumnHeaderItem getItem(int index) {
			return items.get(index);
		}

		public int numberOfHeaderItems() {
			return items.size();
		}

		public SortableTableHeaderItem getHeaderItem(int index) {
			return getItem(index);
		}
	}

	private HeaderStructure2 headerStructure = null;
	/**
	 * The map is keyed by thread, and weak keys let an entry go once its thread is no longer
	 * reachable. The synchronized wrapper guards single map operations.
	 */
	private Map<Thread, List<MovableObjectIterator<?>>> iteratorsByThread = Collections
			.synchronizedMap(new WeakHashMap<Thread, List<MovableObjectIterator<?>>>());
	/**
	 * Set by createIterators from the length of the first sample's probe ID column.
	 */
	private int rowCount = 0;

	private List<String> shortColumnNames;
	private List<String> longColumnNames;
	private boolean useLongColumnNames = true;

	/**
	 * These hold the table column index of the first region start, region end and chromosome name
	 * columns, or -1 if none. recreateStructure resets them and createIterators fills them again.
	 */
	private int regionStartIndex = -1;
	private int regionEndIndex = -1;
	private int chromosomeIndex = -1;

	public ExperimentTableModel(Experiment experiment) {
		this.experiment = experiment;
		recreateStructure();
	}

	public void setUseLongColumnNames(boolean useLongColumnNames) {
		this.useLongColumnNames = useLongColumnNames;
	}

	private List<MovableObjectIterator<?>> getThreadIterators() {
		// A thread's first access builds its own iterator set, because each iterator holds a
		// position that moveTo and next change.
		List<MovableObjectIterator<?>> iters = iteratorsByThread.get(Thread.currentThread());
		if (iters == null) {
			createIterators();
			iters = iteratorsByThread.get(Thread.currentThread());
		}
		return iters;
	}

	/**
	 * The indices are reset before createIterators so that it can record them against the new
	 * layout. The header structure is built first because createIterators reads it. Clearing the
	 * map discards every thread's iterators built on the old structure.
	 */
	public synchronized void recreateStructure() {
		this.regionStartIndex = -1;
		this.regionEndIndex = -1;
		this.chromosomeIndex = -1;
		clearColumnNames();
		this.headerStructure = buildHeaderStructure();
		iteratorsByThread.clear();
		createIterators();
	}

	private synchronized void clearColumnNames() {
		this.shortColumnNames = null;
		this.longColumnNames = null;
	}

	private void createIterators() {
		List<MovableObjectIterator<?>> iterators = new ArrayList<MovableObjectIterator<?>>();
		iteratorsByThread.put(Thread.currentThread(), iterators);

		// Column zero is the first sample's PROBE_ID column, and its length sets rowCount for the
		// whole table. This call needs at least one sample.
		Column<?> probeIDs = experiment.getSamples().get(0).getSampleColumn(SampleColumnEnum.PROBE_ID);
		this.rowCount = probeIDs.getLength();
		iterators.add(probeIDs.getMovableObjectIterator());

		for (int index = 0; index < headerStructure.numberOfHeaderItems(); index++) {
			// Iterate over each group in order
			ColumnHeaderItem headerItem = ((ColumnHeaderItem) headerStructure.getItem(index));
			List<Column<?>> columns = headerItem.getSampleColumns();
			List<String> names = headerItem.getColumnNames();
			// getColumnCount bounds the loop, so columns and names must have at least that many
			// entries.
			for (int j = 0; j < headerItem.getColumnCount(); j++) {
				MovableObjectIterator<?> iter = columns.get(j).getMovableObjectIterator();

				if (headerItem.isSampleColumn()) {
					String name = names.get(j);

					// Before the add below, iterators.size() equals the table column index this
					// iterator will get. The -1 check keeps only the first matching sample column.
					if (regionStartIndex == -1 && name.equals(SampleColumnEnum.CHROMOSOME_REGION_START.getName())) {
						regionStartIndex = iterators.size();
					}
					if (regionEndIndex == -1 && name.equals(SampleColumnEnum.CHROMOSOME_REGION_END.getName())) {
						regionEndIndex = iterators.size();
					}
					if (chromosomeIndex == -1 && name.equals(SampleColumnEnum.CHROMOSOME_NAME.getName())) {
						chromosomeIndex = iterators.size();
					}

				}

				iterators.add(iter);
			}
		}
	}

	private List<String> buildShortColumnNames() {
		List<String> columnNames = new ArrayList<String>();
		// "Feature ID" labels the probe ID column that createIterators adds first, which keeps
		// names aligned with iterator indices.
		columnNames.add("Feature ID");
		for (int index = 0; index < headerStructure.numberOfHeaderItems(); ++index) {
			// Iterate over each group in order
			ColumnHeaderItem headerItem = ((ColumnHeaderItem) headerStructure.getItem(index));
			columnNames.addAll(headerItem.getColumnNames());
		}
		return columnNames;
	}

	public List<String> getLongColumnNames() {
		synchronized (this) {
			if (shortColumnNames == null) {
				shortColumnNames = buildShortColumnNames();
			}
		}

		// Starts from a copy of the short names and overwrites each item's entries with prefixed
		// names. availableIndex starts at 1 to skip "Feature ID".
		List<String> names = new ArrayList<String>();
		names.addAll(shortColumnNames);
		int availableIndex = 1;
		// Convert to long names
		for (int index = 0; index < headerStructure.numberOfHeaderItems(); ++index) {
			ColumnHeaderItem headerItem = ((ColumnHeaderItem) headerStructure.getItem(index));
			String prefix = null;
			int n = headerItem.numberOfFactorGroupPairs();
			// Items with no pairs (analysis and annotation) use their header key's name as the
			// prefix, e.g. "Annotations - X" for an annotation column named X.
			if (n == 0) {
				// Column functions as group as well:
				prefix = headerItem.getHeaderKey().getName();
			}
			// Group names are chained in pair order. A sample S1 in groups A and B, with a column
			// C, gives "A - B - S1 - C".
			for (int j = 0; j < n; ++j) {
				ClcPair pair = headerItem.getFactorGroupPair(j);
				if (prefix == null) {
					// Initialize
					prefix = (((ExperimentalGroup) pair.second).getName());
				} else {
					prefix += " - " + ((ExperimentalGroup) pair.second).getName();
				}
			}
			if (headerItem.isSampleColumn()) {
				prefix += " - " + headerItem.getName();
			}
			List<String> columnNames = headerItem.getColumnNames();
			for (int j = 0; j < columnNames.size(); ++j) {
				names.set(availableIndex + j, (prefix + " - " + (columnNames.get(j))));
			}
			// Advances by getColumnCount, which equals columnNames.size() when the count rule in
			// ColumnHeaderItem holds.
			availableIndex += headerItem.getColumnCount();
		}
		return names;
	}

	public int getColumnCount() {
		return getThreadIterators().size();
	}

	public String getColumnName(int column) {
		synchronized (this) {
			// Both lists are rebuilt if either is missing. getLongColumnNames takes this same lock
			// again, which works because Java monitors are reentrant.
			if (shortColumnNames == null || longColumnNames == null) {
				shortColumnNames = buildShortColumnNames();
				longColumnNames = getLongColumnNames();
			}
		}
		return useLongColumnNames ? longColumnNames.get(column) : shortColumnNames.get(column);
	}

	public String getHeaderText() {
		return null;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	public Object getValueAt(int row, int column) {
		// Moves the calling thread's iterator for this column to the row, then reads one value.
		MovableObjectIterator<?> iter = getThreadIterators().get(column);
		iter.moveTo(row);
		return iter.next();
	}

	public Region getRegion(int row) {
		if (regionStartIndex < 0 || regionEndIndex < 0) {
			return null;
		}
		int start = readIntValue(row, regionStartIndex);
		int end = readIntValue(row, regionEndIndex);
		// readIntValue turns non-Number values into -1, so those rows yield null here. For
		// example, a start of 100 and an end of 250 give Region(100, 250).
		if (start < 0 || end < 0) {
			return null;
		}
		return new Region(start, end);
	}

	private int readIntValue(int row, int index) {
		Object startObj = getValueAt(row, index);
		if (startObj instanceof Number) {
			return ((Number) startObj).intValue();
		}
		return -1;
	}

	public Chromosome getChromosome(int row) {
		// Works only for track-based experiments. The cell text must exactly equal a chromosome
		// name in the genome; otherwise null is returned.
		if (chromosomeIndex < 0 || !experiment.isTrackBased()) {
			return null;
		}
		Object obj = getValueAt(row, chromosomeIndex);
		if (obj == null) {
			return null;
		}
		String str = obj.toString();
		for (Chromosome chr : experiment.getGenome()) {
			if (chr.getName().equals(str)) {
				return chr;
			}
		}
		return null;
	}

	/**
	 * Interpret internal structures to create the HeaderStructure object.
	 * 
	 * @return structure HeaderStructure object
	 */
	private HeaderStructure2 buildHeaderStructure() {
		HeaderStructure2 structure = new HeaderStructure2();

		List<ExperimentalFactor> factors = experiment.getFactors();
		for (ExperimentalFactor factor : factors) {
			// groupIndex is the position of the group within its factor, counting from 0.
			int groupIndex = -1;
			for (ExperimentalGroup group : factor.getGroups()) {
				++groupIndex;
				ClcPair/* <ExperimentalFactor,ExperimentalGroup> */pair = new ClcPair(factor, group);
				for (ExperimentalSample sample : group.getSamples()) {
					int index = structure.indexOfSample(sample);
					// A sample in groups of several factors gets one item with one pair per
					// factor, so its columns appear only once.
					if (index != -1) {
						// Append the group name to previous group names:
						structure.getItem(index).addFactorGroupPair(pair, groupIndex);
					} else {
						structure.addItem(new ColumnHeaderItem(sample, groupIndex, pair));
					}
				}
				// Group and custom columns each get a new item every time, each holding this
				// single pair.
				for (Iterator<? extends Map.Entry<? extends ColumnKey<?>, Column<?>>> it = group.getGroupColumns().entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<? extends ColumnKey<?>, Column<?>> column = it.next();
					structure.addItem(new ColumnHeaderItem(column.getValue(), column.getKey(), groupIndex, pair));
				}
				for (Iterator<? extends Map.Entry<? extends ColumnKey<?>, Column<?>>> it = group.getCustomColumns().entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<? extends ColumnKey<?>, Column<?>> column = it.next();
					structure.addItem(new ColumnHeaderItem(column.getValue(), column.getKey(), groupIndex, pair));
				}
			}
		}

		Map<AnalysisKey, ? extends Map<? extends ColumnKey<?>, Column<?>>> analysisColumns = experiment.getAnalysisColumns();
		for (Map.Entry<AnalysisKey, ? extends Map<? extends ColumnKey<?>, Column<?>>> analysis : analysisColumns.entrySet()) {
			for (Iterator<? extends Map.Entry<? extends ColumnKey<?>, Column<?>>> itColumns = analysis.getValue().entrySet().iterator(); itColumns
					.hasNext();) {
				Map.Entry<? extends ColumnKey<?>, Column<?>> column = itColumns.next();
				// Analysis columns carry the analysis key as headerKey and have no pairs.
				structure.addItem(new ColumnHeaderItem(column.getValue(), column.getKey(), analysis.getKey()));
			}
		}

		Map<? extends ColumnKey<?>, ? extends Column<?>> genericColumns = experiment.getAnnotationColumns();
		for (Map.Entry<? extends ColumnKey<?>, ? extends Column<?>> entry : genericColumns.entrySet()) {
			// Annotations columns containing ProbeID would repeat the first column
			if (entry.getKey() == ExpressionAnnotationColumnEnum.PROBE_ID) {
				continue;
			}
			structure.addItem(new ColumnHeaderItem(entry.getValue(), entry.getKey(),
					ColumnHeaderItem.ANNOTATION_HEADER_KEY));
		}

		// Sorting places the zero-pair analysis and annotation items ahead of group items; see
		// compareHeaderItem.
		structure.sortItems();
		return structure;
	}

	/** Returns type HeaderStructure2 */
	public HeaderStructure2 structure() {
		// Returns the structure built by the last recreateStructure call.
		return headerStructure;
	}

	public SortableTableHeaderStructure getHeaderStructure() {
		return structure();
	}

}
