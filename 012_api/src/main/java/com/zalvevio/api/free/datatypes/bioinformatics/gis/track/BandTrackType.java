/*
 * Single shared track type for cytoband tracks; with no state of its own, it serializes as an
 * empty value object that resolves back to the shared instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.BandTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class BandTrackType extends AbstractTrackType<Cytoband> implements Replaceable {

    public static final Resolvable resolvable = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            // Restored types become INSTANCE itself.
            return INSTANCE;
        }

        @Override
        public Class<?> getValueObjectClass() {
            return BandTrackTypeValue.class;
        }

    };

    public static final BandTrackType INSTANCE = new BandTrackType();

    private BandTrackType() {
        super("Bands");
    }

    @Override
    public Class<BandTrack> getTrackInterface() {
        return BandTrack.class;
    }

    @Override
    public boolean typeChecks(Cytoband trackItem) {
        // Every cytoband passes the check.
        return true;
    }

    /**
     * No fields, so nothing is read from the value.
     */
    public void restoreState(Object value) throws ObjectStreamException {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        return new BandTrackTypeValue();
    }

}
