/*
 * Combines several statistical comparisons that share the same rows into one table. One row list
 * is shared by all comparisons, plus chromosome and region lists when the input is read from a
 * track. Each comparison then maps each value property to a double array indexed by row. The
 * public constructor reads the row layout from one comparison, then copies each comparison's tag
 * values, rejecting any whose row names or row count differ. For persistence, writeReplace turns
 * the state into a value object with string property keys, and restoreState rebuilds the maps from
 * it. Row identities are cached per index and are used by filtering, selection and building
 * sub-collections from chosen rows.
 */
package com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.AbstractColumn;
import com.zalvevio.api.main.base.data.experiment.AbstractDoubleColumn;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionRowId;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class StatisticalComparisonCollectionImpl extends AbstractClcObject implements StatisticalComparisonCollection, Replaceable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One entry per row. The position in this list is the row index used by every data array, by
	 * the chromosome and region lists, and by RowId.
	 */
	private final List<String> names = CreateList.of(); 
	/**
	 * Extra per-row columns keyed by column name. updateSubCollection reads each list by row
	 * index, so each list must hold one value per row in the same order as names.
	 */
	private final Map<String, List<Serializable>> commonColumns = CreateMap.of();
	/**
	 * Filled only when rows come from a track. Otherwise it stays empty and RowId.getRegion
	 * returns null.
	 */
	private final List<Region> regions = CreateList.of();
	private final List<Chromosome> chromosomes = CreateList.of();
	/**
	 * Comparison name, then value property, then an array of length names.size() with one value
	 * per row.
	 */
	private final Map<String, Map<TagPropertyEnum<Double>, double[]>> data = CreateMap.of();
	/**
	 * Filled lazily by getRowId. It is transient, so it is not part of the serialized state.
	 */
	private final transient Map<Integer, RowId> rowIdCache = new HashMap<>();
	
	private boolean trackBased = false;
	/**
	 * Holds a view name that getView resolves with ExpressionView.View.valueOfName.
	 */
	private String expressionView = "Default";

	private transient BulkListSelectionModel selection; // not persisted
	
	/**
	 * Builds a collection from statistical comparisons that all share the same rows, in the same order.
	 * @param statisticalComparisons
	 * @param activity
	 * @throws IncompatibleStatisticalComparisonException 
	 * @throws InterruptedException 
	 */
	public StatisticalComparisonCollectionImpl(final Set<StatisticalComparison> statisticalComparisons, final Activity activity) throws IncompatibleStatisticalComparisonException, InterruptedException {
		// An empty input leaves every list and map empty, trackBased false and the view "Default".
		if (statisticalComparisons.isEmpty())
			return;
		
		// The loop stops at the first Track and uses it as the reference comparison. If there is
		// no Track, first ends up as the last element iterated.
		StatisticalComparison first = null;
		for (final StatisticalComparison lis : statisticalComparisons) {
			first = lis;
			if (lis instanceof Track) {
				trackBased = true;
				break;
			}
		}
		expressionView = first.getView();
		
		// Splits progress into one share for reading the row layout and one share per comparison.
		// For example, 3 comparisons give dp = 1/4 = 0.25.
		final double dp = 1d/(statisticalComparisons.size()+1d);
		initNamesRegionAndChromosomeColumns(first, activity.getChildActivity(dp));
		
		// populate data
		final Set<String> uniqueNamesOfLists = CreateSet.of();
		for (final StatisticalComparison sca: statisticalComparisons) {
			activity.checkStop();
			
			// check unique name first
			final String name = sca.getName();
			// Set.add returns false for a name already seen, so two comparisons with the same name
			// make the whole build fail.
			if (!uniqueNamesOfLists.add(name))
				throw new IncompatibleStatisticalComparisonException("'" + name + "' not a unique name"); 
			
			// bring in data
			final Iterator<Tag> tagIterator = sca.asTagProvider().getTagIterator();
			final Map<TagPropertyEnum<Double>, double[]> map = CreateMap.of();
			// Every comparison gets one array per value property, sized to the row count taken
			// from the reference comparison.
			for (final TagPropertyEnum<Double> tpe : VALUE_COLUMNS) {
				map.put(tpe, new double[names.size()]);
			}
			final Activity childActivity = activity.getChildActivity(dp);
			childActivity.setCurrentActivity("processing " + sca.getName());
			// Tags must arrive in exactly the row order of names. A missing tag or a different
			// name at any position is rejected.
			for (int i = 0 ; i < names.size() ; i++) {
				if (! tagIterator.hasNext()){
					throw new IncompatibleStatisticalComparisonException("'" + name + "' incompatible with '" + first.getName() + "'");
				}
				
				final Tag next = tagIterator.next();
				if (! next.getName().equals(names.get(i)))
					throw new IncompatibleStatisticalComparisonException("'" + name + "' incompatible with '" + first.getName() + "'");
				
				for (final TagPropertyEnum<Double> tpe : VALUE_COLUMNS) {
					// A property the tag lacks is stored as NaN, so every array stays fully
					// populated.
					map.get(tpe)[i] = next.getValue(tpe, Double.NaN);
				}
				
				childActivity.checkStop();
				// Progress is reported only every 500 rows (rows 0, 500, 1000, ...) to keep the
				// update cost low on large inputs.
				if (i%500 == 0) {
					childActivity.setProgress(i, names.size());
				}
			}
			
			// Extra tags after the last expected row also mark the comparison as incompatible.
			if (tagIterator.hasNext()){
				throw new IncompatibleStatisticalComparisonException("'" + name + "' incompatible with '" + first.getName() + "'");
			}

			data.put(name, map);
			
			childActivity.setProgress(1d);
		}
	}

	@Override
	public String getTypeName() {
		return "Venn Diagram";
	}

	@Override
	public Icon getIcon() {
		return getSource().icon;
	}

	/**
	 * Reads the row layout from the reference comparison. For a track, it walks each chromosome's
	 * items in cursor order and records name, chromosome and region per row. Otherwise it takes
	 * only the tag names.
	 */
	private final void initNamesRegionAndChromosomeColumns(final StatisticalComparison first, final Activity activity) throws InterruptedException {
		try {
			if (first instanceof StatisticalComparisonTrack) {
				final StatisticalComparisonTrack track = (StatisticalComparisonTrack) first;
				double p = 0d;
				for (final Chromosome c : track.getGenome()) {
					activity.checkStop();
					final TrackCursor<StatisticalComparisonTrackItem> cursor = track.getTracklet(c).getCursor();
					while (cursor.hasNext()) {
						final StatisticalComparisonTrackItem scti = cursor.next().get();
						names.add(scti.getName());
						chromosomes.add(c);
						regions.add(scti.getRegion());
					}
					// Progress grows in proportion to chromosome length. For example, a chromosome
					// of length 50 in a genome of length 200 adds 0.25.
					p += (double)c.getLength()/(double)track.getGenome().getLength();
					activity.setProgress(p);
				}
			} else {
				names.addAll(first.asTagProvider().getNames());
			}
		} finally {
			activity.setProgress(1d);
		}
	}

	/**
	 * Creates an empty instance, used by createFromRows.
	 */
	protected StatisticalComparisonCollectionImpl() {}
	
	/**
	 * Copy constructor. The row lists are added into this object's own lists, the commonColumns
	 * lists are rebuilt as new ArrayLists, and every data array is copied, so later edits to one
	 * object do not reach the other's arrays.
	 */
	protected StatisticalComparisonCollectionImpl(final StatisticalComparisonCollectionImpl venn) {
		venn.copyFields(this);
		
		trackBased = venn.trackBased;
		names.addAll(venn.names);
		venn.commonColumns.forEach((name, list) -> commonColumns.put(name, new ArrayList<>(list)));
		regions.addAll(venn.regions);
		chromosomes.addAll(venn.chromosomes);
		expressionView = venn.expressionView;
		// The copy always gets its own selection model, which takes over the source selection if
		// the source has one.
		selection = new BulkListSelectionModel();
		if (venn.selection != null)
			selection.setSelection(venn.selection.getSelection());
		
		for (final Entry<Integer, RowId> e : venn.rowIdCache.entrySet()) {
			rowIdCache.put(e.getKey(), e.getValue());
		}
		
		for (final Entry<String, Map<TagPropertyEnum<Double>, double[]>> e : venn.data.entrySet()) {
			final Map<TagPropertyEnum<Double>, double[]> map = CreateMap.of();
			final String name = e.getKey();
			
			for (final Entry<TagPropertyEnum<Double>, double[]> e2 : e.getValue().entrySet()) {
				final TagPropertyEnum<Double> tpe = e2.getKey();
				final double[] value = e2.getValue();
				// Arrays.copyOf copies the full length of the array.
				map.put(tpe, Arrays.copyOf(value, value.length));
			}
			
			data.put(name, map);
		}
	}
	
	@Override
	public String getClassKey() {
		return "statistical_comparison_collection";
	}

	/**
	 * Picks the value-object type from getSource. The lists and the commonColumns map are assigned
	 * directly, while data is converted into string-keyed maps.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		final StatisticalComparisonCollectionObjectValue o;
		switch(getSource()) {
		case RNASeq:
			o = new StatisticalComparisonCollectionObjectValue();
			super.writeReplaceClcObject(o);
			o.names = names;
			writeReplaceData(o);
			o.regions = regions;
			o.chromosomes = chromosomes;
			o.commonColumns = commonColumns;
			o.expressionView = expressionView;
			o.trackBased = trackBased;
			return o;
		case MGMAbundance:
			final com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue plus = new com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue();
			super.writeReplaceClcObject(plus);
			plus.names = names;
			writeReplaceData(plus);
			plus.regions = regions;
			plus.chromosomes = chromosomes;
			plus.commonColumns = commonColumns;
			plus.expressionView = expressionView;
			plus.trackBased = trackBased;
			return plus;
		default:
			return null;
		}
	}

	/**
	 * Replaces each property key with its persisted name from PERSISTED_NAME_MAP. A profile that
	 * lacks a property gets a null array under that name.
	 */
	private void writeReplaceData(final StatisticalComparisonCollectionObjectValue o) {
		o.data = CreateMap.of();
		
		for (final Entry<String, Map<TagPropertyEnum<Double>, double[]>> e : data.entrySet()) {
			final Map<String, double[]> map = CreateMap.of();
			final String name = e.getKey();
			final Map<TagPropertyEnum<Double>, double[]> v = e.getValue();
			
			// PERSISTED_NAME_MAP is a LinkedHashMap, so the six names are written in the order
			// they were inserted in the static block.
			for (final Entry<String, TagPropertyEnum<Double>> pe : PERSISTED_NAME_MAP.entrySet()) {
				final double[] values = v.get(pe.getValue());
				map.put(pe.getKey(), values);
			}
			
			o.data.put(name, map);
		}
	}
	
	private void writeReplaceData(final com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue o) {
		o.data = CreateMap.of();
		
		for (final Entry<String, Map<TagPropertyEnum<Double>, double[]>> e : data.entrySet()) {
			final Map<String, double[]> map = CreateMap.of();
			final String name = e.getKey();
			final Map<TagPropertyEnum<Double>, double[]> v = e.getValue();
			
			for (final Entry<String, TagPropertyEnum<Double>> pe : PERSISTED_NAME_MAP.entrySet()) {
				final double[] values = v.get(pe.getValue());
				map.put(pe.getKey(), values);
			}
			
			o.data.put(name, map);
		}
	}
	
	/**
	 * Appends the restored state to this object's lists and maps, so it expects an instance that
	 * is still empty. Any state that is not the RNASeq value type is cast to the other
	 * value-object type.
	 */
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		if (state instanceof StatisticalComparisonCollectionObjectValue) {
			final StatisticalComparisonCollectionObjectValue o = (StatisticalComparisonCollectionObjectValue)state;
			names.addAll(o.names);
			commonColumns.putAll(o.commonColumns);
			restoreStateData(o);
			regions.addAll(o.regions);
			chromosomes.addAll(o.chromosomes);
			expressionView = o.expressionView;
			trackBased = o.trackBased;
			super.restoreStateClcObject(o);
		} else {
			final com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue o = (com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue)state;
			names.addAll(o.names);
			commonColumns.putAll(o.commonColumns);
			restoreStateData(o);
			regions.addAll(o.regions);
			chromosomes.addAll(o.chromosomes);
			expressionView = o.expressionView;
			trackBased = o.trackBased;
			super.restoreStateClcObject(o);
		}
	}

	/**
	 * Turns each persisted name back into its property. An unknown name or a null array aborts the
	 * restore with an unchecked persistence exception.
	 */
	protected void restoreStateData(final StatisticalComparisonCollectionObjectValue o) {
		for (final Entry<String, Map<String, double[]>> e : o.data.entrySet()) {
			final Map<TagPropertyEnum<Double>, double[]> map = CreateMap.of();
			final Map<String, double[]> v = e.getValue();
			final String name = e.getKey();
			
			for (final Entry<String, double[]> ve : v.entrySet()){
				final String tpe = ve.getKey();
				final double[] values = ve.getValue();

				final TagPropertyEnum<Double> prop = PERSISTED_NAME_MAP.get(tpe);
				if (prop == null)
					throw new PersistenceExceptionUnchecked("Name '" + tpe + "' not recognised as a valid property");
				if (values == null)
					throw new PersistenceExceptionUnchecked("Value for name '" + tpe + "' is null");
				map.put(prop, values);
			}
			
			data.put(name, map);
		}
	}

	private void restoreStateData(com.zalvevio.plugins.otuclustering.rnaseq.StatisticalComparisonCollectionObjectValue o) {
		for (final Entry<String, Map<String, double[]>> e : o.data.entrySet()) {
			final Map<TagPropertyEnum<Double>, double[]> map = CreateMap.of();
			final Map<String, double[]> v = e.getValue();
			final String name = e.getKey();
			
			for (final Entry<String, double[]> ve : v.entrySet()){
				final String tpe = ve.getKey();
				final double[] values = ve.getValue();

				final TagPropertyEnum<Double> prop = PERSISTED_NAME_MAP.get(tpe);
				if (prop == null)
					throw new PersistenceExceptionUnchecked("Name '" + tpe + "' not recognised as a valid property");
				if (values == null)
					throw new PersistenceExceptionUnchecked("Value for name '" + tpe + "' is null");
				map.put(prop, values);
			}
			
			data.put(name, map);
		}
	}
	
	
	/**
	 * Returns a copy made through the copy constructor.
	 */
	@Override
	protected ClcObject createObjectInner() {
		return new StatisticalComparisonCollectionImpl(this);
	}

	/**
	 * Two collections match when their row names are equal, their common-column name sets and
	 * comparison counts agree, and both either have or lack regions and chromosomes. The numeric
	 * arrays themselves are not compared.
	 */
	@Override
	protected boolean sameContentsAsInner(final AbstractClcObject o) {
		final StatisticalComparisonCollectionImpl other = (StatisticalComparisonCollectionImpl)o;
		return names.size() == other.names.size() &&
				commonColumns.size() == other.commonColumns.size() &&
				data.size() == other.data.size() &&
				!(regions.isEmpty() ^ other.regions.isEmpty()) &&
				!(chromosomes.isEmpty() ^ other.chromosomes.isEmpty()) && // either both contain chromosomes or neither
				names.equals(other.names) &&
				commonColumns.keySet().equals(other.commonColumns.keySet())
				;
	}

	/**
	 * For each named comparison, keeps the rows where the absolute effect size is at least
	 * minAbsEffect and the p-value is at most maxPValue. Each name must be a key of data, and esp
	 * and psp must be among the stored properties.
	 */
	@Override
	public Map<String, Set<StatisticalComparisonCollectionRowId>> filterRows(final Collection<String> statisticalComparisonNames, EffectSizeTagPropertyEnum esp, double minAbsEffect, PValueTagPropertyEnum psp, double maxPValue) {
		final Map<String, Set<StatisticalComparisonCollectionRowId>> map = CreateMap.of();
		
		for (final String name : statisticalComparisonNames) {
			final Map<TagPropertyEnum<Double>, double[]> profile = data.get(name);
			final double[] effectSizes = profile.get(esp);
			final double[] pValues = profile.get(psp);
			
			final Set<StatisticalComparisonCollectionRowId> rowIds = new HashSet<>();
			for (int i = 0 ; i < names.size() ; i++) {
				// A NaN in either array fails its comparison. For example, effect -1.5 with p 0.01
				// passes for minAbsEffect 1 and maxPValue 0.05, while a NaN p-value never passes.
				if (Math.abs(effectSizes[i])>=minAbsEffect && pValues[i]<=maxPValue)
					rowIds.add(getRowId(i));
			}
			map.put(name, rowIds);
		}

		return map;
	}
	
	@Override
	public List<String> getStatisticalComparisonNames() {
		return new ArrayList<String>(data.keySet());
	}
	
	/**
	 * Returns one RowId for each set bit, in ascending index order.
	 */
	public List<StatisticalComparisonCollectionRowId> getRowIds(final BitSet rows) {
		return rows.stream().mapToObj(i->getRowId(i)).collect(Collectors.toList());
	}
	
	/**
	 * Creates a RowId for an index only on first request, so repeated calls for the same index
	 * return the same instance.
	 */
	public final StatisticalComparisonCollectionRowId getRowId(final int i) {
		if (!rowIdCache.containsKey(i))
			rowIdCache.put(i, new RowId(i));
		
		return rowIdCache.get(i);
	}
	
	/**
	 * A row handle tied to its owning collection. Name, chromosome and region are read from the
	 * owner's lists at each call.
	 */
	public final class RowId implements StatisticalComparisonCollectionRowId {
		private final int index;
		
		public RowId(final int index) {
			// Only the upper bound is checked here. An index equal to names.size() or larger is
			// rejected.
			if (index>=names.size())
				throw new ArrayIndexOutOfBoundsException(index);
			
			this.index = index;
		}

		public final String getName() {
			return names.get(index);
		}

		/**
		 * Returns null when the collection was not built from a track, because the list is then
		 * empty.
		 */
		private final Chromosome getChromosome() {
			return chromosomes.isEmpty() ?
					null :
					chromosomes.get(index);
		}
		
		private final Region getRegion() {
			return regions.isEmpty() ?
					null :
					regions.get(index);
		}

		@Override
		public String toString() {
			return "Row " + index + " [" + getName() + ", " + getChromosome() + ", " + getRegion() + "]";
		}
		
		@Override
		public int hashCode() {
			// Combines the owning collection's hash with the index, matching the two fields that
			// equals compares.
			final int prime = 31;
			int result = 1;
			result = prime * result + getCollection().hashCode();
			result = prime * result + index;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof RowId))
				return false;
			RowId other = (RowId) obj;
			if (!getCollection().equals(other.getCollection()))
				return false;
			if (index != other.index)
				return false;
			return true;
		}

		private StatisticalComparisonCollectionImpl getCollection() {
			return StatisticalComparisonCollectionImpl.this;
		}

		@Override
		public int getIndex() {
			return index;
		}
	}
	
	@Override
	public ClcTableModel getTableModel() {
		// Each call builds a new table model over this collection.
		return new VennTableModel(this);
	}

	/**
	 * Created on first use, since the field is transient and not persisted.
	 */
	public BulkListSelectionModel getSelectionModel() {
		if (selection == null) {
			selection = new BulkListSelectionModel();
		}
		
		return selection;
	}
	
	/**
	 * Selects exactly the given rows by index. Rows not listed become unselected.
	 */
	public void setSelection(final Collection<StatisticalComparisonCollectionRowId> selections) {
		final BitSet set = new BitSet();
		for (final StatisticalComparisonCollectionRowId id : selections) {
			set.set(id.getIndex());
		}
		getSelectionModel().setSelection(set);
	}
	
	/**
	 * Wraps a list as a column without copying it. Each iterator starts at position 0, and moveTo
	 * jumps to any position.
	 */
	private static final <T> Column<T> getColumn(final List<T> data) {
		return new AbstractColumn<T>(data.size()) {
			
			@Override
			public MovableObjectIterator<T> getMovableObjectIterator() {
				return new MovableObjectIterator<T>() {

					int position = 0;
					
					@Override
					public void moveTo(int position) {
						this.position = position;
					}

					@Override
					public int getPosition() {
						return position;
					}

					@Override
					public boolean hasNext() {
						// Compares against the list's current size, so the view follows later
						// changes to the list.
						return position<data.size();
					}

					@Override
					public T next() {
						return data.get(position++);
					}
					
				};
			}
		};
	}
	
	@Override
	public Column<String> getRowNames() {
		return getColumn(names);
	}

	@Override
	public Column<Chromosome> getChromosomes() {
		return getColumn(chromosomes);
	}

	@Override
	public Column<Region> getRegions() {
		return getColumn(regions);
	}

	/**
	 * Builds a new map of list-backed column views on each call.
	 */
	@Override
	public Map<String, Column<?>> getCommonColumns() {
		final Map<String, Column<?>> map = CreateMap.of();
		
		commonColumns.forEach((name, list) -> map.put(name, getColumn(list)));
		
		return map;
	}

	/**
	 * Wraps an array as a double column with its own position-based iterator, as getColumn does
	 * for lists.
	 */
	private static final DoubleColumn getDoubleColumn(final double[] dataColumn) {
		return new AbstractDoubleColumn(dataColumn.length) {
			
			@Override
			public MovableDoubleIterator getMovableDoubleIterator() {
				return new MovableDoubleIterator() {

					int position = 0;
					
					@Override
					public double next() {
						return dataColumn[position++];
					}

					@Override
					public boolean hasNext() {
						return position<dataColumn.length;
					}

					@Override
					public void moveTo(int position) {
						this.position = position;
					}

					@Override
					public int getPosition() {
						return position;
					}
				};
			}

			@Override
			public double[] toDoubleArray() {
				// Returns the stored array itself, not a copy, so writing into it changes this
				// collection's data.
				return dataColumn;
			}
		};
	}
	
	/**
	 * Builds new maps on each call, while the columns share the stored arrays.
	 */
	@Override
	public Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> getDataColumns() {
		final Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> map = CreateMap.of();
		
		data.forEach((name, profile) ->{
			final Map<TagPropertyEnum<Double>, Column<Double>> prof = CreateMap.of();
			profile.forEach((tagProperty, dataColumn) ->{
				prof.put(tagProperty, getDoubleColumn(dataColumn));
			});
			
			map.put(name, prof);
		});
		
		return map;
	}

	@Override
	public boolean trackBased() {
		return trackBased;
	}

	/**
	 * The view is read-only but follows the underlying list.
	 */
	public List<String> getTagNames() {
		return Collections.unmodifiableList(names);
	}

	public ExpressionView.View getView() {
		return ExpressionView.View.valueOfName(expressionView);
	}
	
	/**
	 * Builds a new collection holding only the given rows, in the order given.
	 */
	public StatisticalComparisonCollection createFromRows(final int[] rows) {
		final StatisticalComparisonCollectionImpl coll = new StatisticalComparisonCollectionImpl();
		updateSubCollection(rows, coll);
		return coll;
	}

	/**
	 * Copies the chosen rows into coll. Row indices may repeat and set the output order. For
	 * example, rows {4, 1} give names [names[4], names[1]], and each data array likewise gets
	 * [a[4], a[1]]. Indices outside the row range throw.
	 */
	protected void updateSubCollection(final int[] rows, final StatisticalComparisonCollectionImpl coll) {
		coll.trackBased = trackBased;
		coll.expressionView = expressionView;
		coll.names.addAll(Arrays.stream(rows).mapToObj(i->names.get(i)).collect(Collectors.toList()));
		// Chromosomes and regions are copied only when present, so a collection not built from a
		// track stays without them.
		if (chromosomes.size()!=0)
			coll.chromosomes.addAll(Arrays.stream(rows).mapToObj(i->chromosomes.get(i)).collect(Collectors.toList()));
		if (regions.size()!=0)
			coll.regions.addAll(Arrays.stream(rows).mapToObj(i->regions.get(i)).collect(Collectors.toList()));
		for (final Entry<String, List<Serializable>> e : commonColumns.entrySet()) {
			final String name = e.getKey();
			final List<Serializable> dataColumn = e.getValue();
			final List<Serializable> dataNew = Arrays.stream(rows).mapToObj(i->dataColumn.get(i)).collect(Collectors.toList());
			coll.commonColumns.put(name, dataNew);
		}
		
		for (final Entry<String, Map<TagPropertyEnum<Double>, double[]>> se : data.entrySet()) {
			final String name = se.getKey();
			final Map<TagPropertyEnum<Double>, double[]> stagIn = se.getValue();
			final Map<TagPropertyEnum<Double>, double[]> stagOut = CreateMap.of();
			
			for (final Entry<TagPropertyEnum<Double>, double[]> se2 : stagIn.entrySet()) {
				final TagPropertyEnum<Double> tpe = se2.getKey();
				final double[] dataColumn = se2.getValue();
				final double[] dataNew = Arrays.stream(rows).mapToDouble(i->dataColumn[i]).toArray();
				stagOut.put(tpe, dataNew);
			}
			
			coll.data.put(name, stagOut);
		}
		
		// The name is set inside a no-undo block, so the naming is not recorded as an undoable
		// step.
		coll.startNoUndoBlock();
		coll.setName(getName() + " selection");
		coll.endNoUndoBlock();
	}
	
	@Override
	public Set<String> getNamesOfCommonColumns() {
		return Collections.unmodifiableSet(commonColumns.keySet());
	}


	// value DATA_PROPERTIES
	
	private static final Set<TagPropertyEnum<Double>> VALUE_COLUMNS;
	/**
	 * Maps each persisted string key to its value property. Insertion order fixes the order of
	 * both this map and VALUE_COLUMNS.
	 */
	private static final Map<String, TagPropertyEnum<Double>> PERSISTED_NAME_MAP = new LinkedHashMap<>();
	
	static {
		PERSISTED_NAME_MAP.put("MAX_GROUP_MEANS", IntensityTagPropertyEnum.MAX_GROUP_MEANS);
		PERSISTED_NAME_MAP.put("LOG2_FOLD_CHANGE", EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE);
		PERSISTED_NAME_MAP.put("FOLD_CHANGE", EffectSizeTagPropertyEnum.FOLD_CHANGE);
		PERSISTED_NAME_MAP.put("P_VALUE", PValueTagPropertyEnum.P_VALUE);
		PERSISTED_NAME_MAP.put("FDR_CORRECTED", PValueTagPropertyEnum.FDR_CORRECTED);
		PERSISTED_NAME_MAP.put("BONFERRONI_CORRECTED", PValueTagPropertyEnum.BONFERRONI_CORRECTED);
		// Built from the map's values, so exactly the six persisted properties are stored per
		// comparison, in the same order.
		VALUE_COLUMNS = new LinkedHashSet<>(PERSISTED_NAME_MAP.values());
	}

	/**
	 * Static initializers run in source order, so VALUE_COLUMNS has already been assigned by the
	 * static block when this line runs.
	 */
	private static final Set<String> VALUE_COLUMNS_NAMES = VALUE_COLUMNS.stream().map(Named::getName).collect(Collectors.toCollection(LinkedHashSet::new));

	public Set<String> getValueColumnNames() {
		return Collections.unmodifiableSet(VALUE_COLUMNS_NAMES);
	}

	@Override
	public Set<TagPropertyEnum<Double>> getValueTagProperties() {
		return VALUE_COLUMNS;
	}
	
	/**
	 * writeReplace switches on this value to choose the persisted form.
	 */
	public StatisticalComparisonSource getSource() {
		return StatisticalComparisonSource.RNASeq;
	}
	
}
