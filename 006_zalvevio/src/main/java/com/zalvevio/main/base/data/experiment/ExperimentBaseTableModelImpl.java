/*
 * Presents an Experiment as a flat table whose first column holds the probe ids of the first
 * sample, followed by the columns of every header item. createTableHeaderStructure builds one item
 * per sample, per group or custom column, per analysis column and per annotation column, then
 * sorts the items. createRows turns the sorted items into one movable iterator per table column,
 * and getValueAt reads a cell by moving that column's iterator to the row. Iterators are kept per
 * thread, and column names are cached. recreateStructure rebuilds the items, the iterators and the
 * remembered chromosome column indices together, so they stay aligned.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentBaseTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SortableTableHeaderItem;
import com.zalvevio.api.main.base.data.experiment.SortableTableHeaderStructure;
import com.zalvevio.api.main.base.data.experiment.StringColumnKey;
import com.zalvevio.api.main.base.data.experiment.TagBasedRnaSeqSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class ExperimentBaseTableModelImpl implements ExperimentBaseTableModel {

	/**
	 * Ordered list of header items; contains does a linear search comparing samples with equals,
	 * skips items that have no sample, and returns the first matching index or -1.
	 */
	static class SortableTableHeaderStructureImpl implements SortableTableHeaderStructure {
		private ArrayList<SortableTableHeaderItemImpl> items = new ArrayList<>();
		
		int contains(ExperimentalSample sample) {
			for (int i = 0; i < items.size(); i++) {
				ExperimentalSample itemSample = items.get(i).getSample();
				if (itemSample!=null) {
					if (itemSample.equals(sample))
						return i;
				}
			}
			return -1;
		}
		
		void sort() {
			Collections.sort(items);
		}
		
		void addHeaderItem(SortableTableHeaderItemImpl item) {
			items.add(item);
		}
		
		public SortableTableHeaderItemImpl getHeaderItem(int index) {
			return items.get(index);
		}
		
		public int numberOfHeaderItems() {
			return items.size();
		}
	}
	
	/**
	 * An item takes one of three forms: a sample with its several value columns, one group or
	 * custom column tagged with factor-group pairs, or one column under a header key (analysis or
	 * annotation) with no pairs.
	 */
	static class SortableTableHeaderItemImpl implements SortableTableHeaderItem {

		private ExperimentalSample sample;
		private ColumnKey<?> headerKey;
		private ColumnKey<?> columnKey;
		private Column<?> column;
		private ArrayList<ClcPair> factorGroupPairs = new ArrayList<>();
		/**
		 * Kept parallel to factorGroupPairs: entry i is the position, within its factor, of the
		 * group in pair i; compareTo orders items by these values.
		 */
		private ArrayList<Integer> groupIndices = new ArrayList<>();
	
		public SortableTableHeaderItemImpl(ExperimentalSample sample, int groupIndex, ClcPair firstPair) {
			super();
			this.sample = sample;
			addFactorGroupPair(firstPair, groupIndex);
		}

		public SortableTableHeaderItemImpl(Column<?> column, ColumnKey<?> columnKey, int groupIndex, ClcPair firstPair) {
			super();
			this.column = column;
			this.columnKey = columnKey;
			addFactorGroupPair(firstPair, groupIndex);			
		}
		
		public SortableTableHeaderItemImpl(Column<?> column, ColumnKey<?> columnKey, ColumnKey<?> headerKey) {
			super();
			this.column = column;
			this.columnKey = columnKey;
			this.headerKey = headerKey;
		}

		public String getName() {
			if (sample!=null)
				return sample.getName();
			else
				return columnKey.getName();	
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

		public ClcPair getFactorGroupPair(int index) {
			return factorGroupPairs.get(index);
		}
		
		public void addFactorGroupPair(ClcPair pair, int groupIndex) {
			factorGroupPairs.add(pair);
			groupIndices.add(groupIndex);
		}
		
		/**
		 * Items with fewer factor-group pairs sort first; with equal counts, group indices are
		 * compared pair by pair, e.g. indices [0,1] against [0,2] gives -1, so samples of earlier
		 * groups come first.
		 */
		public int compareTo(SortableTableHeaderItem other) {
			int compNoFactors = numberOfFactorGroupPairs() - other.numberOfFactorGroupPairs();
			if (compNoFactors==0 && other instanceof SortableTableHeaderItemImpl) {
				// Ok, the number of pairs are the same, so need to compare group indices
				SortableTableHeaderItemImpl otherImpl = (SortableTableHeaderItemImpl)other;
				for (int i=0; i<groupIndices.size(); i++) {
					int comp = groupIndices.get(i)-otherImpl.groupIndices.get(i);
					if (comp!=0)
						return comp;
				}
				return 0; // All pair wise group indices are the same, so return 0;
			}
			else
				return compNoFactors;	
		}

		/**
		 * The names must stay in the same order and number as getColumns and getColumnCount,
		 * because createRows pairs them by index; PROBE_ID is skipped everywhere because it forms
		 * table column 0.
		 */
		public List<String> getColumnNames() {
			List<String> res = new ArrayList<>();
			if (sample!=null) {
				List<SampleColumnEnum<?>> expressionColumnEnums = sample.getSampleColumnEnums();
				for (SampleColumnEnum<?> e : expressionColumnEnums) {
					if (e==SampleColumnEnum.PROBE_ID)
						continue; // already handled in first column
					if (sample instanceof TagBasedRnaSeqSample && e==SampleColumnEnum.EXPR_VAL)
						continue; // no expr_val for RNA-seq samples
					res.add(e.getName());
				}
			}
			else {
				res.add(columnKey.getName());
			}
			
			return res;
		}
		
		/**
		 * Assumes PROBE_ID (and EXPR_VAL for tag-based samples) is among the sample's enums: with
		 * 5 enums this gives 4, or 3 for a tag-based sample.
		 */
		public int getColumnCount() {
			if (sample!=null) {
				if (sample instanceof TagBasedRnaSeqSample)
					return sample.getSampleColumnEnums().size()-2; // no expr_val and probe_id
				else
					return sample.getSampleColumnEnums().size()-1; // first must be probe_id
			}
			else
				return 1;
		}
		
		/**
		 * True for the items built from group and custom columns, the only non-sample items
		 * created without a header key.
		 */
		public boolean isGroupColumn() {
			return (sample==null && headerKey == null);
		}
		
		public boolean isExperimentColumn() {
			return (sample==null && headerKey instanceof AnalysisKey && headerKey.getName().equalsIgnoreCase("Experiment"));
		}
		
		public boolean isAnalysisColumn() {
			return (sample==null && (headerKey instanceof AnalysisKey) && !headerKey.getName().equalsIgnoreCase("Experiment"));
		}
		
		public boolean isAnnotationColumn() {
			return (headerKey == ANNOTATION_HEADER);
		}
		
		public boolean isSampleColumn() {
			return (sample != null);
		}
		
		
		List<Column<?>> getColumns() {
			List<Column<?>> res = new ArrayList<>();
			if (sample!=null) {
				List<SampleColumnEnum<?>> expCols = sample.getSampleColumnEnums();
				for (int m=0;m<expCols.size();m++) {
					SampleColumnEnum<?> e = expCols.get(m);
					if (e == SampleColumnEnum.PROBE_ID) continue;
					if (sample instanceof TagBasedRnaSeqSample && e==SampleColumnEnum.EXPR_VAL)
						continue; // no expr_val for RNA-seq samples
					Column<?> col = sample.getSampleColumn(e);
					res.add(col);
				}
			}
			else
				res.add(column);
			return res;
		}
		
		/**
		 * isAnnotationColumn compares against this key by identity, so annotation items must be
		 * built with this exact instance.
		 */
		public static final ColumnKey<Void> ANNOTATION_HEADER = (ColumnKey) new StringColumnKey("Annotations");
	}

	private Experiment experiment;
	private SortableTableHeaderStructureImpl headerStruct = null;
	
	/**
	 * Iterators keep a position, so each thread gets its own list; the weak keys let a thread's
	 * list go once the thread is gone.
	 */
	private Map<Thread, List<MovableObjectIterator<?>>> rowIteratorsMap = Collections.synchronizedMap(new WeakHashMap<>());
	private int rowCount = 0;
	private List<String> shortColumnNames;
	private List<String> longColumnNames;
	private boolean useLongColumnNames = true;
	private int columnIndexRegionStart = -1;
	private int columnIndexRegionEnd = -1;
	private int columnIndexChromosome = -1;

	public ExperimentBaseTableModelImpl(Experiment experiment) {
		super();
		this.experiment = experiment;
		recreateStructure();
	}
	
	public void setUseLongColumnNames(boolean longNames) {
		this.useLongColumnNames=longNames;
	}

	/**
	 * A thread's first call builds its own iterators through createRows, which registers them in
	 * the map under the current thread.
	 */
	private List<MovableObjectIterator<?>> getRowIteratorsForThread() {
		List<MovableObjectIterator<?>> rowIterators = rowIteratorsMap.get(Thread.currentThread());
		if (rowIterators==null) {
			// Create the row "factories" needed (in the form of movable iterators)
			createRows();
			rowIterators = rowIteratorsMap.get(Thread.currentThread());
		}
		return rowIterators;
	}
	
	/**
	 * The column indices are reset first because createRows only records an index while it is
	 * still -1; the name caches and every thread's iterators are cleared so none of them point at
	 * the old structure.
	 */
	public synchronized void recreateStructure() {
		this.columnIndexRegionStart = -1;
		this.columnIndexRegionEnd = -1;
		this.columnIndexChromosome = -1;
		clearColumnNames(); // To recompute short column names of the headers
		headerStruct = createTableHeaderStructure();
		rowIteratorsMap.clear();
		
		createRows();
	}
		
	private synchronized void clearColumnNames() {
		shortColumnNames = null;
		longColumnNames = null;
	}
	
	/**
	 * Requires at least one sample, since rowCount and column 0 come from the first sample's probe
	 * ids. Each remembered index is the list size just before the add, i.e. the index of the
	 * column about to be added, and only the first matching sample column is kept.
	 */
	private void createRows() {
		List<MovableObjectIterator<?>> rowIterators = new ArrayList<>();
		rowIteratorsMap.put(Thread.currentThread(), rowIterators);
		
		Column<String> probIdColumn = experiment.getSamples().get(0).getSampleColumn(SampleColumnEnum.PROBE_ID);
		rowCount = probIdColumn.getLength();
		rowIterators.add(probIdColumn.getMovableObjectIterator()); // first all probe id's
		
		for (int l=0; l<headerStruct.numberOfHeaderItems(); l++) {
			SortableTableHeaderItemImpl item = headerStruct.getHeaderItem(l);
			List<Column<?>> columns = item.getColumns();
			List<String> names = item.getColumnNames();
			for (int i=0; i<item.getColumnCount(); i++) {
				MovableObjectIterator<?> iterator = columns.get(i).getMovableObjectIterator();
				if (item.isSampleColumn()) {
					String name = names.get(i);
					if (columnIndexRegionStart==-1 && name.equals(SampleColumnEnum.CHROMOSOME_REGION_START.getName()))
						columnIndexRegionStart = rowIterators.size(); // Remember the col index of chromosome region start
					if (columnIndexRegionEnd==-1 && name.equals(SampleColumnEnum.CHROMOSOME_REGION_END.getName()))
						columnIndexRegionEnd = rowIterators.size(); // Remember the col index of chromosome region end
					if (columnIndexChromosome==-1 && name.equals(SampleColumnEnum.CHROMOSOME_NAME.getName()))
						columnIndexChromosome = rowIterators.size(); // Remember the col index of chromosome name
				}
				rowIterators.add(iterator);
			}
		}
	}
	
	/**
	 * "Feature ID" labels the probe id column; the item names that follow are in the same order as
	 * the iterators in createRows.
	 */
	private List<String> getShortColumnNames() {
		List<String> mainHeader = new ArrayList<>();
		mainHeader.add("Feature ID");
		
		for (int i=0; i<headerStruct.numberOfHeaderItems(); i++) {
			mainHeader.addAll(headerStruct.getHeaderItem(i).getColumnNames());
		}	
		
		return mainHeader;
	}

	/**
	 * Starts from the short names and replaces each item's entries with a prefixed form: group
	 * names joined by " - " (or the header key's name when the item has no pairs), then the sample
	 * name for sample items. For example, group "Control", sample "S1" and column "Counts" give
	 * "Control - S1 - Counts". itemCount starts at 1 to leave "Feature ID" unchanged. The result
	 * is not cached here; getColumnName stores it.
	 */
	public List<String> getLongColumnNames() {
		synchronized(this) {
			if (shortColumnNames==null) {
				shortColumnNames = getShortColumnNames();
			}
		}
		List<String> itemNames = new ArrayList<>();
		itemNames.addAll(shortColumnNames);
		int itemCount=1;
		for (int i=0; i<headerStruct.numberOfHeaderItems(); i++) {
			SortableTableHeaderItem headerItem = headerStruct.getHeaderItem(i);
			String columnName=null;
			int noFactorGroupPairs = headerItem.numberOfFactorGroupPairs();
			if (noFactorGroupPairs==0)
				columnName = headerItem.getHeaderKey().getName();
			for (int fg=0; fg<noFactorGroupPairs; fg++) {
				if (columnName==null)
					columnName = ((ExperimentalGroup)headerItem.getFactorGroupPair(fg).second).getName();
				else {
					columnName += " - ";
					columnName += ((ExperimentalGroup)headerItem.getFactorGroupPair(fg).second).getName();
				}
			}
			if (headerItem.isSampleColumn()) {
				columnName += " - ";
				columnName += headerItem.getName();
			}
			List<String> columnNames = headerItem.getColumnNames();
			for (int j=0; j<columnNames.size(); j++) {
				String itemName = columnName;
				itemName += " - ";
				itemName += columnNames.get(j);
				itemNames.set(itemCount+j, itemName);
			}
			itemCount+=headerItem.getColumnCount();
		}
		
		return itemNames;
	}

	/**
	 * Counts the current thread's iterators, which includes the probe id column.
	 */
	public int getColumnCount() {
		return getRowIteratorsForThread().size();
	}
	
	/**
	 * Both name lists are built together under the lock the first time they are needed after a
	 * rebuild; the flag only chooses which list to read.
	 */
	public String getColumnName(int columnIndex) {		
		synchronized (this) {
			if (shortColumnNames==null || longColumnNames==null) {
				shortColumnNames = getShortColumnNames();
				longColumnNames = getLongColumnNames();
			}
		}
		if (useLongColumnNames)
			return longColumnNames.get(columnIndex);
		else
			return shortColumnNames.get(columnIndex);
	}
	public String getHeaderText() {
		return null;
	}
	
	public int getRowCount() {
		return rowCount;
	}
	/**
	 * The column's iterator belongs to the calling thread, so moving it does not disturb reads on
	 * other threads.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		MovableObjectIterator<?> it = getRowIteratorsForThread().get(columnIndex);
		it.moveTo(rowIndex);
		return it.next();
	}
	
	/**
	 * Returns null when either position column was not found, or when either value is not a Number
	 * or is negative, because getRegionPos reports such values as -1.
	 */
	public Region getRegion(int rowIndex) {
		if (columnIndexRegionStart>=0 && columnIndexRegionEnd>=0) {
			int start = getRegionPos(rowIndex, columnIndexRegionStart);
			int end = getRegionPos(rowIndex, columnIndexRegionEnd);
			if (start>=0 && end>=0) {
				return new Region(start, end);
			}
			else
				return null;
		}
		else
			return null;
	}
	
	private int getRegionPos(int rowIndex, int colIndex) {
		Object obj = getValueAt(rowIndex, colIndex);
		if (obj instanceof Number)
			return ((Number)obj).intValue();
		else
			return -1;
	}
	
	/**
	 * Only track-based experiments are looked up; the chromosome is found by an exact name match
	 * in the genome, and null is returned when no name matches.
	 */
	public Chromosome getChromosome(int rowIndex) {
		if (columnIndexChromosome>=0 && experiment.isTrackBased()) {
			Object obj = getValueAt(rowIndex, columnIndexChromosome);
			if (obj==null)
				return null;
			String name = obj.toString();
			for (Chromosome chr : experiment.getGenome()) {
				if (chr.getName().equals(name))
					return chr;
			}
		}
		return null;		
	}
	

	/**
	 * Samples reached through several factors get a single item that gains one pair per factor.
	 * groupIx counts groups within the current factor. PROBE_ID annotations are skipped because
	 * probe ids already fill column 0. Analysis and annotation items have no pairs, so after
	 * sorting they come before all group and sample items.
	 */
	private SortableTableHeaderStructureImpl createTableHeaderStructure() {
		SortableTableHeaderStructureImpl headerStruct = new SortableTableHeaderStructureImpl();
		for(ExperimentalFactor fac : experiment.getFactors()) {
			int groupIx=-1;
			for (ExperimentalGroup group : fac.getGroups()) {
				groupIx++;
				ClcPair pair = new ClcPair(fac, group);
				for (ExperimentalSample sample : group.getSamples()) {
					int index = headerStruct.contains(sample);
					if (index!=-1) {
						// Already contained, but with a different factor-group pair (check for robustness?)
						headerStruct.getHeaderItem(index).addFactorGroupPair(pair, groupIx);
					}
					else {// add as new item
						headerStruct.addHeaderItem(new SortableTableHeaderItemImpl(sample, groupIx, pair));
					}
				}
				for (Map.Entry<GroupColumnEnum<?>, Column<?>> entry : group.getGroupColumns().entrySet()) {
					headerStruct.addHeaderItem(new SortableTableHeaderItemImpl(entry.getValue(), (ColumnKey<?>)entry.getKey(), groupIx, pair));
				}
				for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : group.getCustomColumns().entrySet()) {
					headerStruct.addHeaderItem(new SortableTableHeaderItemImpl(entry.getValue(), (ColumnKey<?>)entry.getKey(), groupIx, pair));
				}
			}
		}
		Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> analysisColumns = experiment.getAnalysisColumns();
		for (Map.Entry<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> entry : analysisColumns.entrySet()) {
			for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry2 : entry.getValue().entrySet()) {
				headerStruct.addHeaderItem(new SortableTableHeaderItemImpl(entry2.getValue(), 
						(ColumnKey<?>)entry2.getKey(), (ColumnKey<?>)entry.getKey()));
			}
		}
		Map<AnnotationColumnEnum, Column<String>> annotationColumns = experiment.getAnnotationColumns();
		for (Map.Entry<AnnotationColumnEnum, Column<String>>entry : annotationColumns.entrySet()) {
			if(entry.getKey() ==  ExpressionAnnotationColumnEnum.PROBE_ID)
				continue;
			headerStruct.addHeaderItem(new SortableTableHeaderItemImpl(entry.getValue(), (ColumnKey<?>)entry.getKey(), SortableTableHeaderItemImpl.ANNOTATION_HEADER));	
		}
		
		// Collections.sort is stable, so items that compare equal keep the order in which they
		// were added.
		headerStruct.sort();
		return headerStruct;
	}
	
	@Override
	public SortableTableHeaderStructureImpl getHeaderStructure() {
		return headerStruct;
	}
	
}
