/*
 * Single shared track type for amino-acid tracks; it has no state of its own, so serialization
 * writes an empty value object that resolves back to the shared instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.AminoAcidTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class AminoAcidTrackType extends AbstractTrackType<AminoAcidSequence> implements Replaceable {

    public static final Resolvable resolvable = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            // Resolves to INSTANCE, so a restored type is the same object as the shared one.
            return INSTANCE;
        }

        @Override
        public Class<?> getValueObjectClass() {
            return AminoAcidTrackTypeValue.class;
        }

    };

    public static final AminoAcidTrackType INSTANCE = new AminoAcidTrackType();

    private AminoAcidTrackType() {
        super("Amino acids");
    }

    @Override
    public Class<? extends Track<AminoAcidSequence>> getTrackInterface() {
        return AminoAcidTrack.class;
    }

    @Override
    public boolean typeChecks(AminoAcidSequence trackItem) {
        // Accepts any amino-acid sequence.
        return true;
    }

    /**
     * Nothing to restore, since the type has no fields.
     */
    public void restoreState(Object value) throws ObjectStreamException {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        return new AminoAcidTrackTypeValue();
    }

}
