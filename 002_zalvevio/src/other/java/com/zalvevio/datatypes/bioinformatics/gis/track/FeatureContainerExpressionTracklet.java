/*
 * Keeps expression feature data for one chromosome in a feature container. It also records the
 * lowest and highest finite expression values and a lazily held block of per-region statistics.
 * initFeaturesStart must run before initFeatures, which narrows the bounds feature by feature, and
 * initFeaturesDone then fills in default bounds and builds the statistics. createTrackSession uses
 * the bounds as the display range and picks a per-feature session for Granularity.ONE, or a
 * granularity session that reads values from the container and reuses the statistics when they
 * fit. writeReplace always saves the newer value class; restoreState accepts the newer or the
 * older one.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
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
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Feature container implementation of {@link ExpressionTracklet}.
 *
 */
final class FeatureContainerExpressionTracklet extends AbstractFeatureContainerTracklet implements Replaceable, ExpressionTracklet {


  private static final long serialVersionUID = 1L;


  private double minExprValue;
  private double maxExprValue;
  /**
   * Starts as an empty lazy reference bound to this tracklet; restoreState replaces it, either
   * from the saved ids or with a new empty reference.
   */
  private DoubleStatsDataReference statsDataReference = DoubleStatsDataReference.createLazy(this);




  FeatureContainerExpressionTracklet(Chromosome c) {
    super(c);
  }


  public List<LazyReference<?>> getLazyChildren() {
    List<LazyReference<?>> parentReferences = super.getLazyChildren();
    // Builds a new list instead of adding to the parent's list, so the parent's list is never
    // changed.
    List<LazyReference<?>> mylist = new ArrayList<LazyReference<?>>(parentReferences);
    mylist.add(statsDataReference);
    return mylist;
  }



  protected void initFeaturesStart() {
    // Infinite sentinels let the first finite value replace both bounds, and let initFeaturesDone
    // tell whether any finite value was seen.
    minExprValue = Double.POSITIVE_INFINITY;
    maxExprValue = Double.NEGATIVE_INFINITY;
  }



  protected void initFeatures(Feature feature) {
    double expressionValue = ExpressionFeature.extractExpressionValue(feature);

    // NaN and infinite values never move a bound; for values 2.5, NaN and -1 the bounds end as min
    // -1 and max 2.5.
    if (!Double.isInfinite(expressionValue) && !Double.isNaN(expressionValue) && (expressionValue < minExprValue)) {
      minExprValue = expressionValue;
    }

    if (!Double.isInfinite(expressionValue) && !Double.isNaN(expressionValue) && (maxExprValue < expressionValue)) {
      maxExprValue = expressionValue;
    }
  }
  

  protected void initFeaturesDone() {
    // With no finite value at all, the range defaults to 0.0 to 1.0, so sessions never get an
    // infinite range.
    if (minExprValue == Double.POSITIVE_INFINITY) {
      minExprValue = 0.0;
    }
    if (maxExprValue == Double.NEGATIVE_INFINITY) {
      maxExprValue = 1.0;
    }


    // Statistics are rebuilt from the whole container each time feature initialization finishes,
    // and they replace any data the reference held.
    DoubleStatsData dsd = fillDoubleStatsDataAccumulatorFromRegion();
    statsDataReference.setData(dsd);
  }





  Set<String> getFeatureTypes() {
    // This tracklet reports the single type "Expression", the same type its DoubleSource queries.
    return Collections.singleton("Expression");
  }

  public ExpressionTrack getTrack()  {
    return (ExpressionTrack) getContainerObject();
  }


  protected FeatureContainerExpressionTracklet createObjectInner(Activity activity)  throws InterruptedException {
    // Uses the private constructor and lets the base class copy its fields into the new tracklet.
    FeatureContainerExpressionTracklet trx = new FeatureContainerExpressionTracklet();
    super.copyFields(trx, activity);
    return trx;
  }


