/*
 * Presents the features of every sequence reachable from a sequence accessible as a Swing table,
 * one row per feature, keeping only the types whose flag in the type map is true. The constructor
 * chooses four or five columns and then builds the rows. Each rebuild fills a flat feature list
 * plus a sorted list of markers that record which row each sequence starts at, and any lookup from
 * row to sequence binary-searches those markers. Edits and removals are written back to the
 * sequences, and a registered listener rebuilds the rows when sequences are permuted. cleanup
 * detaches that listener.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.ListTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.collections4.map.LRUMap;

public class SequenceAccessibleFeatureTableModel extends AbstractTableModel implements ClcTableModel, Cleanupable {
	public static final String SEQUENCE_COLUMN_NAME = "Sequence";
	public static final String NAME_COLUMN_NAME = "Name";
	public static final String TYPE_COLUMN_NAME = "Type";
	public static final String REGION_COLUMN_NAME = "Region";
	public static final String QUALIFIERS_COLUMN_NAME = "Qualifiers";
	protected static final long serialVersionUID = -496913378621383514L;
	protected final ApplicationContext ctx;
	/**
	 * Set to -1 when there is at most one sequence, so no column index equals it and getValueAt
	 * never takes the sequence-name branch.
	 */
	private final int seqNameCol;
	private final int nameCol, typeCol, regionCol, annoCol;
	private final String [] cols;
	/**
	 * Holds one element per table row, grouped by sequence in iterator order and, within a
	 * sequence, by the iteration order of the type map; from 10000 rows on it is the list returned
	 * by an IoListBuffer.
	 */
	protected List<Feature> features;
	/**
	 * Types mapped to null or false contribute no rows.
	 */
	private Map<String,Boolean> featureTypeMap;
	/*
	 * FirstRowEntries has to be sorted by row index.
	 */
	private final List<FirstRowEntry> firstRowList = new ArrayList<>();
	/**
	 * Kept from the last rebuild so getSequencesAndFeatures can report whether sequence indices
	 * count all sequences or only SPECIAL ones.
	 */
	private SequenceType iteratorSequenceType;


	private static final int MAX_CACHED_HTML = 10000;
	/**
	 * Holds at most 10000 qualifier renderings keyed by feature and drops the least recently used
	 * one when full.
	 */
	private final Map<Feature, PreHtml> cachedHtml = new LRUMap<>(MAX_CACHED_HTML);

	protected static final int HISTORY_ENTRY_LIMIT = 20;
	protected final BasicSequenceAccessible sequenceAccessible;
	private final ObjectListener objectListener = new SequenceModificationListener();


	public SequenceAccessibleFeatureTableModel(ApplicationContext ctx,
									   BasicSequenceAccessible sequenceAccessible,
									   Map<String,Boolean> featureTypeMap) {
		this.ctx = ctx;
		this.sequenceAccessible = sequenceAccessible;
		this.sequenceAccessible.addListener(objectListener);
		this.featureTypeMap = featureTypeMap;
		BasicSequenceAccessor basicSequenceAccessor = sequenceAccessible.getBasicSequenceAccessor();
		long sequenceCount = basicSequenceAccessor.getBasicSequenceCount(SequenceType.ALL);
		// For example, three sequences give five columns with Sequence at index 0, while one
		// sequence gives four columns starting at Name.
		if (sequenceCount > 1) {
			cols = new String[] {SEQUENCE_COLUMN_NAME, NAME_COLUMN_NAME, TYPE_COLUMN_NAME, REGION_COLUMN_NAME,
					QUALIFIERS_COLUMN_NAME};
			seqNameCol = 0;
			nameCol = 1;
			typeCol = 2;
			regionCol = 3;
			annoCol = 4;
		} else {
			cols = new String[] {NAME_COLUMN_NAME, TYPE_COLUMN_NAME, REGION_COLUMN_NAME, QUALIFIERS_COLUMN_NAME};
			seqNameCol = -1;
			nameCol = 0;
			typeCol = 1;
			regionCol = 2;
			annoCol = 3;
		}
		// Runs after featureTypeMap is assigned because createFeatureList reads it.
		reloadFeatures();
	}

	public SequenceAccessibleFeatureTableModel(ApplicationContext ctx, BasicSequenceAccessible sequenceAccessible) {
		this(ctx, sequenceAccessible, buildFeatureTypeMap(sequenceAccessible));
	}

	/**
	 * Gives every feature type found on the iterated sequences the value TRUE, so the two-argument
	 * constructor starts with all types shown.
	 */
	private static Map<String, Boolean> buildFeatureTypeMap(BasicSequenceAccessible sequenceAccessible) {
		Map<String, Boolean> ftMap = new HashMap<>();
		Iterator<BasicSequence> basicSequenceIterator = getBasicSequenceIterator(sequenceAccessible);
		while (basicSequenceIterator.hasNext()) {
			BasicSequence sequence = basicSequenceIterator.next();
			for (String type : sequence.getFeatureTypes()) {
				/*
				 * The boolean is always true here, so every type is shown.
				 */
				ftMap.put(type, Boolean.TRUE);
			}
		}
		return ftMap;
	}

	private static Iterator<BasicSequence> getBasicSequenceIterator(BasicSequenceAccessible sequenceAccessible) {
		BasicSequenceAccessor basicSequenceAccessor = sequenceAccessible.getBasicSequenceAccessor();
		SequenceType sequenceType = determineSequenceTypeForIterate(sequenceAccessible);
		return basicSequenceAccessor.getBasicSequenceIterator(sequenceType);
	}

	/**
	 * Iterates only SPECIAL sequences when no feature types are found for REGULAR ones, and
	 * otherwise iterates ALL.
	 */
	private static SequenceType determineSequenceTypeForIterate(BasicSequenceAccessible sequenceAccessible) {
		Set<String> regularFeatureTypes = SequenceTools.getFeatureTypes(SequenceType.REGULAR, sequenceAccessible);
		if (regularFeatureTypes.isEmpty()) {
			return SequenceType.SPECIAL;
		}
		return SequenceType.ALL;
	}

	public int getSeqNameCol() {
		return seqNameCol;
	}

	public int getNameCol() {
		return nameCol;
	}

	public int getTypeCol() {
		return typeCol;
	}

	public int getRegionCol() {
		return regionCol;
	}

	public int getAnnoCol() {
		return annoCol;
	}

	/**
	 * Replaces the filter and rebuilds every row, firing a full data change.
	 */
	public void setFeatureTypeMap(Map<String, Boolean> map) {
		this.featureTypeMap = map;
		reloadFeatures();
	}

	private void reloadFeatures() {
		clearFeatures();
		features = createFeatureList();
		fireTableDataChanged();
	}

	public void cleanup() {
		clearFeatures();
		sequenceAccessible.removeListener(objectListener);
	}

	private void clearFeatures() {
		if (features != null) features.clear();
	}

	/**
	 * Example: sequence 0 has 2 shown features, sequence 1 has none and sequence 2 has 3, which
	 * gives markers (0, seq0, start 0) and (2, seq2, start 2), so rows 0-1 belong to seq0 and rows
	 * 2-4 to seq2.
	 */
	private List<Feature> createFeatureList() {
		iteratorSequenceType = determineSequenceTypeForIterate(sequenceAccessible);
		firstRowList.clear();
		int featureCountForSelectedTypes = 0;
		BasicSequenceAccessor basicSequenceAccessor = sequenceAccessible.getBasicSequenceAccessor();
		Iterator<BasicSequence> basicSequenceIterator = basicSequenceAccessor.getBasicSequenceIterator(iteratorSequenceType);
		// Keeps up to 10000 features in memory before handing the rest to the IoListBuffer.
		ListBuffer<Feature> buf = new MixedBuffer<>(10000);

		// Counts every iterated sequence, including those with no features, so the index stays the
		// position in iterator order.
		int sequenceIndex = 0;
		for (BasicSequence sequence : IteratorTools.foreach(basicSequenceIterator)) {
			if (sequence.getFeatureCount() > 0) {
				int seqFeatureCountForSelectedTypes = 0;
				for (Map.Entry<String, Boolean> entry : featureTypeMap.entrySet()) {
					String type = entry.getKey();
					Boolean showType = entry.getValue();
					if (showType != null && showType.booleanValue()) {
						int typeCount = sequence.getFeatureCount(type);
						if (typeCount > 0) {
							seqFeatureCountForSelectedTypes += typeCount;
							for (Feature feature : IteratorTools.foreach(sequence.getFeatureIterator(type))) {
								buf.add(feature);
							}
						}
					}
				}
				// Sequences with no shown rows get no marker, so start indices strictly increase
				// and the list stays sorted for the binary search.
				if (seqFeatureCountForSelectedTypes > 0) {
					// The running total before this sequence is added is the row where its
					// features begin.
					firstRowList.add(new FirstRowEntry(sequenceIndex, sequence, featureCountForSelectedTypes));
				}
				featureCountForSelectedTypes += seqFeatureCountForSelectedTypes;
			}
			sequenceIndex++;
		}
		return buf.getList();
	}

	public interface ListBuffer<T> {
		/**
		 * @return a list from what has been added
		 */
		List<T> getList();
		
		void add(T t);
	}

	/**
	 * Adds items to an ArrayList until its size reaches the limit, then wraps them in an
	 * IoListBuffer, sets arrayList to null and sends all later adds to that buffer.
	 */
	public static class MixedBuffer<T> implements ListBuffer<T> {
		private int limit;
		private List<T> arrayList = new ArrayList<T>();
		private IoListBuffer<T> buffer;
		
		public MixedBuffer(int limit) {
			this.limit = limit;
		}

		@Override
		public List<T> getList() {
			// Flushes first so that items still pending in the IoListBuffer appear in the returned
			// list.
			flush();
			if (isSimple()) {
				return arrayList;
			}
			return buffer.getList();
		}

		private void flush() {
			if (!isSimple()) {
				buffer.flush();
			}
		}

		@Override
		public void add(T t) {
			if (isSimple()) {
				arrayList.add(t);
				// With a limit of 10000, adds 1 to 9999 stay in the ArrayList and the 10000th add
				// triggers the switch.
				if (arrayList.size() == limit) {
					buffer = new IoListBuffer<T>(new DefaultIoList<T>(arrayList));
					arrayList.clear();
					arrayList = null;
				}
			} else {
				buffer.add(t);
			}
		}

		protected boolean isSimple() {
			return buffer == null;
		}
	}
	
	public List<Feature> getFeatures(int[] indices) {
		List<Feature> list = new ArrayList<Feature>();
		for (int i = 0; i < indices.length; i++) {
			int index = indices[i];
			list.add(getFeature(index));
		}
		return list;
	}
	
	public Feature getFeature(int index) {
		return features.get(index);
	}
	
	/**
	 * Scans the rows in order using equals, so this costs time in proportion to the row count and
	 * returns -1 when no row matches.
	 */
	public int getFeatureIndex(Feature feature) {
		int size = getRowCount();
		for (int i = 0; i < size; i++) {
			Feature f = features.get(i);
			if (f.equals(feature)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public synchronized Object getValueAt(int row, int col) {
		Feature feature = features.get(row);
		if (feature == null) {
			throw new NullPointerException("null feature at row " + row);
		}
		if (col == seqNameCol) {
			BasicSequence bs = getSequenceAtRow(row);
			return bs.getName();
		} else if (col == nameCol) {
			return feature.getName();
		} else if (col == typeCol) {
			return feature.getType();
		} else if (col == regionCol) {
			return new RegionTools.RegionString(feature.getRegion());
		} else if (col == annoCol) {
			PreHtml html = cachedHtml.get(feature);
			if (html == null) {
				html = createPreHtml(feature);
				cachedHtml.put(feature, html);
			}
			return html;
		}
		return null;
	}

	/**
	 * Returns the marker with the largest start index that is not above the row. For markers
	 * starting at 0 and 2, row 3 is not found, the insertion point is 2, and entry 1 is returned.
	 * The first marker starts at 0, so any valid row resolves.
	 */
	private FirstRowEntry getFirstRowEntryAtRow(int row) {
		int binarySearch = ListTools.binarySearch(firstRowList, row, entry -> entry.getStartFeatureIndex());
		if (binarySearch < 0) {
			int insertionPoint = -binarySearch - 1;
			return firstRowList.get(insertionPoint - 1);
		}
		return firstRowList.get(binarySearch);
	}

	public final BasicSequence getSequenceAtRow(int row) {
		FirstRowEntry entry = getFirstRowEntryAtRow(row);
		return entry.getSequence();
	}

	protected PreHtml createPreHtml(Feature feature) {
		return new PreHtml(feature);
	}

	/**
	 * The qualifiers column is reported as PreHtml, and every other column as String.
	 */
	public Class<?> getColumnClass(int c) {
		if (c == annoCol) {
			return PreHtml.class;
		}
		return String.class;
	}
	
	public String getColumnName(int column) {
		return cols[column];
    }

	public int getColumnCount() {
		return cols.length;
	}

	public int getRowCount() {
		return features.size();
	}

	@Override
	public String getHeaderText() {
		return null;
	}

	public void addFeatures(List<Feature> newFeatures, int index) throws PersistenceException {
	}

	/**
	 * Removes an array of features, based on a specified array of row indices.
	 *
	 * @param indices An array of indices
	 */
	public void removeFeatures(int [] indices) throws PersistenceException {
		// An empty index array leaves the sequences untouched.
		if (indices.length > 0) {
			SequencesAndFeatures sequencesAndFeatures = getSequencesAndFeatures(indices);
			SequenceFeatureEditingTools.removeFeatures(sequenceAccessible, sequencesAndFeatures, ctx);
		}
	}
	
	/**
	 * Groups the given rows by their sequence marker; each group's features keep the order in
	 * which their rows were passed in.
	 */
	public SequencesAndFeatures getSequencesAndFeatures(int [] rowIndices) {
		MapOfLists<FirstRowEntry, Feature> firstRowToFeatures = MapOfLists.createEmpty();
		for (int rowIndex : rowIndices) {
			FirstRowEntry firstRow = getFirstRowEntryAtRow(rowIndex);
			Feature feature = features.get(rowIndex);
			firstRowToFeatures.add(firstRow, feature);
		}
		Map<FirstRowEntry, List<Feature>> map = firstRowToFeatures.asMap();
		Collection<SequenceAndFeatures> collection = new ArrayList<SequenceAndFeatures>(map.size());
		for (Map.Entry<FirstRowEntry, List<Feature>> entry : map.entrySet()) {
			FirstRowEntry firstRowEntry = entry.getKey();
			int sequenceIndex = firstRowEntry.getSequenceIndex();
			BasicSequence sequence = firstRowEntry.getSequence();
			List<Feature> fs = entry.getValue();
			collection.add(new SequenceAndFeatures(sequenceIndex, sequence, fs));
		}
		// Indices count every sequence only when ALL sequences were iterated, and count only
		// SPECIAL sequences otherwise.
		boolean sequenceIndicesAbsolute = SequenceType.ALL == iteratorSequenceType;
		return new SequencesAndFeatures(collection, sequenceIndicesAbsolute);
	}

	/**
	 * Acts only when exactly one row is selected: it moves that sequence's selection to the
	 * feature's region and fires a centering event, and only for a Sequence.
	 */
	public void rowsSelected(int[] rowsSelected) {
		if (rowsSelected.length == 1) {
			int row = rowsSelected[0];
			Region r = features.get(row).getRegion();
			BasicSequence sequenceAtRow = getSequenceAtRow(row);
			if (sequenceAtRow instanceof Sequence) {
				Sequence seq = (Sequence)sequenceAtRow;
				SequenceSelection sel = seq.getSelection();
				sel.setRegion(r);
				seq.fireEvent(new SequenceCenterSelectionEvent(seq));
			}
		}
	}

	/**
	 * History and undo go to the row's sequence when it is a Sequence, and to the sequence
	 * accessible otherwise.
	 */
	public void setValue(Feature feature, int row) {
		ClcObject object;
		BasicSequence sequenceAtRow = getSequenceAtRow(row);
		if (sequenceAtRow instanceof Sequence) {
			object = (ClcObject) sequenceAtRow;
		} else {
			object = sequenceAccessible;
		}
		// To be able to undo
		Feature oldFeat = features.get(row);
		// Built before the old feature is removed, while both the old and the new feature still
		// exist.
		HistoryEntry entry = SequenceFeatureEditingTools.createFeatureChangeHistory(feature, oldFeat, ctx);
		// Remove the old
		object.startUndoAndEventBlock("Changed annotation");
		sequenceAtRow.removeFeature(oldFeat);
		// Add the new feature
		sequenceAtRow.addFeature(feature);
		// Add the history
		object.addHistory(entry);
		object.endUndoAndEventBlock();
	}

	public Set<String> getQualifiersFromFeatures(int[] indices) {
		Set<String> set = new TreeSet<String>();
		if (indices.length > 0) {
			for (int i = 0; i < indices.length; i++) {
				// Walks the indices from last to first; the TreeSet sorts the keys anyway, so the
				// order does not change the result.
				int index = indices[indices.length-1-i];
				Feature f = features.get(index);
				Iterator<ClcKeyValue> iterator = f.getAnnotationIterator();
				while (iterator.hasNext()) {
					ClcKeyValue ckv = iterator.next();
					String key = (String) ckv.getKey();
					set.add(key);
				}
			}
		}
		return set;
	}

	/*
	 * Called when feature name, type or location are changed
	 */
	public Feature featureModified(Object value, int row, int col) throws ParseException, IOException, IllegalFeatureException {
		Feature old = getFeature(row);
		Feature clone = old.createObject();
		if (col == getNameCol()) {
			clone.setName((String) value);
		} else if (col == getTypeCol()) {
			String type = (String) value;
			if (type.length() == 0) {
				throw new IllegalFeatureException("Empty annotation type not allowed");
			}
			clone.setType(type);
		} else if (col == getRegionCol()) {
			clone.setRegion(GBFeatureLocationParser.parse(value.toString()));
		}
		setValue(clone, row);
		return clone;
	}

	public static final class IllegalFeatureException extends Exception {
		private static final long serialVersionUID = 1L;

		public IllegalFeatureException(String string) {
			super(string);
		}
	}
	
	/**
	 * Marks the row where one sequence's features begin, together with that sequence's position in
	 * iterator order.
	 */
	private static class FirstRowEntry {
		private final int sequenceIndex;
		private final BasicSequence sequence;
		private final int startFeatureIndex;
		
		public FirstRowEntry(int sequenceIndex, BasicSequence sequence, int startFeatureIndex) {
			this.sequenceIndex = sequenceIndex;
			this.sequence = sequence;
			this.startFeatureIndex = startFeatureIndex;
		}

		public int getSequenceIndex() {
			return sequenceIndex;
		}

		public BasicSequence getSequence() {
			return sequence;
		}

		public int getStartFeatureIndex() {
			return startFeatureIndex;
		}
	}

	/**
	 * Row order and sequence indices both follow sequence order, so either kind of permutation
	 * event triggers a full rebuild.
	 */
	private class SequenceModificationListener implements ObjectListener {
		@Override
		public void eventOccurred(ObjectEvent event) {
			if (event instanceof SequenceListPermutedEvent) {
				reloadFeatures();
			} else if (event instanceof AlignmentSequencesPermutedEvent) {
				reloadFeatures();
			}
		}
	}
}
