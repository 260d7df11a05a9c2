/*
 * Represents a genome-wide track whose per-chromosome tracklets hold numeric values as
 * DoubleSource. It adds no fields to the base track, so copying and persistence pass only base
 * class state through GraphTrackValue. RESOLVABLE gives persistence a blank instance to fill
 * through restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Main implementation of class {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack}.
 *
 */
public class GraphTrackImpl extends AbstractTrack<DoubleSource> implements GraphTrack, Replaceable {

  private static final long serialVersionUID = 1L;

  /** Constructor for use in this package only. */
  GraphTrackImpl(Genome g) {
    super(g);

  }


  /** {@inheritDoc} */
  public String getClassKey() {
    // The key is the runtime class name, so it changes if the class is renamed or moved.
    return GraphTrackImpl.class.getName();
  }

  /**
   * {@link Resolvable} for persistence to use to bootstrap; <em>do not use in other contexts</em>.
   */
  public static final Resolvable RESOLVABLE = new Resolvable() {
    /** {@inheritDoc} */
    public Replaceable getReplaceable() {
      return new GraphTrackImpl();
    }

    /** {@inheritDoc} */
    public Class<?> getValueObjectClass() {
      return GraphTrackValue.class;
    }
  };


  /** {@inheritDoc} */
  public GraphTracklet getTracklet(Chromosome chromosome)  {
    // Fails with ClassCastException if the chromosome's tracklet is not a GraphTracklet.
    return (GraphTracklet) getTrackletFor(chromosome);
  }



  @Override
  protected Track<DoubleSource> createObjectInner(Activity activity) throws InterruptedException  {
    GraphTrackImpl trx = new GraphTrackImpl();
    // The base class copies all state, since this class has none of its own; the activity is not
    // used.
    super.copyFields(trx);

    return trx;
  }


  /**
   * Construct object with no fields set; for use in deserialization only.
   */
  private GraphTrackImpl() {
    
  }

  /** {@inheritDoc} */
  public void restoreState(Object obj) throws ObjectStreamException {
    // Any object other than a GraphTrackValue fails with ClassCastException.
    GraphTrackValue value = (GraphTrackValue) obj;
    super.restoreStateAbstractTrack(value);
  }

  /** {@inheritDoc} */
  public Object writeReplace() throws ObjectStreamException {
    GraphTrackValue value = new GraphTrackValue();
    // Only base track state is written, which matches what restoreState reads back.
    super.writeReplaceAbstractTrack(value);
    return value;
  }
}
