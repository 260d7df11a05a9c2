/*
 * A stateless serialization placeholder: writeReplace emits an empty
 * DefaultTrackCreationInfoValue, restoreState ignores its argument, and RESOLVABLE pairs that
 * value class with a factory for fresh instances.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.DefaultTrackCreationInfoValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class DefaultTrackCreationInfo implements Replaceable {
  public static final Resolvable RESOLVABLE = new Resolvable() {
    public Replaceable getReplaceable() {
      return new DefaultTrackCreationInfo();
    }

    public Class<?> getValueObjectClass() {
      return DefaultTrackCreationInfoValue.class;
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    return new DefaultTrackCreationInfoValue();
  }

  public void restoreState(Object object) throws ObjectStreamException {
  }
}
