/*
 * Turns track ids into track objects for a genome, fetching them through the persistence model
 * manager and putting a per-id placeholder in place of any id that fails to load. A reference
 * count switches synchronization on. While the count is above zero, each track handed out has its
 * usage raised, gets a change listener and is reported to the TrackResolverListener. All of this
 * is undone when the count falls back to zero. resolveTrack and resolveAll drop placeholders so
 * that the next getTracks tries the fetch again.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track resolver tries to resolve tracks from a list of track ids. If the persistence manager cannot fetch a
 * track, it will create an UnresolvedTrack object to represent the track.
 */
public class TrackResolver {

    private final transient Genome genome;
    private final transient TrackResolverListener listener;
    /**
     * Number of outstanding synchronization requests; synchronization is active while it is above
     * zero.
     */
    private transient AtomicInteger trackSynchronizationCount = new AtomicInteger(0);
    private transient Set<Track<?>> synchronizedTracks = new HashSet<Track<?>>();
    /**
     * Placeholder for each requested id whose fetch threw a PersistenceException, reused until
     * resolveTrack or resolveAll removes it.
     */
    private transient Map<String, UnresolvedTrack> unresolvedTracks = new HashMap<String, UnresolvedTrack>();
    /**
     * Maps a fetched track's own id to the id it was requested under, which getResolvedTrackId
     * reports back.
     */
    private transient Map<String, String> resolvedTrackIds = new HashMap<String, String>();
    /**
     * Maps a requested id to its synchronized track; it is filled only while synchronization is
     * active, so repeat lookups skip the fetch.
     */
    private final transient Map<String, Track<?>> trackIdToSynchronizedTracks = new HashMap<String, Track<?>>();
    /**
     * Built during field initialization, before the constructor sets listener; the forwarding
     * method reads the listener field only when an event arrives, so it sees the assigned value.
     */
    private transient ClcObjectListener trackListener = createTrackListener();

    public TrackResolver(Genome genome, TrackResolverListener listener) {
        this.genome = genome;
        this.listener = listener;
    }