  @Override
  public TrackSession<?> createTrackSession(Executor e, Granularity granularity) {
     FeatureContainer fc = checkOutData();

     // Bounds come from the last feature initialization or from restored state.
     final DoubleDouble exprRange = new DoubleDouble(minExprValue, maxExprValue);


     // At Granularity.ONE each feature is shown as it is; at any other granularity each position
     // becomes one number from createDoubleSource.
     if (granularity == Granularity.ONE) {
       ContainerFeatureSource fs = new ContainerFeatureSource(fc, getLength());
       return new SingleGranularityExpressionTrackSession(e, fs, exprRange, this);
     }
     else {
       DoubleSource ds = createDoubleSource(fc);

       DoubleSourceTrackSession dSession = new DoubleSourceTrackSession(e, ds, exprRange, this);

       DoubleStatsData dsd = checkoutStatsDataReferenceOrNull();
       // Precomputed statistics are only usable for granularities at least as coarse as theirs
       if ((dsd == null) || (granularity.compareTo(dsd.getGranularity()) < 0)) {
         // Without usable statistics the session computes every aggregate from the DoubleSource
         // itself.
         return new GranularityTrackSession(e, dSession, granularity);
       }

       return new GranularityTrackSession(e, dSession, dsd, granularity);
    }
  }

   /**
    * Returns null when there is no reference, the reference holds no data, or the data was built
    * for a different length, so callers fall back to computing from the source.
    */
   private DoubleStatsData checkoutStatsDataReferenceOrNull() {
     if (statsDataReference == null) {
       return null;
     }

     DoubleStatsData dsd = statsDataReference.checkOut();
     if (dsd == null) {
       return null;
     }

     // A length mismatch means the statistics do not cover exactly this tracklet's positions, so
     // they are not used.
     if (dsd.getLength() != this.getLength()) {
       return null;
     }

     return dsd;
   }


  private DoubleStatsData fillDoubleStatsDataAccumulatorFromRegion() {
    // Statistics are built with TEN_THOUSAND as their granularity, so the check in
    // createTrackSession drops them for requests that come before TEN_THOUSAND in Granularity
    // order.
    Granularity desiredMinGran = Granularity.TEN_THOUSAND;
    FeatureContainer fc = this.checkOutData();
    return DoubleStatsBuilder2.computeStats(this.getLength(), desiredMinGran, fc);
  }


    /**
     * Maps each position to the highest expression value among the Expression features covering
     * it, or 0.0 where none does. Both reads lock the container, so they do not overlap other code
     * that locks the same container.
     */
    private DoubleSource createDoubleSource(final FeatureContainer container) {
    DoubleSource dsc = new DoubleSource() {
       @Override
      public int length() {
        return FeatureContainerExpressionTracklet.this.getLength();
      }

      @Override
      public double get(int pos) {
         synchronized (container) {
           double exprValue = Double.NEGATIVE_INFINITY;
           Iterator<Feature> it = container.getIterator("Expression", pos, pos+1, 0);
           while (it.hasNext()) {
             final Feature f = it.next();
             final double candidate = ExpressionFeature.extractExpressionValue(f);
             // A NaN candidate never passes this comparison, so NaN values are ignored here as
             // well.
             if (exprValue < candidate) {
               exprValue = candidate;
             }
           }
           // A position with no feature, or with only values of negative infinity, reads as 0.0.
           if (exprValue == Double.NEGATIVE_INFINITY) {
             exprValue = 0.0;
           }
           return exprValue;
         }
       }

      @Override
      public void arrayCopy(int start, double[] values, int offset, int length) {
        // Filling with negative infinity lets any real value win the maximum below and marks
        // positions that no feature covers.
        Arrays.fill(values, offset, offset + length, Double.NEGATIVE_INFINITY);

        synchronized(container) {
          Iterator<Feature> it = container.getIterator("Expression", start, start + length, 0);


          while (it.hasNext()) {
            final Feature feature = it.next();
            final double exprValue = ExpressionFeature.extractExpressionValue(feature);

            // NaN is skipped explicitly, because a NaN stored in the array would block later
            // larger values.
            if (java.lang.Double.isNaN(exprValue)) {
              continue;
            }

            Iterator<Interval> ivit = feature.getRegion().iterator();
            while (ivit.hasNext()) {
              Interval ivl = ivit.next();
              // Clips the interval to the window and converts it to window offsets; for start 100,
              // length 50 and an interval from 90 to 120 this gives 0 and 20, so values[offset]
              // through values[offset + 19] are updated. An interval wholly outside the window
              // leaves ivlstart at or above ivlend, and nothing is written.
              int ivlstart = Math.max(start, ivl.getFirstPos().getMin()) - start;
              int ivlend = Math.min(start + length, ivl.getLastPos().getMax()) - start;
              for (int pos = ivlstart; pos < ivlend; pos++)  {
                if (values[offset + pos] < exprValue) {
                  values[offset + pos] = exprValue;
                }
              }

            }
          }

          // Uncovered positions become 0.0, so get and arrayCopy give the same value for each
          // position they cover.
          for (int i = 0; i < length; i++) {
            if (values[offset + i] == Double.NEGATIVE_INFINITY) values[offset + i] = 0.0;
          }

        }

      }

     };

    return dsc;
  }



