/*
 * Runs after a copy or move and updates every track list that took part in it. For each list it
 * loads the new copy of the list. Any track reference whose target was also copied or moved is
 * changed to the target's new id. When at least one reference changed, the list gets a history
 * entry naming the new tracks and is saved. Progress is reported per list.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.persistence.operation.PersistenceCopyOrMoveOperation;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOn;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnException;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnUserException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Add on to update track list references to tracks on copy or move.
 */
public class TrackListCopyOrMoveAddOn implements PersistenceOperationAddOn {

    /**
     * The class has only static constants and no instance state, so this one instance can serve
     * every operation.
     */
    public static final TrackListCopyOrMoveAddOn INSTANCE = new TrackListCopyOrMoveAddOn();

    /**
     * Description of the history entry added to a track list if contents are changed.
     */
    public static final String HISTORY_DESCRIPTION = "Tracks Updated on Copy";
    
    @Override
    public void onCopyOrMove(PersistenceCopyOrMoveOperation operation) throws PersistenceOperationAddOnException {
        try {
            // Only PersistenceException is turned into a user-facing error; a
            // PersistenceOperationAddOnException from doCopyOrMove passes through as it is.
            doCopyOrMove(operation);
        } catch (PersistenceException e) {
            throw new PersistenceOperationAddOnUserException(
                    "Failed to update track list", 
                    "There was an error updating references from the copied tracklist. It might still refer to the old objects.",
                    e);
        }
    }

    private void doCopyOrMove(final PersistenceCopyOrMoveOperation operation) throws PersistenceException, PersistenceOperationAddOnException {
        Collection<String> oldTrackListIds = operation.getOldIdsOfType(TrackListImpl.class.getName());
        // Operations that contain no track lists return here without touching the activity.
        if (oldTrackListIds.isEmpty()) {
            return;
        }
        Activity activity = operation.getActivity();
        int trackListIndex = 0;
        Collection<String> allOldIds = operation.getAllOldIds();
        for (String oldTrackListId : oldTrackListIds) {
            String newTrackListId = operation.getNewId(oldTrackListId);
            PersistenceModelManager pmm = PersistenceModelManager.getInstance();
            // The new id is fetched, so the changes go to the copy and the original list keeps its
            // references.
            PersistenceStructure ps = pmm.fetch(newTrackListId);
            ClcObject object = ps.getObject();
            if (!(object instanceof TrackListImpl)) {
                throw new PersistenceOperationAddOnException("Expected track list for " + newTrackListId + ", got " + object);
            }
            TrackListImpl trackList = (TrackListImpl) object;
            activity.setCurrentActivity("Updating track list " + trackList.getName());
            List<String> trackIds = trackList.getTrackIds();
            Collection<String> replacedTrackIds = new ArrayList<String>();
            for (int i = 0; i < trackIds.size(); i++) {
                String oldTrackId = trackIds.get(i);
                // Only tracks that were part of the same operation are remapped. For example, with
                // a list referring to A and B where only A was copied, A gets its new id and B
                // stays unchanged.
                if (allOldIds.contains(oldTrackId)) {
                    String newTrackId = operation.getNewId(oldTrackId);
                    // Replacing by index keeps the track order. A duplicated track id is replaced
                    // at each position and listed once per position in the history entry.
                    trackList.replaceTrackId(i, newTrackId);
                    replacedTrackIds.add(newTrackId);
                }
            }
            // Lists with no remapped tracks get no history entry and are not saved.
            if (replacedTrackIds.size() > 0) {
                activity.setCurrentActivity("Adding history to " + trackList.getName());
                ApplicationContext applicationContext = operation.getApplicationContext();
                HistoryEntry entry = new HistoryEntry(HISTORY_DESCRIPTION, applicationContext);
                for (String newTrackId : replacedTrackIds) {
                    try {
                        PersistenceStructure trackPs = pmm.fetch(newTrackId);
                        entry.addReferredObject(trackPs.getObject());
                    } catch (PersistenceException e) {
                        // A track that cannot be fetched is still recorded, by id and placeholder
                        // text, so one failure does not stop the update.
                        entry.addReferredObject(newTrackId, "-failed to retrieve-");
                    }
                }
                // Adding the history entry is bracketed as a no-undo change.
                trackList.startNoUndoBlock();
                trackList.addHistory(entry);
                trackList.endNoUndoBlock();
                activity.setCurrentActivity("Saving " + trackList.getName());
                trackList.save();
            }
            trackListIndex++;
            activity.setCurrentActivity("Done updating track list " + trackList.getName());
            // Counts every list, changed or not. For example, with 4 lists, progress after the
            // second list is 2 of 4.
            activity.setProgress(trackListIndex, oldTrackListIds.size());
        }
    }
}
