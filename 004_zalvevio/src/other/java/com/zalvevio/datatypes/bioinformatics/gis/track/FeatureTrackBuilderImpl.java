/*
 * Collects feature tracklets into a feature track and gathers the union of the feature types of
 * all tracklets added, so the finished track can be checked against and labelled with those types.
 * Each add or put call merges the tracklet's types into the shared set before handing the tracklet
 * to the base builder. Once getFeatureTypes() has been called, any later add or put throws, so the
 * set a caller reads cannot grow. A finish call must name a superset of the gathered types; the
 * track then takes those types and a subtype, and the base builder completes it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Feature track builder.
 */
public class FeatureTrackBuilderImpl extends AbstractTrackBuilder<Feature, FeatureTrack, FeatureTracklet> implements FeatureTrackBuilder
{
  /**
   * Union of the feature types of every tracklet added so far. The constructor creates it empty
   * and addFeatureTypes only adds to it.
   */
  private final Set<String> featureTypes = new HashSet<>();
  /**
   * Set by getFeatureTypes(); once true, assertFeatureTypesNotRetrieved makes every add and put
   * method throw.
   */
  private boolean featureTypesRetrieved = false;

  FeatureTrackBuilderImpl(final String baseName, final Genome genome)
  {
    super(baseName, new FeatureTrackImpl(genome));
  }

  @Override
  public FeatureTrack finish()
  {
    // Passes the gathered set itself, so the superset check always passes and the track gets
    // exactly the types seen; with one type, that type also becomes the subtype.
    return finish(featureTypes);
  }

  @Override
  public FeatureTrack finish(final Set<String> featureTypes)
  {
    // Note: It is OK is the supplied feature types contains more feature types than the actual feature types.
    try
    {
      // Example: tracklets typed {gene} and {gene, mRNA} give {gene, mRNA}; supplying {gene}
      // throws here, while {gene, mRNA, CDS} passes.
      if (!featureTypes.containsAll(this.featureTypes))
        throw new IllegalArgumentException("The supplied feature types did not contain all the feature types that are in the feature track. Supplied feature types: " + featureTypes + ", actual feature types: " + this.featureTypes);
    }
    catch (IllegalArgumentException e)
    {
      throw passThrough(e);
    }

    try
    {
      // Use supplied feature types and subtype
      ((FeatureTrackImpl) track).setFeatureTypes(featureTypes);
      // A subtype is set only when exactly one type is supplied; for {gene, mRNA, CDS} none is set
      // here.
      if (featureTypes.size() == 1)
      {
        track.getObjectHolder().setSubType(featureTypes.iterator().next());
      }
    }
    catch (IllegalArgumentException e)
    {
      throw passThrough(e);
    }
    // The track type is built from the supplied set, not the gathered one, so extra supplied types
    // remain part of the type.
    return super.finish(FeatureTrackType.of(featureTypes));
  }

  @Override
  public FeatureTrack finish(final FeatureTrackType trackType)
  {
    final Set<String> featureTypes = trackType.getFeatureTypes();
    // Note: It is OK is the supplied feature types contains more feature types than the actual feature types.
    try
    {
      if (!featureTypes.containsAll(this.featureTypes))
        throw new IllegalArgumentException("The supplied feature track type did not contain all the feature types that are in the feature track. Supplied feature types: " + featureTypes + ", actual feature types: " + this.featureTypes);
    }
    catch (IllegalArgumentException e)
    {
      throw passThrough(e);
    }
    // Use supplied feature types and subtype
    ((FeatureTrackImpl) track).setFeatureTypes(featureTypes);
    // Unlike finish(Set), the subtype is always the track type's name, however many feature types
    // it holds.
    track.getObjectHolder().setSubType(trackType.getName());
    // finish the track
    return super.finish(trackType);
  }

  @Override
  public Set<String> getFeatureTypes()
  {
    // Freezes the builder: the returned view is read-only, and from now on add and put throw
    // IllegalStateException.
    featureTypesRetrieved = true;
    return Collections.unmodifiableSet(featureTypes);
  }


  @Override
  public void add(final FeatureTracklet FeatureTracklet)
  {
    // The check, the type merge and the base insert run in this order, so a rejected call leaves
    // the gathered types unchanged.
    assertFeatureTypesNotRetrieved();
    addFeatureTypes(FeatureTracklet);
    super.add(FeatureTracklet);
  }

  @Override
  public synchronized void put(final int index, final FeatureTracklet FeatureTracklet)
  {
    assertFeatureTypesNotRetrieved();
    addFeatureTypes(FeatureTracklet);
    super.put(index, FeatureTracklet);
  }

  @Override
  public synchronized void putAtChromosomePosition(final FeatureTracklet FeatureTracklet)
  {
    assertFeatureTypesNotRetrieved();
    addFeatureTypes(FeatureTracklet);
    super.putAtChromosomePosition(FeatureTracklet);
  }

  private void assertFeatureTypesNotRetrieved()
  {
    try
    {
      if (featureTypesRetrieved)
        throw new IllegalStateException("getFeatureTypes() has already been called.");
    }
    catch (IllegalArgumentException e)
    {
      throw passThrough(e);
    }
  }

  private void addFeatureTypes(final FeatureTracklet FeatureTracklet)
  {
    featureTypes.addAll(FeatureTracklet.getFeatureTypes());
  }

  // Returns the given exception unchanged so that it can be rethrown.
  private static IllegalArgumentException passThrough(final IllegalArgumentException e)
  {
    return e;
  }
}
