/*
 * Stores statistical comparison track items for one chromosome as features in a feature container
 * that is handled lazily, and keeps a minimum and a maximum for each required tag property. Items
 * come in through initStatisticalComparisonItems. Each item is wrapped in a feature that carries
 * it as an annotation, and minMap and maxMap are widened as it passes. Cursors, sessions and
 * mapped iterators read items back through fromSerializedFeature. Sessions at granularity ONE
 * share the two maps as unmodifiable views, and persistence turns them into maps keyed by property
 * name inside a value object.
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
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.StatisticalComparisonFeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.BinnedFeatureContainer;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

final class StatisticalComparisonFeatureContainerTracklet extends AbstractLazyTracklet<FeatureContainer, StatisticalComparisonTrackItem> implements Replaceable, StatisticalComparisonTracklet {

	private static final String CLASS_KEY="com.zalvevio.datatypes.bioinformatics.gis.track.StatisticalComparisonFeatureContainerTracklet";
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by each required tag property: finite after initialization, with 0 for a property no
	 * item set, and NaN for an entry missing when state is restored.
	 */
	private Map<TagPropertyEnum<Double>,Double> minMap = new HashMap<TagPropertyEnum<Double>,Double>();
	private Map<TagPropertyEnum<Double>,Double> maxMap = new HashMap<TagPropertyEnum<Double>,Double>();

	StatisticalComparisonFeatureContainerTracklet(Chromosome chromosome) {
		super(chromosome);
	}

	/**
	 * Resets the bounds to infinities and lets FeatureInitializer fill this tracklet from the
	 * items. Each conversion widens the bounds, so they cover exactly the items that were
	 * converted. initMinMaxDone then replaces any bound no item touched.
	 */
	protected void initStatisticalComparisonItems(Iterator<StatisticalComparisonTrackItem> items, Integer count, Integer chromosomeLength, Activity activity) throws InterruptedException {
		initMinMax();
		FeatureInitializer<StatisticalComparisonTrackItem> initializer = new FeatureInitializer<StatisticalComparisonTrackItem>();
		ToFeatureConverter<StatisticalComparisonTrackItem> converter = new ToFeatureConverter<StatisticalComparisonTrackItem>() {
			public Feature asSerializedFeature(StatisticalComparisonTrackItem value) {
				// Updating the bounds inside the conversion keeps to the single pass the
				// initializer makes over the items, so no second iteration is needed.
				updateMinMax(value);
				return StatisticalComparisonFeatureContainerTracklet.asSerializedFeature(value);
			}
		};
		FeatureInitializer.ValueInformationProvider<StatisticalComparisonTrackItem> valueInformationProvider = new FeatureInitializer.ValueInformationProvider<StatisticalComparisonTrackItem>() {
			public int maxPositionForValue(StatisticalComparisonTrackItem value) {
				return value.getRegion().getLastPos().getMax();
			}
		};
		initializer.initFromFeatures(items, count, chromosomeLength, activity, this, converter, valueInformationProvider);
		initMinMaxDone();
	}

	/**
	 * With no items, min stays at positive infinity and max at negative infinity; both become 0,
	 * so sessions get the finite range 0..0 instead of an inverted one.
	 */
	private void initMinMaxDone() {
		for(TagPropertyEnum<Double> element : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES) {
			if(minMap.get(element).equals(Double.POSITIVE_INFINITY)) {
				minMap.put(element, 0.);
			}
			if(maxMap.get(element).equals(Double.NEGATIVE_INFINITY)) {
				maxMap.put(element, 0.);
			}
		}
	}

	private void initMinMax() {
		for(TagPropertyEnum<Double> element : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES) {
			minMap.put(element, Double.POSITIVE_INFINITY);
			maxMap.put(element, Double.NEGATIVE_INFINITY);
		}

	}

	/**
	 * Every item's tag must hold a value for each required property, because the value is unboxed
	 * in the comparison. Example: starting from infinities, values 2.5 then 1.0 give min 1.0 and
	 * max 2.5.
	 */
	private void updateMinMax(StatisticalComparisonTrackItem value) {
		Tag t = value.asTag();
		for(TagPropertyEnum<Double> element : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES) {
			Double tagValue = t.getValue(element);
			if(minMap.get(element) > tagValue) {
				minMap.put(element, tagValue);
			}
			if(maxMap.get(element) < tagValue) {
				maxMap.put(element, tagValue);
			}
		}

	}


	public StatisticalComparisonTrack getTrack() {
		return (StatisticalComparisonTrack)getContainerObject();
	}

	/**
	 * Builds an empty tracklet, copies the base fields, then re-runs full initialization from this
	 * tracklet's features mapped back to items. The clone therefore recomputes its own bounds
	 * rather than sharing this tracklet's maps.
	 */
	protected StatisticalComparisonFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
		StatisticalComparisonFeatureContainerTracklet clone = new StatisticalComparisonFeatureContainerTracklet();
		super.copyFields(clone);
		FeatureContainer fc = checkOutData();
		clone.initStatisticalComparisonItems(featureToStatisticalComparisonTrackItemMappedIterator(fc.getIterator()), fc.getFeatureCount(), getLength(), activity);
		return clone;
	}

	/**
	 * Only granularity ONE gets an item-level session carrying the bounds; every other granularity
	 * gets a count session over the same container, both sized to the chromosome length.
	 */
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		FeatureContainer container = checkOutData();
		if(granularity == Granularity.ONE) {
			return new StatisticalComparisonFeatureSourceTrackSession(executor, new ContainerFeatureSource(container, getLength()), Collections.unmodifiableMap(minMap), Collections.unmodifiableMap(maxMap), this);
		}
		return new FeatureSourceCountTrackSession(executor, new ContainerFeatureSource(container, getLength()), "Statistical Comparison", this, granularity);
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	protected boolean handleLazily(FeatureContainer object) {
		return object.getFeatureCount() > LazyTrackThresholds.TRACKLET_FEATURES;
	}

	/**
	 * Equal only when the base content, the features and both bound maps all match, so equal
	 * features with different bounds still differ.
	 */
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		if(!super.sameContentsAsInner(o))
			return false;
		StatisticalComparisonFeatureContainerTracklet other = (StatisticalComparisonFeatureContainerTracklet)o;
		if(!FeatureContainerTools.haveSameFeatures(checkOutData(), other.checkOutData()))
			return false;
		if(!minMap.equals(other.minMap))
			return false;
		if(!maxMap.equals(other.maxMap))
			return false;
		return true;
	}

	private StatisticalComparisonFeatureContainerTracklet() {
	}

	/**
	 * Persistence creates an empty tracklet here, then calls restoreState with the value object to
	 * fill it.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		public Replaceable getReplaceable() {
			return new StatisticalComparisonFeatureContainerTracklet();
		}
		public Class<?> getValueObjectClass() {
			return StatisticalComparisonFeatureContainerTrackletValue.class;
		}
	};

	/**
	 * Base lazy-tracklet state is restored first, then the bounds; a required property absent from
	 * the persisted maps comes back as NaN.
	 */
	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		StatisticalComparisonFeatureContainerTrackletValue value = (StatisticalComparisonFeatureContainerTrackletValue)o;
		super.restoreStateAbstractLazyTracklet(value);
		minMap = restorePersistedMap(value.minValues);
		maxMap = restorePersistedMap(value.maxValues);
	}

	/**
	 * The serialized form is the value object, whose bound maps are keyed by property name rather
	 * than by the enum objects.
	 */
	public Object writeReplace() throws ObjectStreamException {
		StatisticalComparisonFeatureContainerTrackletValue value = new StatisticalComparisonFeatureContainerTrackletValue();
		value.maxValues = createPersistedMap(maxMap);
		value.minValues = createPersistedMap(minMap);
		super.writeReplaceAbstractLazyTracklet(value);
		return value;
	}

	/**
	 * Keys each entry by getName, the same names restorePersistedMap looks up.
	 */
	static Map<String, Double> createPersistedMap(Map<TagPropertyEnum<Double>, Double> input) {
		Map<String, Double> result = new HashMap<String, Double>();
		for(Map.Entry<TagPropertyEnum<Double>, Double> e : input.entrySet()) {
			result.put(e.getKey().getName(), e.getValue());
		}
		return result;
	}

	/**
	 * The result always holds one entry per required property, whatever the input: a null input or
	 * an absent name gives NaN, and names that are not required are dropped. Example: input {A:
	 * 3.0} with required properties A and B gives {A: 3.0, B: NaN}.
	 */
	static Map<TagPropertyEnum<Double>, Double> restorePersistedMap(Map<String, Double> input) {
		Map<TagPropertyEnum<Double>, Double> result = new HashMap<TagPropertyEnum<Double>,Double>();
		for(TagPropertyEnum<Double> element : StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES) {
			Double value = (input != null ? input.get(element.getName()) : null);
			if(value != null) {
				result.put(element,value);
			}
			else {
				result.put(element,Double.NaN);
			}

		}
		return result;
	}

	public Integer getFeatureCountIfKnown() {
		return checkOutData().getFeatureCount();
	}

	protected FeatureContainer createDataObject() {
		return FactoryManager.getInstance().getFeatureContainerFactory().createFeatureContainer(getLength());
	}

	/**
	 * Builds a position cursor over the container; items are rebuilt from feature annotations, and
	 * each track item spans from its region's first-position minimum to its last-position maximum.
	 */
	public TrackCursor<StatisticalComparisonTrackItem> getCursor() {
		FeatureTrackCursorMoveToPosition.TrackItemConstructor<StatisticalComparisonTrackItem> trackItemConstructor = new FeatureTrackCursorMoveToPosition.TrackItemConstructor<StatisticalComparisonTrackItem>() {
			public TrackItem<StatisticalComparisonTrackItem> constructTrackItem(final StatisticalComparisonTrackItem item) {
				return new TrackItem<StatisticalComparisonTrackItem>() {
					private final StatisticalComparisonTrackItem unmodifiableitem = item;
					public StatisticalComparisonTrackItem get() {
						return unmodifiableitem;
					}
					public int getStart() {
						return item.getRegion().getFirstPos().getMin();
					}
					public int getEnd() {
						return item.getRegion().getLastPos().getMax();
					}
					public Tracklet<StatisticalComparisonTrackItem> getTracklet() {
						return StatisticalComparisonFeatureContainerTracklet.this;
					}
				};
			}
		};
		FromFeatureConverter<StatisticalComparisonTrackItem> converter = new FromFeatureConverter<StatisticalComparisonTrackItem>() {
			public StatisticalComparisonTrackItem fromSerializedFeature(Feature f) {
				return StatisticalComparisonFeatureContainerTracklet.fromSerializedFeature(f);
			}
		};
		FeatureContainer fc = checkOutData();
		// A binned container supplies its own maximum bin size; any other container gets the fixed
		// 15000000.
		int binSize = fc instanceof BinnedFeatureContainer ? ((BinnedFeatureContainer)fc).getMaximumBinSize() : 15000000;
		return new FeatureTrackCursorMoveToPosition<StatisticalComparisonTrackItem>(new ContainerFeatureSource(fc, getLength()), this, converter, trackItemConstructor, "Statistical Comparison", binSize) {};
	}

	private static final class SerializedFeatureToStatisticalComparisonItemMapper implements Mapper<Feature, StatisticalComparisonTrackItem> {

		public StatisticalComparisonTrackItem getMappingOf(Feature feature) {
			return fromSerializedFeature(feature);
		}

	}

	/**
	 * Expects the annotation that asSerializedFeature stores under this key. Any other feature
	 * throws IllegalArgumentException when a mapped iterator reaches it.
	 */
	private static StatisticalComparisonTrackItem fromSerializedFeature(Feature feature) {
		Object annotation = feature.getFirstAnnotation("Statistical Comparison Item");
		if(annotation != null && (annotation instanceof StatisticalComparisonTrackItem))
			return (StatisticalComparisonTrackItem)annotation;
		throw new IllegalArgumentException("Feature does not represent a valid statistical comparison track item");
	}

	/**
	 * The feature holds a new StatisticalComparisonTrackItemImpl built from the item, and takes
	 * its region from it. The type "Statistical Comparison" matches the type filter the session
	 * uses to query features.
	 */
	private static Feature asSerializedFeature(StatisticalComparisonTrackItem item) {
		StatisticalComparisonTrackItemImpl clone = new StatisticalComparisonTrackItemImpl(item);
		Feature feature = new Feature("", clone.getRegion(), "Statistical Comparison");
		feature.addAnnotation("Statistical Comparison Item", clone);
		return feature;
	}

	/**
	 * Maps each feature through fromSerializedFeature; createObjectInner and the granularity ONE
	 * session both read items this way.
	 */
	static Iterator<StatisticalComparisonTrackItem> featureToStatisticalComparisonTrackItemMappedIterator(Iterator<Feature> iterator) {
		return IteratorTools.getMappedIterator(iterator, new SerializedFeatureToStatisticalComparisonItemMapper());
	}

}
