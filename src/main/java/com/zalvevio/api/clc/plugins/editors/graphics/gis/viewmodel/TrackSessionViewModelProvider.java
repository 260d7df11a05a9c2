package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

/**
 * Gives the view model of a given type that applies to a track session.
 */
public interface TrackSessionViewModelProvider {

    /**
     * @return the view model of the given type for the session, or null when there is none
     */
    <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> viewModelType, TrackSession<?> session);
}
