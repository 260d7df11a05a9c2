/*
 * Maps track ids to Track objects for one genome. While a synchronization count is above zero, it
 * keeps each resolved track in use by raising its usage, attaching a listener that forwards every
 * change to the TrackResolverListener, and remembering the track by id. Ids that cannot be
 * resolved become UnresolvedTrack placeholders, which are reused until resolveTrack or resolveAll
 * drops them so that a later getTracks call tries again. Calls to increaseTrackSynchronization and
 * decreaseTrackSynchronization are meant to pair up: the first increase resolves the initial ids,
 * and the decrease that brings the count back to zero releases every synchronized track.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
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

public class TrackResolver {

    private final transient Genome genome;
    private final transient TrackResolverListener listener;

    /**
     * Number of outstanding increase calls; tracks are only acquired while this is positive.
     */
    private transient AtomicInteger trackSynchronizationCount = new AtomicInteger(0);
    /**
     * Tracks whose usage this resolver raised and whose listener it attached; the final decrease
     * releases each of them.
     */
    private transient Set<Track<?>> synchronizedTracks = new HashSet<>();
    /**
     * Placeholders keyed by requested id; an id found here is returned as is, with no new
     * resolution attempt.
     */
    private transient Map<String, UnresolvedTrack> unresolvedTracks = new HashMap<>();
    /**
     * Maps a resolved track's own id back to the id it was requested by, which can differ when the
     * track was found under another location prefix.
     */
    private transient Map<String, String> resolvedTrackIds = new HashMap<String, String>();
    /**
     * Requested id to synchronized track, so getTracks can skip resolution; only tracks already in
     * synchronizedTracks are stored.
     */
    private final transient Map<String, Track<?>> trackIdToSynchronizedTracks = new HashMap<String, Track<?>>();
    /**
     * A single listener instance is shared by all tracks so that the same object can later be
     * removed from each one.
     */
    private transient ClcObjectListener trackListener = createTrackListener();

    public TrackResolver(final Genome genome, final TrackResolverListener listener) {
        this.genome = genome;
        this.listener = listener;
    }

    /**
     * Returns one entry per requested id, in input order, duplicates included. The model guess
     * carries forward: if id A, tried with model M0, is found in model M1 through the manager, the
     * next id B is tried with M1.
     */
    public List<Track<?>> getTracks(final Collection<String> trackIds, final PersistenceModel persistenceModel) {
        final List<Track<?>> tracks = new ArrayList<Track<?>>();
        PersistenceModel latestPersistenceModel = persistenceModel;
        for (String trackId : trackIds) {
            if (unresolvedTracks.containsKey(trackId)) {
                tracks.add(unresolvedTracks.get(trackId));
            } else {
                Track<?> track;
                if (trackIdToSynchronizedTracks.containsKey(trackId)) {
                    track = trackIdToSynchronizedTracks.get(trackId);
                } else {
                    final PersistenceStructureResolver.ResolvedPersistenceStructure resolved = PersistenceStructureResolver.resolve(trackId, latestPersistenceModel);
                    if (resolved == null) {
                        // Stored so that later calls return this same placeholder without retrying
                        // resolution.
                        UnresolvedTrack unresolvedTrack = new UnresolvedTrackImpl(genome, trackId);
                        unresolvedTracks.put(trackId, unresolvedTrack);
                        tracks.add(unresolvedTrack);
                        continue;
                    }

                    final PersistenceStructure ps = resolved.getPersistenceStructure();
                    if (PersistenceStructureResolver.ResolveSource.PERSISTENCE_MODEL == resolved.getResolveSource()) {
                        // dont guess pm when the persistence-models is at different locations, as when switching from cache-pm to local pm-locations
                        latestPersistenceModel = ps.getPersistenceModel();
                    }

                    track = (Track<?>) ps.getObject();
                }
                tracks.add(track);
                resolvedTrackIds.put((track).getId(), trackId);
                // The set guards against counting the same track twice when several ids resolve to
                // it, and acquisition happens only while synchronization is active.
                if ((trackSynchronizationCount.get() > 0) && !synchronizedTracks.contains(track)) {
                    track.increaseUsage();
                    track.addClcObjectListener(trackListener);
                    listener.trackResolved(track);
                    synchronizedTracks.add(track);
                }
                // Only synchronized tracks are cached, so outside synchronization every call
                // resolves its ids again.
                if (!trackIdToSynchronizedTracks.containsKey(trackId) && synchronizedTracks.contains(track)) {
                    trackIdToSynchronizedTracks.put(trackId, track);
                }
            }
        }
        return tracks;
    }

    public void increaseTrackSynchronization(final Collection<String> initialTrackIds, final PersistenceModel persistenceModel) {
        // getAndAdd returns the previous value, so only the 0 to 1 step resolves the initial ids;
        // the count is already 1 when getTracks runs, so those tracks get synchronized.
        if (trackSynchronizationCount.getAndAdd(1) == 0) {
            getTracks(initialTrackIds, persistenceModel);
        }
    }

    public void decreaseTrackSynchronization() {
        int oldCount;
        // Compare-and-set loop that decrements without going below zero; a decrease at zero does
        // nothing.
        do {
            oldCount = trackSynchronizationCount.get();
            if (oldCount == 0) {
                return;
            }
        } while (!trackSynchronizationCount.compareAndSet(oldCount, oldCount - 1));

        // Only the call that takes the count from 1 to 0 releases the tracks; for example, after
        // two increases the first decrease leaves everything held.
        if (oldCount == 1) {
            for (final Track<?> track : synchronizedTracks) {
                track.decreaseUsage();
                track.removeClcObjectListener(trackListener);
                listener.trackRemoved(track);
            }
            synchronizedTracks.clear();
            trackIdToSynchronizedTracks.clear();
        }
    }

    /**
     * No check against synchronizedTracks here, so each call raises the track's usage and notifies
     * the listener once more.
     */
    public void synchronizeTrack(final Track<?> track) {
        if ((trackSynchronizationCount.get() > 0)) {
            track.increaseUsage();
            track.addClcObjectListener(trackListener);
            listener.trackResolved(track);
            synchronizedTracks.add(track);
        }
    }

    /**
     * Every id mapped to this track is dropped by equality, since several ids can share one track;
     * resolvedTrackIds is left unchanged.
     */
    public void unsynchronizeTrack(final Track<?> track) {
        if ((trackSynchronizationCount.get() > 0)) {
            track.decreaseUsage();
            track.removeClcObjectListener(trackListener);
            listener.trackRemoved(track);
            synchronizedTracks.remove(track);
            for (final Iterator<Track<?>> iterator = trackIdToSynchronizedTracks.values().iterator(); iterator.hasNext();) {
                final Track<?> cachedTrack = (Track<?>) iterator.next();
                if (track.equals(cachedTrack)) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean hasUnresolvedTracks() {
        return unresolvedTracks.size() > 0;
    }

    /**
     * Falls back to the track's own id when it was never returned by getTracks.
     */
    public String getResolvedTrackId(final Track<?> track) {
        return resolvedTrackIds.containsKey(track.getId()) ? resolvedTrackIds.get(track.getId()) : track.getId();
    }

    /**
     * Dropping the placeholder makes the next getTracks call try to resolve this id again; the
     * listener is told only when a placeholder was actually removed.
     */
    public boolean resolveTrack(final String trackId) {
        if (unresolvedTracks.containsKey(trackId)) {
            unresolvedTracks.remove(trackId);
            listener.trackUpdated();
            return true;
        }
        return false;
    }

    /**
     * Replaces the map instead of clearing it and notifies the listener once, and only if there
     * was anything to drop.
     */
    public void resolveAll() {
        if (unresolvedTracks.size() > 0) {
            unresolvedTracks = new HashMap<>();
            listener.trackUpdated();
        }
    }

    /*
     * ========================================================================== Private helpers
     * ==========================================================================
     */

    private final ClcObjectListener createTrackListener() {
        // All four callbacks lead to the same trackUpdated call, so the listener learns only that
        // some track changed, not which one or how.
        return new ClcObjectListener() {

            @Override
            public void objectChanged(final ClcObject object) {
                update();
            }

            @Override
            public void dirtyChanged(final ClcObject object, final boolean newDirtyValue) {
                update();
            }

            @Override
            public void ownerChanged(final ClcObject model, final ClcObjectLockOwner newOwner) {
                update();
            }

            @Override
            public void fieldsChanged(final ClcObject object, final boolean objectDiscarded) {
                update();
            }

            private void update() {
                listener.trackUpdated();
            }
        };
    }

    /*
     * ========================================================================== Listener
     * ==========================================================================
     */

    public interface TrackResolverListener {
        /**
         * Called upon changes to the Track
         */
        void trackUpdated();

        /**
         * Called when a Track is resolved
         */
        void trackResolved(Track<?> track);

        /**
         * Called when a Track is removed
         */
        void trackRemoved(Track<?> track);
    }
}
