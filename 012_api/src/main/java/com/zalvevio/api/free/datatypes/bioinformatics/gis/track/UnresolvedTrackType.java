/*
 * Singleton track type named "Unresolved" that accepts every item and binds its tracks to the
 * UnresolvedTrack interface.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

/**
 * Track type accepting any item; its tracks are {@link UnresolvedTrack}s.
 */
public class UnresolvedTrackType extends AbstractTrackType<Object> {
    private static final String NAME = "Unresolved";

    public static final UnresolvedTrackType INSTANCE = new UnresolvedTrackType();

    private UnresolvedTrackType() {
        super(NAME);
    }

    @Override
    public Class<? extends Track<Object>> getTrackInterface() {
        return UnresolvedTrack.class;
    }

    @Override
    public boolean typeChecks(Object trackItem) {
        // No check is made, so every item passes, null included.
        return true;
    }
}
