/*
 * Holds a list of tracks and a genome, with the tracks behind a lazy reference whose id of 0 means
 * no list has been stored, so most reads check that id and fall back to an empty list. For saving,
 * the object is replaced by a TrackSetValue holding the reference's ids and the genome, and
 * RESOLVABLE plus restoreState rebuild an instance from such a value. Cloning creates a new
 * reference and copies each track into it, each copy now belonging to the clone. A listener
 * registered at construction checks the list back in whenever the set changes.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.TrackSetValue;
import com.zalvevio.data.bioinformatics.gis.track.TracksStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackSetImpl extends AbstractClcObject implements Replaceable,
        LazyReferenceClcObjectContainer, SizeEstimateable {

    private static final long serialVersionUID = 1L;

    private TracksReference tracks;

    private Genome genome;
    

    /**
     * Leaves tracks null, so the caller must assign a TracksReference before any getter runs or
     * the listener fires, as createObjectInner and restoreState do.
     */
    private TrackSetImpl() {
        initAutomaticCheckIn();
    }

    /**
     * Example: with 3 tracks and a genome length of 1200000, the length part reads "1,200,000bp
     * genome" and the count part comes from StringTools.getCountString with a "%,d" pattern.
     */
    public String getSizeDescription() {
        return String.format("%s, %,dbp genome", 
                StringTools.getCountString(tracks.checkOut().size(), "track", "%,d"), getGenome().getLength());
        
    }

    /**
     * @element-type Track
     */
    public List<Track<?>> getTracks() {
        // The view wraps the checked-out lazy list, or the empty list when nothing is stored, so
        // callers cannot add or remove tracks through it.
        return Collections.unmodifiableList(checkOutTracks());
    }

    public Iterator<Track<?>> iterator() {
        return getTracks().iterator();
    }

    public int getTrackCount() {
        return checkOutTracks().size();
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.TrackSetImpl";
    }

    public String getTypeName() {
        return "Track set";
    }

    /**
     * The track lists are compared only after the inherited comparison passes, and the cast takes
     * o to be a TrackSetImpl.
     */
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        TrackSetImpl other = (TrackSetImpl) o;
        return sameContents(checkOutTracks(), other.checkOutTracks());
    }

    public List<ClcObject> getContainedObjects() {
        return CollectionTools.upcastUnmodifiableList(checkOutTracks());
    }

    /**
     * The clone always gets its own reference with a new unique id, and tracks are copied only
     * when this set has a stored list.
     */
    protected ClcObject createObjectInner() {
        final TrackSetImpl clone = new TrackSetImpl();
        clone.tracks = clone.new TracksReference();

        if (tracks.getId() != 0) {
            Mapper<Track<?>, Track<?>> mapper = new 
            Mapper<Track<?>, Track<?>>() {
                public Track<?> getMappingOf(Track<?> tObj) {
                    // Each track is copied and its holder pointed at the clone, so the copies are
                    // owned by the new set rather than the source.
                    Track<?> track = (Track<?>) tObj.createObject();
                    track.getObjectHolder().setContainerObject(clone, track, false);
                    return track;
                }
            };

            // The mapping runs lazily, one track at a time, as replace consumes the iterator.
            Iterator<Track<?>> iter = IteratorTools.getMappedIterator(tracks.checkOut().iterator(), mapper);
            ClcObjectIoList<Track<?>> clonedList = clone.tracks.checkOut();
            clonedList.replace(0, 0, tracks.checkOut().size(), iter, null);
            // Checking the filled list in stores it under the clone's reference.
            clone.tracks.checkIn(clonedList);
        }
        // Genome and inherited fields are copied after the tracks exist, because
        // copyTrackSourceFields reads the clone's track list.
        copyTrackSourceFields(clone);
        return clone;
    }

    /**
     * An id of 0 means the list was never stored, so an immutable empty list is returned instead
     * of checking one out.
     */
    private List<Track<?>> checkOutTracks() {
        if (tracks.getId() == 0) {
            return Collections.emptyList();
        }
        return tracks.checkOut();
    }

    /**
     * The tracks reference is the only lazy child, and there are no eager children, so the
     * eager-to-lazy transition has nothing to do.
     */
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.<LazyReference<?>> singletonList(tracks);
    }

    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    public void effectEagerToLazyTransition() {
    }

    /**
     * A fixed estimate of one object plus three references, independent of how many tracks are
     * held.
     */
    public int getEstimatedSizeInBytes() {
        return SizeUnit.CLC_OBJECTS.toBytes(1) + SizeUnit.REFERENCES.toBytes(3);
    }

    public static final Resolvable RESOLVABLE = new Resolvable() {

        public com.zalvevio.data.Replaceable getReplaceable() {
            return new TrackSetImpl();
        }

        public Class<?> getValueObjectClass() {
            return TrackSetValue.class;
        }
    };

    // Replaceable implementation

    public void restoreState(Object value) throws ObjectStreamException {
        // The reference is rebuilt from the saved unique id and id so it points at the already
        // stored list, and the inherited state is restored last.
        TrackSetValue val = (TrackSetValue) value;
        tracks = new TracksReference(val.tracksUniqueId, val.tracksId);
        genome = (Genome) val.genome;
        
        super.restoreStateClcObject(val);
    }

    public Object writeReplace() throws ObjectStreamException {
        TrackSetValue val = new TrackSetValue();
        // Only the reference's ids and the genome are written; the tracks themselves stay in the
        // separately stored list.
        val.tracksId = tracks.getId();
        val.tracksUniqueId = tracks.getUniqueId();
        val.genome = genome;

        super.writeReplaceClcObject(val);
        return val;
    }

    /**
     * @element-type Track
     */
    private final class TracksReference extends
            LazyReference<ClcObjectIoList<Track<?>>> {

        private static final long serialVersionUID = 1L;

        TracksReference() {
            // Takes a new unique id for a list that has not been stored yet.
            super(TrackSetImpl.this, getNewUniqueId());
        }

        /**
         * Restore constructor
         */
        TracksReference(String uniqueId, int id) {
            super(TrackSetImpl.this, uniqueId);
            // Keeps the saved unique id and id so that checkOut finds the stored list.
            setId(id);
        }

        public synchronized ClcObjectIoList<Track<?>> checkOut()
                throws PersistenceExceptionUnchecked {
            ClcObjectIoList<Track<?>> results = super.checkOut();
            // Each check-out sets the list's transient context to this set, so callers always get
            // a list tied to its owner.
            results.setTransientContext(TrackSetImpl.this, null);
            return results;
        }

        public synchronized void setContextOn(ClcObjectIoList<Track<?>> target)
                throws PersistenceExceptionUnchecked {
            target.setTransientContext(TrackSetImpl.this, null);
        }

        @Override
        protected ClcObjectIoList<Track<?>> createObject() {
            // Supplies the empty list, tied to this set, that the lazy reference uses.
            return new ClcObjectIoList<Track<?>>(TrackSetImpl.this, null, 10);
        }
    }


    /**
     * Maps string keys to sets of block names and is saved by value, with restoreState taking the
     * map straight from the saved value.
     */
    public static final class TracksStatistics implements Replaceable {

        private Map<String, Set<String>> blockNames = new HashMap<String, Set<String>>();

        TracksStatistics() {
        }


        public static final Resolvable RESOLVABLE = new Resolvable() {

            public com.zalvevio.data.Replaceable getReplaceable() {
                return new TracksStatistics();
            }

            public Class<?> getValueObjectClass() {
                return TracksStatisticsValue.class;
            }
        };

        // Replaceable implementation

        public void restoreState(Object value) throws ObjectStreamException {
            TracksStatisticsValue val = (TracksStatisticsValue) value;
            blockNames = (Map) val.blockNames;
        }

        public Object writeReplace() throws ObjectStreamException {
            TracksStatisticsValue val = new TracksStatisticsValue();
            val.blockNames = blockNames;
            return val;
        }
    }


    private void initAutomaticCheckIn() {
        // Checks the tracks back in whenever this object changes
        ClcObjectListenerAdapter listener = new ClcObjectListenerAdapter() {
            public void objectChanged(ClcObject container) {
                // Only a stored list is checked back in, so a set with no stored tracks does no
                // persistence work on change.
                if (tracks.getId() != 0) {
                    tracks.checkIn(tracks.checkOut());
                }
            }
        };
        addClcObjectListener(listener);
    }

    protected final void copyTrackSourceFields(TrackSetImpl to) {
        // The target gets the same genome instance, not a copy.
        to.genome = genome;
        List<Track<?>> fromTracks = getTracks();
        List<Track<?>> toTracks = to.getTracks();

        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>();

        // Tracks are paired by index, so the target must hold at least as many tracks as this set.
        for (int i = 0; i < fromTracks.size(); i++) {
            mapping.put(fromTracks.get(i).getId(), toTracks.get(i).getId());
        }

        copyFields(to);
    }
    
    public final Genome getGenome() {
        // Null until restoreState or copyTrackSourceFields assigns it.
        return genome;
    }

    
}
