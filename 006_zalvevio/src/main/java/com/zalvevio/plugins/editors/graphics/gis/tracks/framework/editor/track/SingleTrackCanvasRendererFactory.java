/*
 * Gives single-track renderers a handler that builds and opens a track list from the tracks a user
 * selected.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public interface SingleTrackCanvasRendererFactory {
    OpenTrackListHandler createOpenTrackListHandler();

    interface OpenTrackListHandler {
        void createAndOpenTrackList(Track<?>[] selectedTracks);
    }
}
