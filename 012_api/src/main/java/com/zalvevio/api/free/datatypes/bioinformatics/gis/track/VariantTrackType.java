/*
 * Singleton "Variants" track type whose serialized form is a stateless value object that resolves
 * back to the one shared instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.VariantTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class VariantTrackType extends AbstractTrackType<Variant> implements Replaceable {

    /**
     * Maps the persisted VariantTrackTypeValue class back to INSTANCE. INSTANCE is read only when
     * getReplaceable runs, so declaring this field first does no harm.
     */
    public static final Resolvable resolvable = new Resolvable() {
        @Override public Replaceable getReplaceable() { return INSTANCE; }

        @Override public Class<?> getValueObjectClass() { return VariantTrackTypeValue.class; }
    };

    public static final VariantTrackType INSTANCE = new VariantTrackType();

    private VariantTrackType() {
        super("Variants");
    }

    @Override
    public Class<? extends Track<Variant>> getTrackInterface() {
        return VariantTrack.class;
    }

    @Override
    public boolean typeChecks(Variant trackItem) {
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException { return new VariantTrackTypeValue(); }

    /**
     * Left empty because the type has no state to restore.
     */
    public void restoreState(Object value) throws ObjectStreamException {}
}
