/*
 * Presents a feature track as a variant track with the same genome and name, building each
 * chromosome's variants through a tracklet that wraps the feature track's tracklet.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariationInfoConversionTrack extends AbstractTrack<Variant> implements VariantTrack {

  private static final long serialVersionUID = 1L;
  /**
   * Source of the features; every tracklet and every copy made by createObjectInner reads from it.
   */
  private final FeatureTrack featureTrack;

  public VariationInfoConversionTrack(FeatureTrack featureTrack) {
    super(featureTrack.getGenome(), VariantTrackType.INSTANCE);
    this.featureTrack = featureTrack;
    setName(featureTrack.getName());
  }

  @Override
  public String getTypeName() {
    return "Variation Info Conversion Track";
  }

  @Override
  public String getClassKey() {
    return "VariationInfoConversionTrack";
  }

  @Override
  public VariantTracklet getTracklet(final Chromosome chromosome) {
    // A new wrapper is built on each call, pairing the chromosome's feature tracklet with this
    // track.
    return new VariationInfoConversionTracklet(featureTrack.getTracklet(chromosome), this);
  }

  /**
   * Callers asking for a table get an UnsupportedOperationException.
   */
  @Override
  public VariantTableModel getTableModel() {
    // There is no table model.
    throw new UnsupportedOperationException();
  }

  @Override
  protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
    // The copy wraps the same feature track; the activity is not used.
    return new VariationInfoConversionTrack(featureTrack);
  }

}
