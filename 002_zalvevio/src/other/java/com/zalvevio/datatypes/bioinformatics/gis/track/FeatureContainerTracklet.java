/*
 * Stores general sequence features for one chromosome in a feature container and serves them as a
 * feature tracklet. The static createBuilder methods choose which feature types a builder
 * receives. createTrackSession returns a per-feature session at Granularity.ONE and a counting
 * session at every other granularity. Feature types come from the owning track when there is one,
 * and from the container otherwise. Persistence saves and restores only the state held by the
 * abstract base class.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.ContainerFeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.FeatureContainerTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Main feature container implementation of interface {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet}.
 *
 */
final class FeatureContainerTracklet extends AbstractFeatureContainerTracklet implements Replaceable, FeatureTracklet{



  private static final long serialVersionUID = 1L;




  FeatureContainerTracklet(Chromosome c) {
    super(c);

  }



  public String getSizeDescription() {
    // Uses the shared default wording from TrackletTools, so it matches other tracklets that use
    // the same helper.
    return TrackletTools.getDefaultSizeDescription(this);
  }

  public FeatureTrack getTrack()  {
    return (FeatureTrack) getContainerObject();
  }

  public static FeatureTrackletBuilder createBuilder(Chromosome c)  {
    // Passes null where the other overloads pass a list of types.
    return createBuilderInner(c, null);
  }
  
  
  public static FeatureTrackletBuilder createBuilder(Chromosome c, String featureType)  {
    return createBuilderInner(c, Collections.singletonList(featureType));
  }


  public static FeatureTrackletBuilder createBuilder(Chromosome c, Set<String> featureTypes)  {
    // Copies the set into a new list, so later changes to the caller's set do not reach the
    // builder.
    return createBuilderInner(c, new ArrayList<String>(featureTypes));
  }

  private static FeatureTrackletBuilder createBuilderInner(Chromosome c, List<String> featureTypes)  {
    return new FeatureTrackletBuilderImpl(c, featureTypes);
  }


  protected FeatureContainerTracklet createObjectInner(Activity activity)  throws InterruptedException {
    // Uses the private constructor and lets the base class copy its fields and report progress to
    // the activity.
    FeatureContainerTracklet trx = new FeatureContainerTracklet();
    super.copyFields(trx, activity);
    return trx;
  }


  @Override
  public TrackSession<?> createTrackSession(Executor e, Granularity granularity) {
    FeatureContainer fc = checkOutData();

    // Granularity.ONE shows individual features; any other granularity counts features per bin,
    // for the same feature types.
    if (granularity == Granularity.ONE) {
      ContainerFeatureSource fs = new ContainerFeatureSource(fc, getLength());
      return new FeatureTrackSession(e, fs, getFeatureTypes(), this);
    }
    else {
      return new FeatureCountSession(e, new ContainerFeatureSource(fc, getLength()), getFeatureTypes(), this, granularity);
    }
  }

  @Override
  Set<String> getFeatureTypes() {
    FeatureTrack tr = getTrack();
    // With no owning track, the types are read from the container itself.
    if (tr == null) {
      FeatureContainer fc = checkOutData();
      return fc.getFeatureTypes();
    }

    return tr.getFeatureTypes();
  }


  /** {@inheritDoc} */
  public String getClassKey() {
    return "com.zalvevio.api.free.datatypes.bioinformatics.gis.trackimpl.FeatureContainerTracklet";
  }

  /**
   * Constructor for serialization.
   */
  private FeatureContainerTracklet() {

  }

  /** {@inheritDoc} */
  public void restoreState(Object obj) throws ObjectStreamException {
    // Any other object type fails with ClassCastException; only base class state is restored,
    // since this class has no fields of its own.
    FeatureContainerTrackletValue value = (FeatureContainerTrackletValue) obj;
    super.restoreStateAbstractLazyTracklet(value);

  }

  /** {@inheritDoc} */
  public Object writeReplace() throws ObjectStreamException {
    FeatureContainerTrackletValue value = new FeatureContainerTrackletValue();
    super.writeReplaceAbstractLazyTracklet(value);

    return value;
  }


  /**
   * {@link Resolvable} for persistence to use to bootstrap; <em>do not use in other contexts</em>.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {
    /** {@inheritDoc} */
    public Replaceable getReplaceable() {
      return new FeatureContainerTracklet();
    }

    /** {@inheritDoc} */
    public Class<?> getValueObjectClass() {
      return FeatureContainerTrackletValue.class;
    }
  };

  /** {@inheritDoc} */
  public FeatureIterable asFeatureIterable() {
    // Each call checks out the data again and wraps it with this tracklet's length.
    FeatureContainer fc = checkOutData();
    return new ContainerFeatureSource(fc, getLength());
  }

}
