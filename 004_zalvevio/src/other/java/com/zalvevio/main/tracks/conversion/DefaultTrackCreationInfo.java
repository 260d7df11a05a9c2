/*
 * Saves as an empty DefaultTrackCreationInfoValue through writeReplace, and RESOLVABLE turns that
 * value class back into a fresh instance whose restoreState ignores the value, so no state is
 * carried across a save and load.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.DefaultTrackCreationInfoValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class DefaultTrackCreationInfo implements Replaceable {

    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new DefaultTrackCreationInfo();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return DefaultTrackCreationInfoValue.class;
        }

    };

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        return new DefaultTrackCreationInfoValue();
    }
}
