/*
 * Holds expression features for one chromosome and turns them into graph sessions. While features
 * are loaded it records the smallest and largest finite expression values. It then builds a
 * DoubleStatsData summary at TEN_THOUSAND granularity and keeps it in a lazy reference.
 * createTrackSession returns per-feature sessions at granularity ONE. Otherwise it graphs the
 * per-position maximum value, reusing the stored summary when it matches the track length and the
 * zoom is at least as coarse. Persistence writes the newer value format and reads both formats;
 * only the newer one carries the summary.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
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

final class FeatureContainerExpressionTracklet extends AbstractFeatureContainerTracklet 
	implements Replaceable, ExpressionTracklet {
	
	private static final long serialVersionUID = 1L;
    
    /**
     * Range of finite expression values seen during feature loading, defaulting to 0..1 when none
     * was finite; passed to sessions as their min/max pair.
     */
    private double minExprValue;
    private double maxExprValue;
    /**
     * Holds the precomputed statistics; small arrays stay eager, larger ones become lazy children.
     */
    private DoubleStatsDataReference doubleStatsDataReference = new DoubleStatsDataReference();

    FeatureContainerExpressionTracklet(Chromosome chromosome) {
        super(chromosome);
    }

    /**
     * The stats reference is listed as a lazy child only while it is lazy, so eagerly held
     * statistics are not loaded separately.
     */
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        List<LazyReference<?>> superResult = super.getLazyChildren();
        if (!doubleStatsDataReference.isLazy()) {
            return superResult;
        }
        ArrayList<LazyReference<?>> result = new ArrayList<LazyReference<?>>(superResult);
        result.add(doubleStatsDataReference);
        return result;
    }

    /**
     * Sets the sentinels that initFeatures narrows, so it must run before any feature is seen.
     */
    @Override
    protected void initFeaturesStart() {
        minExprValue = Double.POSITIVE_INFINITY;
        maxExprValue = Double.NEGATIVE_INFINITY;
    }

    /**
     * NaN and infinite values are skipped, so values NaN, 3, -2 and Infinity end as min -2 and max
     * 3.
     */
    @Override
    protected void initFeatures(Feature f) {
        double v = ExpressionFeature.extractExpressionValue(f);
        if (!Double.isInfinite(v) && !Double.isNaN(v) &&  v < minExprValue) {
            minExprValue = v;
        }      
        if (!Double.isInfinite(v) && !Double.isNaN(v) &&  maxExprValue < v) {
            maxExprValue = v;
        }
    }

    /**
     * Values still at their sentinels mean no finite value was seen, giving the range 0..1. The
     * statistics are built only after the range is final, once per load.
     */
    @Override
    protected void initFeaturesDone() {
        if (minExprValue == Double.POSITIVE_INFINITY) {
            minExprValue = 0;
        }
        if (maxExprValue == Double.NEGATIVE_INFINITY) {
            maxExprValue = 1;
        }

        doubleStatsDataReference.checkIn(fillDoubleStatsDataAccumulatorFromRegion());
    }

    @Override
    Set<String> getFeatureTypes() {
        return Collections.singleton("Expression");
    }

    @Override
    public ExpressionTrack getTrack() {
        return (ExpressionTrack) getContainerObject();
    }

    /**
     * The clone starts from the private constructor, so copyFields has to supply all inherited
     * state.
     */
    @Override
    protected AbstractFeatureContainerTracklet createObjectInner(Activity activity) throws InterruptedException  {
        AbstractFeatureContainerTracklet clone = new FeatureContainerExpressionTracklet();
        super.copyFields(clone, activity);
        return clone;
    }
    
    /**
     * The summary path is taken only when the requested granularity compares at or above the
     * summary's own. Finer zooms fall back to computing statistics from the base graph.
     */
    @Override
	public TrackSession<?> createTrackSession(
			Executor executor,
			Granularity granularity) {
		
    	FeatureContainer container = checkOutData();

    	DoubleDouble minMax = new DoubleDouble(minExprValue, maxExprValue);

		if (granularity == Granularity.ONE) {
			return new FeatureSourceExpressionTrackSession(
					executor, 
					new ContainerFeatureSource(container, getLength()),
					minMax,
					this);
		}
		DoubleSource data = createDoubleSource(container);
		
		BaseGraphTrackSession baseGraph = new DefaultBaseGraphTrackSession(executor, data, minMax, this);
		DoubleStatsData statsData = checkoutStatsDataReferenceOrNull();
		if (statsData != null && granularity.compareTo(statsData.getGranularity()) >= 0) {
			// Use value from statsData for higher granularity (larger zoom-out)
			return new DefaultStatsGraphTrackSession(executor, baseGraph, statsData, granularity);
		}
		
		return new DefaultStatsGraphTrackSession(executor, baseGraph, granularity);
	}

    /**
     * Beyond the inherited comparison, both stats objects are checked out and compared
     * null-tolerantly with Objects.equals.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        FeatureContainerExpressionTracklet other = (FeatureContainerExpressionTracklet) o;
        
        return Objects.equals( doubleStatsDataReference.checkOut(),  other.doubleStatsDataReference.checkOut() );
    }

	/**
	 * Returns null rather than statistics whose size differs from the current track length, so a
	 * stale summary is never used for sessions.
	 */
	private DoubleStatsData checkoutStatsDataReferenceOrNull() {
		
		if (doubleStatsDataReference == null) return null;

		DoubleStatsData checkedOut = doubleStatsDataReference.checkOut();
		if (checkedOut == null) {
			return null;
		}
		if (checkedOut.getSize() != getLength()) {
			return null;
		}
		return checkedOut;
	}

	private DoubleStatsData fillDoubleStatsDataAccumulatorFromRegion() {

        final Granularity granularity = Granularity.TEN_THOUSAND;
        FeatureContainer container = checkOutData();
        final int length=getLength();
        return DoubleStatsDataExpressionAccumulator.fillDoubleStatsDataFromFeatureContainer(length, granularity, container);
		
	}

	/**
	 * Each position maps to the highest expression value among features overlapping it, and 0
	 * where none does. Reads lock on the container so concurrent sessions iterate it one at a
	 * time.
	 */
	private DoubleSource createDoubleSource(final FeatureContainer container) {
		return new DoubleSource() {

			@Override
			public int length() {
				return getLength();
			}

			// A NaN value never passes the comparison, so a position with only NaN features also
			// yields 0.
			@Override
			public double get(int pos) {
				
				synchronized (container) {
					
					double max = Double.NEGATIVE_INFINITY;
					
					Iterator<Feature> it = container.getIterator("Expression", pos, pos+1, 0);
					while (it.hasNext()) {

						double v = ExpressionFeature.extractExpressionValue(it.next());

						if (max < v) {
							max = v;
						}
					}
					return max == Double.NEGATIVE_INFINITY ? 0 : max;
				}
			}

			// The window is first set to negative infinity so any real value wins the maximum.
			// Each interval is clipped to the window. For example, srcOffset 100, count 50 and an
			// interval from 90 to 120 give start 0 and end 20, writing dst[dstOffset] to
			// dst[dstOffset+19].
			@Override
			public void arrayCopy(
					int srcOffset,
					double[] dst,
					int dstOffset,
					int count) {
				
				Arrays.fill(dst, dstOffset, dstOffset+count, Double.NEGATIVE_INFINITY);
						
				synchronized (container) {
					Iterator<Feature> it = container.getIterator("Expression", srcOffset, srcOffset+count, 0);
					while (it.hasNext()) {
						Feature f = it.next();
						
						double v = ExpressionFeature.extractExpressionValue(f);
						
						if (!Double.isNaN(v)) {
							Region region = f.getRegion();
							for (Interval interval : region) {
								int start = Math.max(srcOffset, interval.getFirstPos().getMin())-srcOffset;
								int end = Math.min(srcOffset+count, interval.getLastPos().getMax())-srcOffset;
								for (int i = start; i < end; i++) {
									if (dst[dstOffset+i] < v) {
										dst[dstOffset+i] = v;
									}
								}
							}
						}
					}
				}

				// Positions untouched by any feature are turned from the negative-infinity
				// sentinel into 0, matching get.
				for (int i = 0; i < count; i++) {
					if (dst[dstOffset+i] == Double.NEGATIVE_INFINITY) {
						dst[dstOffset+i] = 0;
					}
				}
			}

			
		};
	}

    /**
     * A lazy reference owned by the enclosing tracklet. Its second constructor rebuilds a stored
     * reference with its ids and any eagerly saved data.
     */
    private final class DoubleStatsDataReference extends ConditionalLazyReference<DoubleStatsData> {
    	
    	private static final long serialVersionUID = 1L;

    	public DoubleStatsDataReference() {
    		super(FeatureContainerExpressionTracklet.this, LazyReference.getNewUniqueId());
    	}

    	public DoubleStatsDataReference(String uniqueId, int id, boolean isEager, DoubleStatsData eagerData) {
    		super(FeatureContainerExpressionTracklet.this, uniqueId, id, isEager, eagerData);
    	}

    	@Override
    	protected DoubleStatsData createObject() {
    		return new DoubleStatsData();
    	}

    	/**
    	 * Statistics are handled lazily only when their minimums array exceeds the tracklet
    	 * threshold.
    	 */
    	@Override
    	protected boolean handleLazily(DoubleStatsData object) {
    		return LazyTrackThresholds.TRACKLET_DOUBLE_STATS_ARRAY_LENGTH < object.getMinimums().length;
    	}
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerExpressionTracklet";
    }
    
	private FeatureContainerExpressionTracklet() {
		// for serialization
	}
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
	 * Version-2 values are rebuilt through restoreState, and stream failures are rethrown
	 * unchecked since getReplacementFor declares no checked exception.
	 */
	public static final Replacer<FeatureContainerExpressionTrackletValue2> REPLACER = new AbstractReplacer<FeatureContainerExpressionTrackletValue2>(
			FeatureContainerExpressionTracklet.class, FeatureContainerExpressionTrackletValue2.class) {
		@Override
		public Replaceable getReplacementFor(FeatureContainerExpressionTrackletValue2 value) {
			FeatureContainerExpressionTracklet res = new FeatureContainerExpressionTracklet();
			try {
				res.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		@Override
		public int getTypeVersion() {
			return 2;
		}
	};

	/**
	 * The older value format carries no statistics, so it gets a fresh, empty reference; only the
	 * newer format restores the stored reference and eager data.
	 */
	@Override
	public void restoreState(Object o) throws ObjectStreamException {
		if (o instanceof FeatureContainerExpressionTrackletValue2) {
			FeatureContainerExpressionTrackletValue2 value = (FeatureContainerExpressionTrackletValue2)o;
			super.restoreStateAbstractLazyTracklet(value);

			minExprValue = value.minExprValue;
			maxExprValue = value.maxExprValue;
			doubleStatsDataReference = new DoubleStatsDataReference(
					value.fcStatsDataUniqueId,
					value.fcStatsDataId,
					value.fcStatsDataIsEager,
					(DoubleStatsData) value.fcStatsDataEager
					);

		} else {
			FeatureContainerExpressionTrackletValue value = (FeatureContainerExpressionTrackletValue)o;
			super.restoreStateAbstractLazyTracklet(value);

			minExprValue = value.minExprValue;
			maxExprValue = value.maxExprValue;
			doubleStatsDataReference = new DoubleStatsDataReference();
		}
	}

	/**
	 * Eager fields are written only for a non-lazy reference. With id 0 the eager data is written
	 * as null instead of being checked out.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		FeatureContainerExpressionTrackletValue2 value = new FeatureContainerExpressionTrackletValue2();
		super.writeReplaceAbstractLazyTracklet(value);

		value.minExprValue = minExprValue;
		value.maxExprValue = maxExprValue;
		value.fcStatsDataUniqueId = doubleStatsDataReference.getUniqueId();
		value.fcStatsDataId = doubleStatsDataReference.getId();
		if (!doubleStatsDataReference.isLazy()) {
			value.fcStatsDataIsEager = true;
			value.fcStatsDataEager = doubleStatsDataReference.getId() == 0 ? null : doubleStatsDataReference.checkOut();
		}
		return value;
	}

	DoubleStatsData getData() {
		return doubleStatsDataReference.checkOut();
	}
	
}
