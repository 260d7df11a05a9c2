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
 * Investigates if the tracks included are in fact resolved.
 * 
 * Note: No "unresolve" functions: A track cannot "untrack" itself after it has informed
 * the system the it can be resolved.
 */
public class TrackResolver {

    /**
     * Receives notifications about the tracks handled by a TrackResolver.
     */
    public interface TrackResolverListener {

        /**
         * Called when the contents of a track change or when unresolved
         * tracks are marked as resolved.
         */
        public void trackUpdated();

        /**
         * Always called when trackResolver updates
         * a track. Even if the same object is provided.
         */
        public void trackResolved(Track<?> track);

        public void trackRemoved(Track<?> track);

    }

    /*
     * A unique genome for each TrackResolver. Create new TrackResolver for other genomes.
     */
    private final transient Genome genome;
    /*
     * The listener of the track. Called when the
     * track is updated.
     */
    private final transient TrackResolverListener listener;

    /**
     * Nesting count of synchronization requests. Tracks get a usage and the change listener only
     * while it is above zero.
     */
    private transient AtomicInteger trackSynchronizationCount = new AtomicInteger(0);
    /*
     * To ensure that only the need ClcObjectListeners are removed 
     * (new ones are not removed), from the tracks. 
     */
    private transient Set<Track<?>> synchronizedTracks = new HashSet<Track<?>>();

    /**
     * Ids whose fetch threw PersistenceException. Later calls return the same placeholder without
     * fetching again, until resolveTrack or resolveAll removes the id.
     */
    private transient Map<String, UnresolvedTrack> unresolvedTracks = new HashMap<String, UnresolvedTrack>();

    /*
     * To be able to translate the origin track ID to the correct resolved track. 
     */
    private transient Map<String, String> resolvedTrackIds = new HashMap<String, String>();

    /**
     * Holds only ids whose track is in synchronizedTracks, and is cleared when the count drops
     * back to zero.
     */
    private final transient Map<String, Track<?>> trackIdToSynchronizedTracks = new HashMap<String, Track<?>>();

    private transient ClcObjectListener trackListener = createTrackListener();

    public TrackResolver(Genome genome, TrackResolverListener listener) {
        this.genome = genome;
        this.listener = listener;
    }

