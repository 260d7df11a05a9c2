/*
 * Defines the single track type for statistical comparison tracks, named "Statistical Comparison",
 * accepting every track item. Serializing writes a StatisticalComparisonTrackTypeValue instead of
 * the instance, and REPLACER, built with this class and that value class, turns such a value back
 * into INSTANCE, so comparisons against INSTANCE still hold after reading.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.StatisticalComparisonTrackTypeValue;

import java.io.ObjectStreamException;

/**
 * Track type for {@link StatisticalComparisonTrack}
 *
 */
public class StatisticalComparisonTrackType extends AbstractTrackType<StatisticalComparisonTrackItem> implements Replaceable {
  public static final StatisticalComparisonTrackType INSTANCE = new StatisticalComparisonTrackType();
  
  public static final Replacer<StatisticalComparisonTrackTypeValue> REPLACER = new AbstractReplacer<StatisticalComparisonTrackTypeValue>(StatisticalComparisonTrackType.class, StatisticalComparisonTrackTypeValue.class) {

    @Override
    public Replaceable getReplacementFor(StatisticalComparisonTrackTypeValue from) {
      // The incoming value is ignored; every one resolves to the same singleton.
      return INSTANCE;
    }
  };

  /**
   * Private, so outside code cannot create a second instance.
   */
  private StatisticalComparisonTrackType() {
    super("Statistical Comparison");
  }

  @Override
  public Class<StatisticalComparisonTrack> getTrackInterface() {
    return StatisticalComparisonTrack.class;
  }

  @Override
  public boolean typeChecks(StatisticalComparisonTrackItem trackItem) {
    return true;
  }

  public void restoreState(Object state) throws ObjectStreamException {
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    return new StatisticalComparisonTrackTypeValue();
  }

}