    /**
     * Try to create a list of tracks given the track ids
     *
     * @param trackIds   the ids of the tracks to resolve
     * @param containing optional model that stores the tracks
     * @return a list of real or unresolved tracks
     */
    public List<Track<?>> getTracks(final Collection<String> trackIds, final PersistenceModel containing) {
        List<Track<?>> result = new ArrayList<Track<?>>();
        // After each fetch this becomes the fetched track's model, so later ids in the same call
        // are fetched against it rather than against the caller's model.
        PersistenceModel persistenceModel = containing;
        for (String trackId : trackIds) {
            try {
                if (unresolvedTracks.containsKey(trackId)) {
                    result.add((Track<?>) unresolvedTracks.get(trackId));
                } else {
                    Track<?> track;
                    if (trackIdToSynchronizedTracks.containsKey(trackId)) {
                        track = trackIdToSynchronizedTracks.get(trackId);
                    } else {
                        track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModel).getObject();
                        persistenceModel = track.getPersistenceModel();
                    }
                    result.add(track);
                    resolvedTrackIds.put(track.getId(), trackId);
                    if (trackSynchronizationCount.get() > 0) {
                        // Keeps a track that shows up under two ids, or across calls, from having
                        // its usage raised twice.
                        if (!synchronizedTracks.contains(track)) {
                            track.increaseUsage();
                            track.addClcObjectListener(trackListener);
                            listener.trackResolved(track);
                            synchronizedTracks.add(track);
                        }
                    }
                    // Outside synchronization the track is never in synchronizedTracks, so nothing
                    // is cached and the next call fetches again.
                    if (!trackIdToSynchronizedTracks.containsKey(trackId) && synchronizedTracks.contains(track)) {
                        trackIdToSynchronizedTracks.put(trackId, track);
                    }
                }
            } catch (PersistenceException pe) {
                UnresolvedTrackImpl unresolvedTrack = new UnresolvedTrackImpl(genome, trackId);
                unresolvedTracks.put(trackId, unresolvedTrack);
                result.add(unresolvedTrack);
            }
        }
        return result;
    }

    /**
     * Increases synchronization of track updates. If this is the first, the tracks are resolved.
     *
     * @param trackIds   the ids to synchronize
     * @param containing optional model that stores the tracks
     */
    public void increaseTrackSynchronization(final Collection<String> trackIds, final PersistenceModel containing) {
        // getAndAdd returns the old value, so only the request that moves the count from 0 to 1
        // resolves tracks. By then the count is already 1, which makes getTracks synchronize each
        // fetched track. Example: two calls leave the count at 2 after a single fetch.
        if (trackSynchronizationCount.getAndAdd(1) == 0) {
            getTracks(trackIds, containing);
        }
    }

    public void decreaseTrackSynchronization() {
        int count;
        // The compare-and-set loop lowers the count by one without ever going below zero; a call
        // made at zero does nothing.
        do {
            count = trackSynchronizationCount.get();
            if (count == 0) {
                return;
            }
        } while (!trackSynchronizationCount.compareAndSet(count, count-1));

        // Only the call that moved the count from 1 to 0 releases the tracks: it lowers usage,
        // removes the listener, reports the removal and clears both collections. Going from 2 to 1
        // releases nothing.
        if (count == 1) {
            for (Track track : synchronizedTracks) {
                track.decreaseUsage();
                track.removeClcObjectListener(trackListener);
                listener.trackRemoved(track);
            }
            synchronizedTracks.clear();
            trackIdToSynchronizedTracks.clear();
        }
    }

    public void synchronizeTrack(final Track<?> track) {
        if (trackSynchronizationCount.get() > 0) {
            track.increaseUsage();
            track.addClcObjectListener(trackListener);
            listener.trackResolved(track);
            synchronizedTracks.add(track);
        }
    }

    public void unsynchronizeTrack(final Track<?> track) {
        if (trackSynchronizationCount.get() > 0) {
            track.decreaseUsage();
            track.removeClcObjectListener(trackListener);
            listener.trackRemoved(track);
            synchronizedTracks.remove(track);
            // Drops every id mapping that points at this track, since one track may be cached
            // under several requested ids.
            for (Iterator<Track<?>> iterator = trackIdToSynchronizedTracks.values().iterator(); iterator.hasNext();) {
                if (track.equals(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean hasUnresolvedTracks() {
        return unresolvedTracks.size() > 0;
    }

    public String getResolvedTrackId(final Track<?> track) {
        // Falls back to the track's own id when getTracks never handed this track out.
        return resolvedTrackIds.containsKey(track.getId()) ? resolvedTrackIds.get(track.getId()) : track.getId();
    }

    public boolean resolveTrack(String trackId) {
        // Removing the placeholder makes the next getTracks retry the fetch for this id; the
        // listener is told only when something was removed.
        if (unresolvedTracks.containsKey(trackId)) {
            unresolvedTracks.remove(trackId);
            listener.trackUpdated();
            return true;
        }
        return false;
    }

    public void resolveAll() {
        if (unresolvedTracks.size() > 0) {
            // Replaces the map rather than clearing it; the listener is notified only if
            // placeholders existed.
            unresolvedTracks = new HashMap<String, UnresolvedTrack>();
            listener.trackUpdated();
        }
    }

    public interface TrackResolverListener {
        /**
         * Called when a synchronized track changes or when unresolved tracks are cleared.
         */
        void trackUpdated();

        /**
         * Called when a track starts being synchronized.
         * @param trackWrapper the synchronized track
         */
        void trackResolved(Track<?> trackWrapper);

        /**
         * Called when a track stops being synchronized.
         * @param track the track that was removed
         */
        void trackRemoved(Track<?> track);
    }

    private final ClcObjectListener createTrackListener() {
        // Each of the four change callbacks forwards to trackUpdated, whatever kind of change
        // occurred.
        return new ClcObjectListener() {
            @Override
            public void objectChanged(ClcObject object) {
                update();
            }

            @Override
            public void dirtyChanged(ClcObject object, boolean dirty) {
                update();
            }

            @Override
            public void ownerChanged(ClcObject object, ClcObjectLockOwner owner) {
                update();
            }

            @Override
            public void fieldsChanged(ClcObject object, boolean updateIcon) {
                update();
            }

            private void update() {
                listener.trackUpdated();
            }

        };
    }
}
