/*
 * Stores statistical comparison items as features in a feature container, with each feature
 * carrying its item as one annotation, and keeps a minimum and maximum per required tag property.
 * initStatisticalComparisonItems first resets the bounds to infinities. It then feeds the items
 * through ItemAdder, converting each one to a feature and widening the bounds as it goes, and
 * finally sets any bound still at infinity to 0. The cursor and track sessions read from the
 * checked-out container and turn features back into items by pulling out that annotation. The
 * min/max maps go to the ONE-granularity session as read-only views and are persisted keyed by
 * property name.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.StatisticalComparisonTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.BinSizedFeatureContainer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.StatisticalComparisonFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implementation of a StatisticalComparisonTracklet based on an underlying Feature Container
 */
final class StatisticalComparisonFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, StatisticalComparisonTrackItem> implements Replaceable, StatisticalComparisonTracklet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the smallest value seen per property. It is +infinity during init, 0 if no item
	 * arrived, and NaN after a restore that lacks the property.
	 */
	private Map<TagPropertyEnum<Double>, Double> minMap = new HashMap<>();
	private Map<TagPropertyEnum<Double>, Double> maxMap = new HashMap<>();

	@Override
	public Integer getFeatureCountIfKnown() 
	{
		return checkOutData().getFeatureCount();
	}


	@Override
	protected FeatureContainer createDataObject() 
	{
		// Creates an empty container sized to the tracklet length, which ItemAdder then fills.
		return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
	}
	
	@Override
	public TrackCursor<StatisticalComparisonTrackItem> getCursor() 
	{
		// Wraps each item so that its start is the minimum of its region's first position and its
		// end is the maximum of its last position.
		FeatureWindowCursor.ItemMapper<StatisticalComparisonTrackItem> itemMapper = new FeatureWindowCursor.ItemMapper<StatisticalComparisonTrackItem>()
		{
			@Override
			public TrackItem<StatisticalComparisonTrackItem> toItem(final StatisticalComparisonTrackItem item) 
			{
				return new TrackItem<StatisticalComparisonTrackItem>()
				{
					private final StatisticalComparisonTrackItem storedItem = item;
					@Override
					public StatisticalComparisonTrackItem get() 
					{
						return storedItem;
					}
					@Override
					public int getStart() 
					{
						return item.getRegion().getFirstPos().getMin();
					}
					@Override
					public int getEnd() 
					{
						return item.getRegion().getLastPos().getMax();
					}
					@Override
					public Tracklet<StatisticalComparisonTrackItem> getTracklet() 
					{
						return StatisticalComparisonFeatureContainerTracklet.this;
					}
				};
			}
		};
		FeatureConverter<StatisticalComparisonTrackItem> converter = new FeatureConverter<StatisticalComparisonTrackItem>() 
		{
			@Override
			public StatisticalComparisonTrackItem fromFeature(Feature feature) 
			{
				return fromSerializedFeature(feature);
			}
		};
		FeatureContainer container = checkOutData();
		// This default holds unless the container is a BinSizedFeatureContainer, which reports its
		// own maximum bin size.
		int maximumBinSize = 15000000;
		if(container instanceof BinSizedFeatureContainer)
			maximumBinSize = ((BinSizedFeatureContainer)container).getMaximumBinSize();
		// The trailing braces make an anonymous subclass of FeatureWindowCursor.
		return new FeatureWindowCursor<StatisticalComparisonTrackItem>(
				new ContainerFeatureSource(container, getLength()), this, converter, itemMapper,
				"Statistical Comparison", maximumBinSize
		){};
	}

	static private final class FeatureToItemMapper implements Mapper<Feature, StatisticalComparisonTrackItem>
	{
		@Override
		public StatisticalComparisonTrackItem getMappingOf(final Feature domElement) 
		{
			return fromSerializedFeature(domElement);
		}
	}
	/**
	 * Undoes asSerializedFeature by reading the first "Statistical Comparison Item" annotation; if
	 * it is missing or of another type, it throws IllegalArgumentException.
	 */
	static private StatisticalComparisonTrackItem fromSerializedFeature(Feature feature)
	{
		Object annotation = feature.getFirstAnnotation("Statistical Comparison Item");
		if(null == annotation || !(annotation instanceof StatisticalComparisonTrackItem))
			throw new IllegalArgumentException("Feature does not represent a valid statistical comparison track item");
		return (StatisticalComparisonTrackItem)annotation;
		
	}
	/**
	 * Stores a StatisticalComparisonTrackItemImpl built from the item, not the item passed in, on
	 * an unnamed feature over the item's region with type "Statistical Comparison".
	 */
	static private Feature asSerializedFeature(StatisticalComparisonTrackItem item)
	{
		item = new StatisticalComparisonTrackItemImpl(item);
		Feature result = new Feature("", item.getRegion(), "Statistical Comparison");
		result.addAnnotation("Statistical Comparison Item", item);
		return result;
	}
	/**
	 * Maps lazily, so each feature is converted only as the returned iterator advances.
	 */
	static Iterator<StatisticalComparisonTrackItem> featureToStatisticalComparisonTrackItemMappedIterator(Iterator<Feature> domElements)
	{
		return IteratorTools.getMappedIterator(domElements, new FeatureToItemMapper());
	}

	StatisticalComparisonFeatureContainerTracklet(Chromosome chromosome)
	{
		super(chromosome);
	}
	/**
	 * The order matters: bounds start at infinities, updateMinMax runs inside toFeature as each
	 * item is converted, and initMinMaxDone runs only after ItemAdder has consumed every item. The
	 * IntMapper gives ItemAdder each item's end position.
	 */
	protected void initStatisticalComparisonItems(Iterator<StatisticalComparisonTrackItem> it, Integer size, Integer length, Activity activity) throws InterruptedException
	{
		initMinMax();
		new ItemAdder<StatisticalComparisonTrackItem>().addAllItems(
				it, size, length, activity, this, new FeatureProvider<StatisticalComparisonTrackItem>()
				{
			
					@Override
					public Feature toFeature(StatisticalComparisonTrackItem item)
					{
						updateMinMax(item);
						return asSerializedFeature(item);
					}
				}, new ItemAdder.IntMapper<StatisticalComparisonTrackItem>()
				{
					@Override
					public int applyAsInt(StatisticalComparisonTrackItem value) 
					{
						return value.getRegion().getLastPos().getMax();
					}
				}
		);
		initMinMaxDone();
	}
	
	/**
	 * When no item set a bound, it falls back to 0. For example, an empty iterator leaves min at
	 * +infinity and max at -infinity, and both become 0.
	 */
	private void initMinMaxDone() 
	{
		for(TagPropertyEnum<Double> tpe : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES)
		{
			try
			{
				if(minMap.get(tpe).equals(Double.POSITIVE_INFINITY))
					minMap.put(tpe, 0.0);
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
			try
			{
				if(maxMap.get(tpe).equals(Double.NEGATIVE_INFINITY))
					maxMap.put(tpe, 0.0);
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
		}
	}
	private void initMinMax() 
	{
		// Both maps cover exactly REQUIRED_TAG_PROPERTIES, so later get calls for these keys never
		// return null.
		for(TagPropertyEnum<Double> tpe : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES)
		{
			minMap.put(tpe, Double.POSITIVE_INFINITY);
			maxMap.put(tpe, Double.NEGATIVE_INFINITY);
		}
	}
	/**
	 * Example: values 2.5, -1 and 4 give min +inf→2.5→-1 and max -inf→2.5→4. A NaN value never
	 * replaces a bound, because every comparison with NaN is false.
	 */
	private void updateMinMax(StatisticalComparisonTrackItem item) 
	{
		Tag tag = item.asTag();
		for(TagPropertyEnum<Double> tpe : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES)
		{
			Double value = tag.getValue(tpe);
			try
			{
				if(minMap.get(tpe) > value)
					minMap.put(tpe, value);
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
			try
			{
				if(maxMap.get(tpe) < value)
					maxMap.put(tpe, value);
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
		}
	}

	@Override
	public StatisticalComparisonTrack getTrack() 
	{
		return (StatisticalComparisonTrack)this.getContainerObject();
	}
	@Override
	protected StatisticalComparisonFeatureContainerTracklet createObjectInner(Activity activity)throws InterruptedException 
	{
		// Rather than sharing this tracklet's container, it re-adds every stored feature to the
		// copy through initStatisticalComparisonItems, so the copy's min/max are recomputed from
		// the items.
		StatisticalComparisonFeatureContainerTracklet result = new StatisticalComparisonFeatureContainerTracklet();
		super.copyFields(result);
		FeatureContainer container = this.checkOutData();
		result.initStatisticalComparisonItems(featureToStatisticalComparisonTrackItemMappedIterator(container.getIterator()), container.getFeatureCount(), getLength(), activity);
		return result;
	}
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity)
	{
		FeatureContainer container = this.checkOutData();
		// Only the ONE-granularity session gets the bounds, as unmodifiable views of the current
		// maps; coarser granularities get a feature-count session over the same container.
		if(granularity == Granularity.ONE)
			return new StatisticalComparisonTrackSessionImpl(
					executor, new ContainerFeatureSource(container, getLength()), 
					Collections.unmodifiableMap(minMap), Collections.unmodifiableMap(maxMap), this
			);
		return new FeatureCountTrackSession(executor, new ContainerFeatureSource(container, getLength()), "Statistical Comparison", this, granularity);
	}
	@Override
	public String getClassKey() 
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonFeatureContainerTracklet";
	}
	@Override
	protected boolean handleLazily(FeatureContainer data) 
	{
		// Data is handled lazily only when the feature count exceeds DEFAULT_CHUNK_SIZE; a count
		// exactly equal to it is handled eagerly.
		return data.getFeatureCount() > TrackLimits.DEFAULT_CHUNK_SIZE;
	}
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject other) 
	{
		// Checks in order: base-class state, then container contents, then both bound maps, and
		// returns false at the first difference.
		if(!super.sameContentsAsInner(other))
			return false;
		StatisticalComparisonFeatureContainerTracklet value = (StatisticalComparisonFeatureContainerTracklet)other;
		if(!FeatureContainerEquality.featureContainersEqual(this.checkOutData(), value.checkOutData()))
			return false;
		if(!this.minMap.equals(value.minMap))
			return false;
		if(!this.maxMap.equals(value.maxMap))
			return false;
		return true;
	}
	/**
	 * Being private, it is reachable only from RESOLVABLE and createObjectInner, which fill in the
	 * state afterwards.
	 */
	private StatisticalComparisonFeatureContainerTracklet()
	{
		super();
	}
	static public final Resolvable RESOLVABLE = new Resolvable()
	{
		@Override
		public Replaceable getReplaceable() {
			return new StatisticalComparisonFeatureContainerTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return StatisticalComparisonFeatureContainerTrackletValue.class;
		}
	};
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		StatisticalComparisonFeatureContainerTrackletValue _value = (StatisticalComparisonFeatureContainerTrackletValue)value;
		// Base state is restored first; both maps are then rebuilt from their name-keyed forms and
		// replace the existing map objects.
		super.restoreStateAbstractLazyTracklet(_value);
		this.minMap = restorePersistedMap(_value.minValues);
		this.maxMap = restorePersistedMap(_value.maxValues);
	}
	@Override
	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonFeatureContainerTrackletValue value = new StatisticalComparisonFeatureContainerTrackletValue();
		// The maps are stored keyed by property name, because the value object holds String keys.
		value.maxValues = createPersistedMap(this.maxMap);
		value.minValues = createPersistedMap(this.minMap);
		super.writeReplaceAbstractLazyTracklet(value);
		return value;
	}
	
	/**
	 * Turns each TagPropertyEnum key into its name and keeps every entry, not just the required
	 * properties.
	 */
	static Map<String, Double> createPersistedMap(Map<TagPropertyEnum<Double>, Double> theMap)
	{
		Map<String, Double> result = new HashMap<String, Double>();
		for(Map.Entry<TagPropertyEnum<Double>, Double> e : theMap.entrySet())
		{
			result.put(e.getKey().getName(), e.getValue());
		}
		return result;
	}

	/**
	 * Only REQUIRED_TAG_PROPERTIES are restored, and names outside that set are dropped. A null
	 * map or a missing name gives NaN; for example, a stored map holding one of two required names
	 * yields that value plus NaN for the other.
	 */
	static Map<TagPropertyEnum<Double>, Double> restorePersistedMap(Map<String, Double> map)
	{
		Map<TagPropertyEnum<Double>, Double> result = new HashMap<TagPropertyEnum<Double>, Double>();
		for(TagPropertyEnum<Double> tag : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES)
		{

			Double value = null;
			try
			{
				value = map == null ? null : map.get(tag.getName());
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
			try
			{
				if(value != null)
				{
					result.put(tag, value);
					continue;
				}
			}
			catch (IllegalArgumentException e) 
			{
				throw wrapIllegalArgument(e);
			}
			result.put(tag, Double.NaN);
		}
		return result;
	}
	/**
	 * Returns its argument unchanged, so callers rethrow the original exception.
	 */
	private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException e) 
	{
		return e;
	}

}
