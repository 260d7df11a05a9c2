/*
 * Defines the editor model for a track list, adding the list itself, a current track, a spacing
 * mode and the tracks side panel to the track editor model and cleanup contract.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackListSidePanelModel;

public interface TrackListEditorModel extends TrackEditorModel, Cleanupable {
   TrackList getTrackList();

   void setCurrentTrack(Track<?> track);

   Track<?> getCurrentTrack();

   /**
    * The default implementation always returns NO_SPACING.
    */
   SpacingMode getSpacingMode();

   TrackListSidePanelModel getTracksSidePanelModel();
}