  /** {@inheritDoc} */
  public String getClassKey() {
     // A fixed literal, not the runtime class name, so the key names a trackimpl package
     // regardless of where this class lives.
     return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerExpressionTracklet";
  }

  /**
   * Construct with no state. (For serialization purposes.)
   */
  private FeatureContainerExpressionTracklet() {
      
  }



  /** {@inheritDoc} */
  public void restoreState(Object obj) throws ObjectStreamException {
    // The newer value also carries the statistics reference ids, so the saved statistics can be
    // found again.
    if (obj instanceof FeatureContainerExpressionTrackletValue2) {
      FeatureContainerExpressionTrackletValue2 value = (FeatureContainerExpressionTrackletValue2) obj;
      super.restoreStateAbstractLazyTracklet(value);

      minExprValue = value.minExprValue;
      maxExprValue = value.maxExprValue;
      statsDataReference = DoubleStatsDataReference.deserializeLazy(this, value.fcStatsDataUniqueId, value.fcStatsDataId);
    }
    else {
        // Any object that is not the newer value is cast to the older value class, and a
        // ClassCastException follows for other types.
        FeatureContainerExpressionTrackletValue value = (FeatureContainerExpressionTrackletValue) obj;
        super.restoreStateAbstractLazyTracklet(value);
  
        minExprValue = value.minExprValue;
        maxExprValue = value.maxExprValue;
        // The older format saves no statistics ids, so an empty lazy reference is made instead.
        statsDataReference = DoubleStatsDataReference.createLazy(this);
    }
    
  }

  /** {@inheritDoc} */
  public Object writeReplace() throws ObjectStreamException  {
     // Always writes the newer value class, so data read in the older format is saved in the newer
     // one next time.
     FeatureContainerExpressionTrackletValue2 value = new FeatureContainerExpressionTrackletValue2();
     super.writeReplaceAbstractLazyTracklet(value);

     value.minExprValue = minExprValue;
     value.maxExprValue = maxExprValue;
     value.fcStatsDataUniqueId = statsDataReference.getUniqueId();
     value.fcStatsDataId = statsDataReference.getId();


     return value;
  }



  /**
   * {@link Resolvable} for persistence to use to bootstrap; <em>do not use in other contexts</em>.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {
    /** {@inheritDoc} */
    public Replaceable getReplaceable() {
      // Returns a blank instance; persistence is expected to fill it through restoreState with the
      // older value class named below.
      return new FeatureContainerExpressionTracklet();
    }

    /** {@inheritDoc} */
    public Class<?> getValueObjectClass() {
      return FeatureContainerExpressionTrackletValue.class;
    }
  };

    /**
     * Replacer for {@link FeatureContainerExpressionTracklet}.
     */
    public static final Replacer<FeatureContainerExpressionTrackletValue2> REPLACER =
        new AbstractReplacer<FeatureContainerExpressionTrackletValue2>(
            FeatureContainerExpressionTracklet.class,
            FeatureContainerExpressionTrackletValue2.class) {

          @Override
          public Replaceable getReplacementFor(FeatureContainerExpressionTrackletValue2 object) {
            // Handles the newer value class, which RESOLVABLE does not name; a checked stream
            // failure is rethrown unchecked, since this method declares no exceptions.
            FeatureContainerExpressionTracklet replacement = new FeatureContainerExpressionTracklet();
            try {
              replacement.restoreState(object);
            } catch (ObjectStreamException ex) {
              throw new PersistenceExceptionUnchecked(ex);
            }
            return replacement;
          }

          @Override
          public int getTypeVersion() {
            return 1;
          }

        };

}