    /**
     * Note that unresolved tracks also return a track object!
     * 
     * The returned tracks are of three types when trackSynchronizationCount is bigger than 0:
     * 
     * 1. tracks already being synchronized
     * 2. tracks previously retrieved but not yet synchronized
     * 3. tracks not yet retrieved. 
     */
    public List<Track<?>> getTracks(Collection<String> trackIds, PersistenceModel model) {
        List<Track<?>> tracks = new ArrayList<Track<?>>();
        PersistenceModel persistenceModelToUse = model;
        for (String trackId : trackIds) {
            try {
                /*
                 * Check if already unresolved.
                 */
                if (unresolvedTracks.containsKey(trackId)) {
                    tracks.add(unresolvedTracks.get(trackId));
                }
                /*
                 * Check if tracks has already been found for the given id:
                 */
                else {
                    Track<?> track;
                    if (trackIdToSynchronizedTracks.containsKey(trackId)) {
                        track = trackIdToSynchronizedTracks.get(trackId);
                    } else {
                        // After the first fetch, later ids in the same call are fetched from the
                        // model of the last fetched track, not the model passed in.
                        track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModelToUse).getObject();
                        persistenceModelToUse = track.getPersistenceModel();
                    }
                    tracks.add(track);
                    // Maps the fetched track's own id back to the requested id for
                    // getResolvedTrackId.
                    resolvedTrackIds.put(track.getId(), trackId);
                    if (trackSynchronizationCount.get() > 0) {
                        // The set check means one track gets one usage and one listener, even when
                        // several ids or calls resolve to it. This balances the single
                        // decreaseUsage done on release.
                        if (!synchronizedTracks.contains(track)) {
                            track.increaseUsage();
                            track.addClcObjectListener(trackListener);
                            listener.trackResolved(track);
                            synchronizedTracks.add(track);
                        }
                    }
                    // Tracks are cached only while synchronized, so outside synchronization every
                    // call fetches again.
                    if (!trackIdToSynchronizedTracks.containsKey(trackId)) {
                        if (synchronizedTracks.contains(track)) {
                            trackIdToSynchronizedTracks.put(trackId, track);
                        }
                    }
                }
            } catch (PersistenceException e) {
                UnresolvedTrackImpl unresolvedTrack = new UnresolvedTrackImpl(genome, trackId);
                unresolvedTracks.put(trackId, unresolvedTrack);
                tracks.add(unresolvedTrack);
            }
        }
        return tracks;
    }

    /**
     * Increases the synchronization count. When the count goes up from zero,
     * the given tracks are fetched and synchronized.
     */
    public void increaseTrackSynchronization(Collection<String> ids, PersistenceModel persistenceModelToUse) {
        // getAndAdd returns the previous value, so only the step from 0 to 1 fetches and
        // synchronizes the ids. Nested increases fetch nothing.
        if (trackSynchronizationCount.getAndAdd(1) == 0) {
            getTracks(ids, persistenceModelToUse);
        }
    }

    /**
     * Decreases the synchronization count. When it reaches zero, all
     * synchronized tracks are released.
     */
    public void decreaseTrackSynchronization() {
        // Compare-and-set loop keeps the count from going below zero. A decrease at zero is
        // ignored, and only the caller that moves the count from 1 to 0 releases the tracks.
        while (true) {
            int intValue = trackSynchronizationCount.get();
            if (intValue == 0) {
                return;
            }
            if (trackSynchronizationCount.compareAndSet(intValue, intValue - 1)) {
                if (intValue == 1) {
                    for (Track<?> track : synchronizedTracks) {
                        track.decreaseUsage();
                        track.removeClcObjectListener(trackListener);
                        listener.trackRemoved(track);
                    }
                    synchronizedTracks.clear();
                    trackIdToSynchronizedTracks.clear();
                }
                return;
            }
        }
    }

    /**
     * Has no effect when the count is zero. Unlike getTracks it does not check synchronizedTracks
     * first, so each call adds a usage and a listener.
     */
    public void synchronizeTrack(Track<?> track) {
        if (trackSynchronizationCount.get() > 0) {
            track.increaseUsage();
            track.addClcObjectListener(trackListener);
            listener.trackResolved(track);
            synchronizedTracks.add(track);
        }
    }

    public void unsynchronizeTrack(Track<?> track) {
        if (trackSynchronizationCount.get() > 0) {
            track.decreaseUsage();
            track.removeClcObjectListener(trackListener);
            listener.trackRemoved(track);
            synchronizedTracks.remove(track);
            /*
             * Make sure that future resolving will not interfer with
             * the old ones.
             */
            for (Iterator<Track<?>> iterator = trackIdToSynchronizedTracks.values().iterator(); iterator.hasNext();) {
                Track<?> trackInList = iterator.next();
                if (track.equals(trackInList)) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean hasUnresolvedTracks() {
        return unresolvedTracks.size() > 0;
    }

    /**
     * From the actual track return the original track id.
     */
    public String getResolvedTrackId(Track<?> track) {
        // A track that was not fetched through this resolver maps to its own id.
        return resolvedTrackIds.containsKey(track.getId()) ? resolvedTrackIds.get(track.getId()) : track.getId();
    }

    /**
     * Returns true and notifies the listener only if the id was unresolved.
     */
    public boolean resolveTrack(String trackId) {
        if (unresolvedTracks.containsKey(trackId)) {
            unresolvedTracks.remove(trackId);
            listener.trackUpdated();
            return true;
        }
        return false;
    }

    public void resolveAll() {
        // The listener fires only when there was something to resolve.
        if (unresolvedTracks.size() > 0) {
            unresolvedTracks = new HashMap<String, UnresolvedTrack>();
            listener.trackUpdated();
        }
    }

    /**
     * All four kinds of object change are reported as trackUpdated.
     */
    private final ClcObjectListener createTrackListener() {
        return new ClcObjectListener() {

            public void objectChanged(ClcObject object) {
                update();
            }

            public void dirtyChanged(ClcObject object, boolean dirty) {
                update();
            }

            public void ownerChanged(ClcObject object, ClcObjectLockOwner owner) {
                update();
            }

            public void fieldsChanged(ClcObject object, boolean set) {
                update();
            }

            private void update() {
                listener.trackUpdated();
            }
        };
    }
}
