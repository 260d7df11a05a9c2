/*
 * Represents a genome-wide feature track whose per-chromosome tracklets are feature tracklets. Its
 * only own state is the set of feature types, set through setFeatureTypes, copied by
 * createObjectInner, and saved and restored with the base track state. The icon changes when the
 * object holder's subtype is the variation feature type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.FeatureTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

/**
 * Main implementation of class {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack}.
 *
 */
public class FeatureTrackImpl extends AbstractTrack<Feature> implements FeatureTrack, Replaceable {

  private static final long serialVersionUID = 1L;
  /**
   * Stays null until setFeatureTypes or restoreState sets it; getFeatureTypes then throws
   * NullPointerException, as Collections.unmodifiableSet rejects null.
   */
  private Set<String> featureTypes;

  /** Constructor for use in this package only. */
  FeatureTrackImpl(Genome g) {
    super(g);
    
  }

  void setFeatureTypes(Set<String> featureTypes) {
    // Stores the caller's set itself, not a copy.
    this.featureTypes = featureTypes;
  }
  
  public FeatureTrackTableModel getTableModel() {
    return ExpressionComparisonTableFactory.createTableModel(this);
  }


  /** @see FeatureTrack#getFeatureTypes */
  public Set<String> getFeatureTypes() {
    // Returns a read-only view, so later changes to the stored set still show through it.
    return Collections.unmodifiableSet(featureTypes);
  }


  public FeatureTracklet getTracklet(Chromosome chromosome)  {
    // Fails with ClassCastException if the chromosome's tracklet is not a FeatureTracklet.
    return (FeatureTracklet) getTrackletFor(chromosome);
  }


  @Override
  protected Track<Feature> createObjectInner(Activity activity) throws InterruptedException  {
    FeatureTrackImpl track = new FeatureTrackImpl();
    super.copyFields(track);

    // The copy shares the same set instance, and its subtype is set on its own object holder so
    // the copy keeps the same icon.
    track.setFeatureTypes(featureTypes);
    track.getObjectHolder().setSubType(getObjectHolder().getSubType());
    return track;
  }





  /** {@inheritDoc} */
  public String getClassKey() {
    return FeatureTrackImpl.class.getName();
  }

  /**
   * Construct object with no fields set; for use in deserialization only.
   */
  private FeatureTrackImpl() {
    
  }

  /** {@inheritDoc} */
  public void restoreState(Object obj) throws ObjectStreamException {
    FeatureTrackValue value = (FeatureTrackValue) obj;
    super.restoreStateAbstractTrack(value);

    // The set comes straight from the saved value, in the same way writeReplace stores it.
    featureTypes = value.featureTypes;
  }

  /** {@inheritDoc} */
  public Object writeReplace() throws ObjectStreamException {
    FeatureTrackValue value = new FeatureTrackValue();
    super.writeReplaceAbstractTrack(value);

    value.featureTypes = featureTypes;
    return value;
  }

  /**
   * {@link Resolvable} for persistence to use to bootstrap; <em>do not use in other contexts</em>.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {
    /** {@inheritDoc} */
    public Replaceable getReplaceable() {
      return new FeatureTrackImpl();
    }

    /** {@inheritDoc} */
    public Class<?> getValueObjectClass() {
      return FeatureTrackValue.class;
    }
  };

  @Override
  public Icon getIcon() { 
    // Only the variation subtype gets its own icon; every other subtype uses the base class icon.
    if (FeatureTypes.VARIATION.equals(getObjectHolder().getSubType())) {
        return IconLoader.loadIcon("clcobjects/variation_track_16_n_p.png");
    }
    return super.getIcon();
  }
}
