/*
 * Defines the single track type for match tracks, labelled "Reads", whose items are scattered
 * local alignments. On serialization the instance writes a MatchTrackTypeValue in its place, and
 * resolvable maps that value class back to INSTANCE, so reading keeps one shared instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Track type for {@link MatchTrack}
 *
 */
public class MatchTrackType extends AbstractTrackType<ScatteredLocalAlignment> implements Replaceable {

  /** Resolvable mapping the serialized value object back to the singleton instance. */
  public static final Resolvable resolvable = new Resolvable() {

    @Override
    public Replaceable getReplaceable() {
      // INSTANCE is read when this is called, not when resolvable is initialized, so declaring
      // resolvable first still returns the built singleton.
      return INSTANCE;
    }

    @Override
    public Class<?> getValueObjectClass() {
      return MatchTrackTypeValue.class;
    }
  };

  public static final MatchTrackType INSTANCE = new MatchTrackType();
  
  private MatchTrackType() {
    super("Reads");
  }

  @Override
  public Class<MatchTrack> getTrackInterface() {
    return MatchTrack.class;
  }

  @Override
  public boolean typeChecks(ScatteredLocalAlignment trackItem) {
    // Every alignment passes the type check.
    return true;
  }
  
  public void restoreState(Object state) throws ObjectStreamException {
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    return new MatchTrackTypeValue();
  }

}
