/*
 * Presents the items of a statistical comparison track as table rows, taken chromosome by
 * chromosome. initialize must run first: it walks each chromosome's tracklet cursor, stores every
 * item in an IoList, records row names, and lets the header structure learn annotation columns
 * from the non-required annotations. It also counts the rows each chromosome adds, so that any row
 * index can be mapped back to its chromosome. Columns are name, chromosome and region, then one
 * per required tag property, then the header's annotation columns. Rows are built on demand into a
 * 200-slot cache, and create hands out the model only inside LazyTableModel, which returns
 * placeholders while initialization is under way.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.StatisticalComparisonTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackItemTableModel implements StatisticalComparisonTrackTableModel, 
		Cleanupable, AsynchronousClcTableModel, 
		FilterableTableEntry.TableModelWithFilterableTableEntryMixin {


	StatisticalComparisonTrack track;
	private final HeaderStructure header = new HeaderStructure();
	/**
	 * Three leading columns (name, chromosome, region) plus one per required tag property; every
	 * column from this index on comes from header.
	 */
	final static int fixedColumnCount = StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.size() + 3;
	/**
	 * Direct-mapped cache: row r lives in slot r % 200 and is replaced when a different row needs
	 * that slot.
	 */
	private final RowEntry[] rowCache = new RowEntry[200];
	private IntervalMap<Chromosome> chromosomeIntervals;
	private final List<String> rowNames = new ArrayList<String>();
	private final IoList<StatisticalComparisonTrackItem> items;

	
	public static StatisticalComparisonTrackTableModel create(StatisticalComparisonTrack track) {
		// The constructor is private, so the bare model is reachable only through this wrapper.
		return new LazyTableModel(new TrackItemTableModel(track));
	}

	private TrackItemTableModel(StatisticalComparisonTrack track) {
		this.track = track;
		this.items = new DefaultIoList<StatisticalComparisonTrackItem>(1000);
	}

	
	public void initialize(Activity activity) throws InterruptedException {
		// Cleared so the row names come only from this scan.
		rowNames.clear();
		Genome g = track.getGenome();
		IoListBuffer<StatisticalComparisonTrackItem> b = new IoListBuffer<StatisticalComparisonTrackItem>(items);
		MapOfCounts counts = MapOfCounts.createEmpty();
		long totalLength = g.getLength();
		long progress = 0;
		for(Chromosome c : g.getChromosomes()) {
			// Seeds the chromosome's count with minus the rows stored so far; adding the size
			// after the flush leaves exactly this chromosome's rows, e.g. -120 + 170 = 50.
			counts.put(c, -items.size());
			TrackCursor<StatisticalComparisonTrackItem> cursor = track.getTracklet(c).getCursor();
			while(cursor.hasNext()) {
				StatisticalComparisonTrackItem item = cursor.next().get();
				rowNames.add(item.getName());
				NoRemovalIterator<ClcKeyValue> ait = item.getAnnotationIterator();
				while(ait.hasNext()) {
					ClcKeyValue kv = ait.next();
					try {
						// Required tag properties have fixed columns of their own, so only the
						// other annotations shape the header.
						if(!StatisticalComparisonTools.isTagPropertyRequired(kv.getKey().toString()))
							header.parseAnnotationOrDbXref(kv);
					} catch(InterruptedException ie) {
						throw ie;
					}
				}
				b.add(item);
				// Marks the end of this item's annotations in the header scan.
				header.finishRow();
			}
			progress += c.getLength();
			activity.setProgress((double) progress / (double) totalLength);
			// Must come before items.size() is read below, so the count includes this chromosome's
			// buffered items.
			b.flush();
			counts.add(c, items.size());
		}
		header.finish();
		// Turns the per-chromosome row counts into the row-to-chromosome lookup that getRowEntry
		// uses.
		chromosomeIntervals = IntervalMap.createFromMapOfCounts(counts);
		activity.setProgress(1);
	}
	
	public boolean [] getDefaultColumns() {
		// Every column starts hidden; with no rows, even the fixed columns stay hidden.
		boolean [] result = ArrayTools.createFilled(getColumnCount(), false);
		if(getRowCount() == 0) return result;
		for(int i = 0; i < fixedColumnCount && i < getColumnCount(); i++)
			result[i] = true;
		return result;
	}
	
	public boolean isInitialized() {
		throw new UnsupportedOperationException();
	}
	
	public void willInitializeLater() {
		throw new UnsupportedOperationException();
	}
	
	public Chromosome getChromosome(int row) {
		return getRowEntry(row).getChromosome3();
	}
	
	public Region getRegion(int row) {
		return getRowEntry(row).getRegion3();
	}

	public ClcKeyValue getKeyValue(int rowIndex, int columnIndex) {
		// Fixed columns have no key-value pair; only annotation columns, shifted by
		// fixedColumnCount, are accepted.
		if(columnIndex < fixedColumnCount) throw new IndexOutOfBoundsException();
		return getRowEntry(rowIndex).getAnnotation(columnIndex - fixedColumnCount);
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		RowEntry re = getRowEntry(rowIndex);
		if(columnIndex == 0)
			return re.item.getName();
		else if(columnIndex == 1)
			return re.getChromosome3().getName();
		else if(columnIndex == 2) {
			return new RegionTableEntryImpl(re.getRegion3());
		} else if(columnIndex < fixedColumnCount) {
			// Column 3 holds the first required tag property, hence the offset of 3.
			TagPropertyEnum p = StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(columnIndex - 3);
			return re.item.asTag().getValue(p);
		} else
			return re.getValue3(columnIndex - fixedColumnCount);
	}

	public String getColumnName(int column) {
		if(column == 0)
			return "Name";
		else if(column == 1)
			return "Chromosome";
		else if(column == 2)
			return "Region";
		else if(column < fixedColumnCount)
			return StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column - 3).getName();
		else {
			String hcol = header.getColumnName(column - fixedColumnCount);
			// An unnamed header column shows as an empty string rather than null.
			return hcol == null ? "" : hcol;
		}
	}


	public String getColumnDescription(int column) {
		if(column == 0)
			return "Name";
		else if(column == 1)
			return "Chromosome";
		else if(column == 2)
			return "Region";
		else if(column < fixedColumnCount)
			return StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column - 3).getDescription();
		else {
			// Annotation columns use their header name as their description too.
			String hcol = header.getColumnName(column - fixedColumnCount);
			return hcol == null ? "" : hcol;
		}
	}
	
	public int getRowCount() {
		return items.size();
	}

	public int getColumnCount() {
		return header.size() + fixedColumnCount;
	}

	public String getHeaderText() {
		return "Table view: " + track.getGenome().getName();
	}

	
	
	
	public Class<?> getColumnClass(int column) {
		if(column == 0) // name
			return String.class;
		else if(column == 1) // chromosome
			return String.class;
		else if(column == 2) // region
			return RegionTableEntryImpl.class;
		else if(column - 3 < StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.size())
			return Double.class;
		// Annotation column classes are resolved by TableRowBuilder from the header built during
		// initialize.
		return TableRowBuilder.cellClassFor(header, column - fixedColumnCount);
	}

	public boolean containsSecondaryData(int column) {
		return false;
	}

	private RowEntry getRowEntry(int row) {
		// Rows 5 and 205 share slot 5, so reading one evicts the other.
		int precalc = ((row) % 200);
		// The index check tells the cached row apart from another row that maps to the same slot.
		if(rowCache[precalc] == null || rowCache[precalc].index != row) {
			// not in cache, load
			rowCache[precalc] = new RowEntry(row, 
					chromosomeIntervals.get(row), items.get(row), header);
		}
		return rowCache[precalc];
	}

	public void cleanup() {
		// The item list is released and then emptied; it is the only source getRowCount reads.
		items.cleanup();
		items.clear();
	}
	
	
	/**
	 * Snapshot of one row: its item, its chromosome, and its annotations laid out in header column
	 * order, built each time the row enters the cache.
	 */
	private final class RowEntry {

		public final int index;
		private final Chromosome chromosome;
		private final StatisticalComparisonTrackItem item;
		private final ClcKeyValue [] annotations;

		RowEntry(int index, Chromosome chromosome, StatisticalComparisonTrackItem item, HeaderStructure header) {
			this.index = index;
			this.chromosome = chromosome;
			this.item = item;

			// Applies the same required-property filter as initialize, so the annotations line up
			// with the header columns.
			TableRowBuilder rb = new TableRowBuilder(header);
			for(ClcKeyValue kv : IteratorTools.foreach(item.getAnnotationIterator())) {
				if(!StatisticalComparisonTools.isTagPropertyRequired(kv.getKey().toString()))
					rb.add2(kv);
			}
			annotations = rb.build();
		}
		
		private Object valueOrNull(ClcKeyValue kv, int col) {
			// An empty annotation slot yields a null cell instead of failing.
			if(kv == null) return null;
			return kv.getValue();
		}
		
		public Object getValue3(int column) {
			return valueOrNull(annotations[column], column);
		}

		public Chromosome getChromosome3() {
			return chromosome;
		}
		
		public ClcKeyValue getAnnotation(int column) {
			return annotations[column];
		}
		
		public Region getRegion3() {
			return item.getRegion();
		}
		
	}


	/**
	 * Shields the model from table calls made during initialization by returning fixed
	 * placeholders (null, false, Object.class, an empty array or an empty key-value); once
	 * initialization is over, each call runs ensureInitialized and then delegates.
	 */
	private static class LazyTableModel extends EmptyTableModelDuringLazyInitialization
      implements StatisticalComparisonTrackTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
		
		
		private final TrackItemTableModel model;
		
		public LazyTableModel(TrackItemTableModel model) {
			super(model);
			this.model = model;
		}
		
		public Region getRegion(int row) {
			if(isInitializing()) return null;
			ensureInitialized();
			return model.getRegion(row);
		}
		
		public Chromosome getChromosome(int row) {
			if(isInitializing()) return null;
			ensureInitialized();
			return model.getChromosome(row);
		}
		
		public ClcKeyValue getKeyValue(int rowIndex, int columnIndex) {
			if(isInitializing()) return new ClcKeyValue(null, null);
			ensureInitialized();
			return model.getKeyValue(rowIndex, columnIndex);
		}
		
		public Class<?> getColumnClass(int column) {
			if(isInitializing()) return Object.class;
			ensureInitialized();
			return model.getColumnClass(column);
		}
		
		public String getColumnDescription(int column) {
			if(isInitializing()) return null;
			ensureInitialized();
			return model.getColumnDescription(column);
		}
		
		public boolean containsSecondaryData(int column) {
			if(isInitializing()) return false;
			ensureInitialized();
			return model.containsSecondaryData(column);
		}
		
		public List<String> getRowNames() {
			if(isInitializing()) return null;
			ensureInitialized();
			return model.getRowNames();
		}
		
		public void cleanup() {
			// Delegates directly, whatever the initialization state.
			model.cleanup();
		}
		
		public boolean canFilterDouble(int column) {
			if(isInitializing()) return false;
			ensureInitialized();
			return model.canFilterDouble(column);
		}
	
		public boolean canFilterString(int column) {
			if(isInitializing()) return false;
			ensureInitialized();
			return model.canFilterString(column);
		}
	
		public boolean canfilterRegion(int column) {
			if(isInitializing()) return false;
			ensureInitialized();
			return model.canfilterRegion(column);
		}
		
		public boolean[] getDefaultColumns() {
			if(isInitializing()) return new boolean[0];
			ensureInitialized();
			return model.getDefaultColumns();
		}
		
	}


	public boolean canFilterDouble(int column) {
		// The region column (2) allows numeric filtering; annotation columns allow it only when
		// the header marks them as multi-value with a numeric class.
		if(column == 2) return true;
		int hcol = column - fixedColumnCount;
		return header.isMultiValueColumn(hcol) && Number.class.isAssignableFrom(header.getColumnClass(hcol));
	}


	public boolean canFilterString(int column) {
		// Every column accepts string filtering.
		return true;
	}


	public boolean canfilterRegion(int column) {
		return column == 2;
	}


	public List<String> getRowNames() {
		// A read-only view of the live list, so callers see names from later scans but cannot edit
		// them.
		return Collections.unmodifiableList(rowNames);
	}


}
