/*
 * Stores the expression features of one chromosome. Through initialisation hooks it records the
 * finite minimum and maximum expression values and a stats summary at ten-thousand granularity.
 * createTrackSession turns this data into sessions: a per-feature session at granularity ONE, and
 * otherwise a stats session over a double source that gives the highest expression value at each
 * position, or 0. The stats reference is exposed as a lazy child only when its arrays exceed the
 * cache size. Persistence writes version-2 values holding min, max and the reference's identity.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.FeatureContainerExpressionTrackletValue;
import com.zalvevio.data.bioinformatics.gis.track.FeatureContainerExpressionTrackletValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

final class FeatureContainerExpressionTracklet extends AbstractFeatureContainerTracklet implements Replaceable, ExpressionTracklet {

	private static final long serialVersionUID = 1L;

	/**
	 * The finite minimum found during initialisation, or 0.0 when there was none; together with
	 * the maximum it forms the display range in createTrackSession.
	 */
	private double minExprValue;
	/**
	 * The finite maximum found during initialisation, or 1.0 when there was none.
	 */
	private double maxExprValue;

	/**
	 * Starts as a fresh reference with a new unique id; restoreState replaces it.
	 */
	private DoubleStatsDataReference doubleStatsDataReference = new DoubleStatsDataReference();

    /** CHILDREN **/


    private final class DoubleStatsDataReference extends ConditionalLazyReference<DoubleStatsData> {

        private static final long serialVersionUID = 1L;

        /**
         * Used for new tracklets and for version-1 values: it gets a new unique id and holds no
         * stored data.
         */
        public DoubleStatsDataReference() {
            super(FeatureContainerExpressionTracklet.this, LazyReference.getNewUniqueId());
        }

        /**
         * Rebuilds a reference from its persisted identity; eager carries the stats themselves
         * when they were stored inline.
         */
        public DoubleStatsDataReference(String uniqueId, int id, boolean isEager, DoubleStatsData eager) {
            super(FeatureContainerExpressionTracklet.this, uniqueId, id, isEager, eager);
        }

        @Override
        protected DoubleStatsData createObject() {
            return new DoubleStatsData();
        }

        @Override
        protected boolean handleLazily(DoubleStatsData data) {
			// stats data larger than the cache is stored lazily
            return TrackLimits.CACHE_SIZE < data.getMinimums().length;
        }
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // The stats reference is added only while it is handled lazily; otherwise the superclass
        // list is returned as it is. The copy leaves the superclass list unmodified.
        List<LazyReference<?>> superList = super.getLazyChildren();
        if (!this.doubleStatsDataReference.isLazy())
            return superList;
        List<LazyReference<?>> result = new ArrayList<>(superList);
        result.add(doubleStatsDataReference);
        return result;
    }

    /** END CHILDREN **/

	/** MISC **/
	FeatureContainerExpressionTracklet(Chromosome chromosome) {
		super(chromosome);
	}

	/** END OF MISC **/

	/**
	 * FEATURE RELATED METHODS
	 */

    @Override
    protected void initFeaturesStart() {
        // Infinities seed the running bounds, so any finite value replaces them; they survive only
        // when no finite value arrives.
        this.minExprValue = Double.POSITIVE_INFINITY;
        this.maxExprValue = Double.NEGATIVE_INFINITY;
    }

    @Override
    protected void initFeatures(Feature feature) {
        // NaN and infinite values are skipped for both bounds. For example, values 3, NaN, -2 and
        // +Infinity give a minimum of -2 and a maximum of 3.
        double value = ExpressionFeature.extractExpressionValue(feature);
        if (!Double.isInfinite(value) && !Double.isNaN(value) && value < minExprValue)
            minExprValue = value;
        if (!Double.isInfinite(value) && !Double.isNaN(value) && maxExprValue < value) {
            maxExprValue = value;
        }
    }
    @Override
    protected void initFeaturesDone() {
        if (this.minExprValue == Double.POSITIVE_INFINITY) { // no finite values were found
            this.minExprValue = 0.0d; // arbitrary values for scaling
        }
        if (this.maxExprValue == Double.NEGATIVE_INFINITY) { // no finite values were found
            this.maxExprValue = 1.0d; // arbitrary values for scaling
        }
        // Stats are rebuilt from the whole container at the end of each initialisation and checked
        // into the lazy reference.
        this.doubleStatsDataReference.checkIn(fillDoubleStatsDataAccumulatorFromRegion());
    }

    @Override
    Set<String> getFeatureTypes() {
        // Only features of type "Expression" are handled, and the double source queries the same
        // type.
        return Collections.singleton("Expression");
    }

    /**
     * END OF FEATURE RELATED METHODS
     */

    /**
     * TRACK-RELATED METHODS
     */

    @Override
    public ExpressionTrack getTrack() {
        // The cast requires the containing object to be an ExpressionTrack.
        return (ExpressionTrack) getContainerObject();
    }


    /**
     * END OF TRACK-RELATED METHODS
     */

    /**
     * STUFF FOR CLCOBJECT
     */

    @Override
    protected AbstractFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException {
        // This method sets none of min, max or the stats reference itself, so the copy gets only
        // what super.copyFields and the field initialisers provide.
        FeatureContainerExpressionTracklet result = new FeatureContainerExpressionTracklet();
        super.copyFields(result, activity);
        return result;
    }

    /**
     * END OF STUFF FOR CLCOBJECT
     */

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        FeatureContainer data = checkOutData();
        // The display range comes from the initialisation bounds; for example, it is 0 to 1 when
        // no finite value existed.
        DoubleDouble range = new DoubleDouble(minExprValue,maxExprValue);
        // Granularity ONE reads features directly, while coarser levels go through the
        // per-position double source.
        if (granularity==Granularity.ONE) {
            return new ExpressionTrackSessionImpl(executor, new ContainerFeatureSource(data, getLength()), range, this);
        } else {
            DoubleSource doubleSource = createDoubleSource(data);
            DoubleArrayTrackSession last = new DoubleArrayTrackSession(executor, doubleSource, range, this);
            // Precomputed stats are passed on only when they match the current length and the
            // requested granularity compares at or above theirs, which is TEN_THOUSAND when built
            // here. Otherwise the stats session is built without them.
            DoubleStatsData statsReference = checkoutStatsDataReferenceOrNull();
            if (statsReference != null && granularity.compareTo(statsReference.getGranularity())>=0)
                return new StatsTrackSession(executor, last, statsReference, granularity);
            return new StatsTrackSession(executor, last, granularity);
        }
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject object) {
        // Tracklets also differ when their stats data differ; Objects.equals treats two null
        // checkouts as equal.
        if (!super.sameContentsAsInner(object))
            return false;
        FeatureContainerExpressionTracklet otherFEP = (FeatureContainerExpressionTracklet) object;
        return Objects.equals(this.doubleStatsDataReference.checkOut(), otherFEP.doubleStatsDataReference.checkOut());
    }

    private DoubleStatsData checkoutStatsDataReferenceOrNull() {
        DoubleStatsData result = null;
        // Returns null when there is no reference, when it yields no data, or when its total
        // length differs from the tracklet length. For example, stats covering 5000 positions on a
        // 6000-long tracklet are ignored.
        if (doubleStatsDataReference==null || (result=doubleStatsDataReference.checkOut())==null || result.getTotalLength()!=getLength())
            return null;
        return result;
    }

    private DoubleStatsData fillDoubleStatsDataAccumulatorFromRegion() {
        // Stats are always built at ten-thousand granularity here, whatever granularity is later
        // requested.
        Granularity l10k = Granularity.TEN_THOUSAND;
        FeatureContainer data = this.checkOutData();
        DoubleStatsData stats=ExpressionBucketAccumulator.computeStats(getLength(), l10k, data);
        return stats;
    }

    private DoubleSource createDoubleSource(final FeatureContainer container) {
        return new DoubleSource() {
            @Override
            public int length() {
                return FeatureContainerExpressionTracklet.this.getLength();
            }
            @Override
            public double get(int index) {
                // Each read holds the container's monitor for its whole iteration, the same lock
                // that arrayCopy takes.
                synchronized (container) {
                    // The window from index to index+1 covers one position; the result is the
                    // maximum of all expression values overlapping it, and NaN never wins the
                    // comparison.
                    Iterator<? extends Feature> iterator = container.getIterator("Expression", index, index+1, 0);
                    double max = Double.NEGATIVE_INFINITY;
                    while (iterator.hasNext()) {
                        Feature feature = iterator.next();
                        double value = ExpressionFeature.extractExpressionValue(feature);
                        if (max < value)
                            max = value;
                    }
                    // A position with no feature reads as 0.
                    if (max == Double.NEGATIVE_INFINITY) {
                        return 0.0d;
                    } else {
                        return max;
                    }
                }
            }
            @Override
            public void arrayCopy(int start, double[] dst, int dstOffset, int length) {
                // Negative infinity marks positions no feature reached, so taking maxima works;
                // the final loop turns the markers into 0.
                Arrays.fill(dst, dstOffset, dstOffset+length, Double.NEGATIVE_INFINITY);
                synchronized (container) {
                    Iterator<? extends Feature> iterator = container.getIterator("Expression", start, start+length, 0);
                    while (iterator.hasNext()) {
                        Feature feature = iterator.next();
                        double value = ExpressionFeature.extractExpressionValue(feature);
                        if (Double.isNaN(value)) {
                            continue;
                        }
                        // clamp each interval to the requested range
                        for (Iterator<Interval> itr = feature.getRegion().iterator(); itr.hasNext(); ) {
                            Interval interval = itr.next();
                            // Example: with start 100 and length 50, an interval whose first
                            // minimum is 90 and last maximum is 120 gives first 0 and last 20, so
                            // offsets 0 to 19 are updated.
                            int first = Math.max(start, interval.getFirstPos().getMin())-start;
                            int last  = Math.min(start + length, interval.getLastPos().getMax())-start;
                            for (int i = first; i < last; i++) {
                                if (dst[dstOffset+i] < value) {
                                    dst[dstOffset + i] = value;
                                }
                            }

                        }
                    }
                }
                // Positions left unreached become 0, matching what get returns.
                for (int i = 0; i < length; i++) {
                    if (dst[dstOffset + i] == Double.NEGATIVE_INFINITY) {
                        dst[dstOffset + i] = 0d;
                    }
                }
            }
        };
    }

    /**
     * REPLACEABLE-RELATED STUFF
     */


    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerExpressionTracklet";
    }

    private FeatureContainerExpressionTracklet() {
    }

    /**
     * Serves version-1 values: it returns an empty instance and names
     * FeatureContainerExpressionTrackletValue as the value class.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new FeatureContainerExpressionTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return FeatureContainerExpressionTrackletValue.class;
        }
    };

    /**
     * Rebuilds instances from version-2 values, reporting type version 2, and restores their state
     * immediately.
     */
    public static final Replacer<FeatureContainerExpressionTrackletValue2>
            REPLACER = new AbstractReplacer<FeatureContainerExpressionTrackletValue2>(FeatureContainerExpressionTracklet.class, FeatureContainerExpressionTrackletValue2.class) {
        @Override
        public Replaceable getReplacementFor(FeatureContainerExpressionTrackletValue2 valueObject) {
            FeatureContainerExpressionTracklet result = new FeatureContainerExpressionTracklet();
            try {
                result.restoreState(valueObject);
            } catch (ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
            return result;
        }

        @Override
        public int getTypeVersion() {
            return 2;
        }
    };

    // Replaceable methods

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // Version-2 values carry the stats reference's identity and possibly the stats inline.
        // Older values get a fresh reference with a new unique id and no stored stats.
        if (valueObject instanceof FeatureContainerExpressionTrackletValue2) {
            FeatureContainerExpressionTrackletValue2 value = (FeatureContainerExpressionTrackletValue2) valueObject;
            super.restoreStateAbstractLazyTracklet(value);
            this.minExprValue = value.minExprValue;
            this.maxExprValue = value.maxExprValue;
            this.doubleStatsDataReference = new DoubleStatsDataReference(value.fcStatsDataUniqueId, value.fcStatsDataId,
                    value.fcStatsDataIsEager, (DoubleStatsData) value.fcStatsDataEager);
        } else {
            FeatureContainerExpressionTrackletValue value = (FeatureContainerExpressionTrackletValue) valueObject;
            super.restoreStateAbstractLazyTracklet(value);
            this.minExprValue = value.minExprValue;
            this.maxExprValue = value.maxExprValue;
            this.doubleStatsDataReference = new DoubleStatsDataReference();
        }
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        FeatureContainerExpressionTrackletValue2 value = new FeatureContainerExpressionTrackletValue2();
        super.writeReplaceAbstractLazyTracklet(value);
        value.minExprValue = minExprValue;
        value.maxExprValue = maxExprValue;
        value.fcStatsDataUniqueId = doubleStatsDataReference.getUniqueId();
        value.fcStatsDataId = doubleStatsDataReference.getId();
        // The reference counts as eager when it is not lazy. Stats are written inline only when
        // the reference is eager and its id is not 0; an id of 0 writes null even when eager.
        value.fcStatsDataIsEager = !doubleStatsDataReference.isLazy();
        value.fcStatsDataEager = value.fcStatsDataIsEager ? doubleStatsDataReference.getId()==0 ?null :doubleStatsDataReference.checkOut() : null;
        return value;
    }

    /**
     * END OF REPLACEABLE-RELATED STUFF
     */

}
