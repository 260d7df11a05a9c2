package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * Tools for TrackList.
 */
public class TrackListTools {

  /**
   * Make sure the trackList contains the specified tracks before tracks[mergeIndex] (if possible),
   * and add an undoable history entry if a track was added.
   * Tracks already in the trackList are moved if necessary (but no history entry is added for this).
   * @param trackList
   * @param tracks
   * @param mergeIndex
   * @param applicationContext
   */
  public static void mergeTracksWithHistoryUndoable(TrackList trackList, List<? extends Track<?>> tracks, int mergeIndex, ApplicationContext applicationContext) {
    // All adds and moves happen in one undo and event block.
    trackList.startUndoAndEventBlock("merge");
    HistoryEntry historyEntry = null;
    // Add all the tracks that are not already members of the list.
    // Move the other tracks where needed; no history entry is added for moves.
    for (Track<?> track : tracks) {
      int indexOfTrack = trackList.indexOf(track);
      if (indexOfTrack >= 0) {
        // The track was already in the list. We keep it as it is, unless it is away from
        // mergeIndex.
        if (mergeIndex < indexOfTrack) {
          trackList.move(indexOfTrack, mergeIndex);
        } else if (mergeIndex <= indexOfTrack + 1) {
          // mergeIndex == indexOfTrack: Already at mergeIndex
          // mergeIndex == indexOfTrack + 1: Already directly before mergeIndex.
        } else {
          // The track is before mergeIndex, so we move it to directly before mergeIndex.
          trackList.move(indexOfTrack, mergeIndex - 1); // removing the track shifts later positions down by one.
        }
      } else {
        // The track was not in the list. We add it, with a history entry.
        if (historyEntry == null) {
          // The history entry is only created once a track is actually added; moves are never
          // recorded.
          historyEntry = new HistoryEntry("Tracks added", applicationContext);
        }
        trackList.add(track, mergeIndex);
        historyEntry.addReferredObject(track);
        // Added tracks keep their order from tracks.
        ++mergeIndex; // Add the next track after this one
      }
    }
    if (historyEntry != null) {
      trackList.addHistory(historyEntry);
    }
    trackList.endUndoAndEventBlock();
  }
}
