/*
 * TrackListImpl keeps an ordered list of track ids for one genome, not the tracks themselves, and
 * a TrackResolver turns those ids into Track objects through this object's persistence model each
 * time tracks are asked for. Add, remove and move edit the id list, post an undoable edit and mark
 * the object dirty; the edits replay the change through addInternal, removeInternal and move. When
 * the genome has chromosomes, a shared TrackListSelection is kept: selection events from resolved
 * tracks update it, and selection events on the list are passed to every track. Serialization goes
 * through TrackListImplValue, and setTransientFields rebuilds selection, listeners and resolver
 * after restore or cloning.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.TrackResolver;
import com.zalvevio.api.clc.datatypes.bioinformatics.UnresolvedTrackImpl;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.TrackListImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TrackListImpl extends AbstractClcObject implements TrackList,
                                                                Replaceable,
                                                                TrackResolver.TrackResolverListener {

    private static final long serialVersionUID = 1L;
    /**
     * Position in this list is the track's position in the track list; addInternal refuses an id
     * that is already present, so each id appears at most once.
     */
    private List<String> trackIds;
    private Genome genome;
    /**
     * Null whenever the genome is empty; rebuilt by setTransientFields after restore or clone.
     */
    private transient TrackListSelection selection;
    /**
     * Attached to each track the resolver reports in trackResolved and detached in trackRemoved.
     */
    private transient ObjectListener trackSelectionListener;
    private transient TrackResolver trackResolver;

    /**
     * For a genome without chromosomes the selection stays null and track selection events are
     * ignored; otherwise the selection starts on chromosome 0 and list selection events are
     * forwarded to the tracks.
     */
    TrackListImpl(Genome genome) {
        this.trackIds = new LinkedList<String>();
        this.genome = genome;
        if (genome.isEmpty()) {
            this.selection = null;
            trackSelectionListener = createVoidTrackSelectionListener();
        } else {
            this.selection = new TrackListSelection(this, genome.chromosome(0));
            trackSelectionListener = createTrackSelectionListener();
            addListener(createTrackListSelectionListener());
        }
        // trackResolved and trackRemoved hand trackSelectionListener to tracks, so that field is
        // assigned before the resolver is created.
        this.trackResolver = new TrackResolver(genome, this);
    }
    
    //---------------[Inner Classes]---------------
    private class TrackAddedEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = 1L;
        private String trackId;
        private PersistenceModel persistenceModel;
        private int index;

        public TrackAddedEdit(Track<?> track, String trackId, int index) {
            super(TrackListImpl.this);
            this.persistenceModel = track.getPersistenceModel();
            this.trackId = trackId;
            this.index = index;
        }

        protected void performRedo() throws CannotRedoException {
            try {
                addInternal((Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModel).getObject(), trackId, index);
            } catch (PersistenceException ex) {
                // If the fetch fails the id is still restored at its old index, backed by an
                // UnresolvedTrackImpl of this genome.
                addInternal(new UnresolvedTrackImpl(genome, trackId), trackId, index);
            }
        }

        protected void performUndo() throws CannotUndoException {
            try {
                removeInternal((Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModel).getObject(), trackId);
            } catch (PersistenceException ex) {
            } // Nowhere to go
        }
    }

    /**
     * Mirror of TrackAddedEdit: redo removes the id again, undo reinserts it at the recorded index
     * or falls back to an UnresolvedTrackImpl when the fetch fails.
     */
    private class TrackRemovedEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = 1L;
        private PersistenceModel persistenceModel;
        private String trackId;
        /**
         * Taken by removeInternal before the id was removed, so undo puts the id back where it
         * was.
         */
        private int index;

        public TrackRemovedEdit(Track<?> track, String trackId, int index) {
            super(TrackListImpl.this);
            this.persistenceModel = track.getPersistenceModel();
            this.trackId = trackId;
            this.index = index;
        }

        protected void performRedo() throws CannotRedoException {
            try {
                removeInternal((Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModel).getObject(), trackId);
            } catch (PersistenceException ex) {
            } // Nowhere to go
        }

        protected void performUndo() throws CannotUndoException {
            try {
                addInternal((Track<?>) PersistenceModelManager.getInstance().fetch(trackId, persistenceModel).getObject(), trackId, index);
            } catch (PersistenceException ex) {
                addInternal(new UnresolvedTrackImpl(genome, trackId), trackId, index);
            }
        }
    }

    /**
     * Undo swaps the indices: on [a,b,c], move(0,2) gives [b,c,a] and move(2,0) turns that back
     * into [a,b,c].
     */
    private class TrackMovedEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = 1L;
        private int fromIndex;
        private int toIndex;

        public TrackMovedEdit(int fromIndex, int toIndex) {
            super(TrackListImpl.this);
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }

        protected void performRedo() throws CannotRedoException {
            move(fromIndex, toIndex);
        }

        protected void performUndo() throws CannotUndoException {
            move(toIndex, fromIndex);
        }
    }

    /**
     * getReplaceable returns an instance from the private constructor with all fields null;
     * restoreState fills them from a TrackListImplValue.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Class<?> getValueObjectClass() {
            return TrackListImplValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new TrackListImpl();
        }
    };

    @Override
    public List<Track<?>> getTracks() {
        // Resolves the ids on every call, in list order; size and indexOf work on the ids alone.
        return trackResolver.getTracks(trackIds, getPersistenceModel());
    }

    @Override
    public final void trackUpdated() {
        fireEvent(new TrackListEvent(this));
    }

    @Override
    public final Genome getGenome() {
        return genome;
    }

    @Override
    public int size() {
        return trackIds.size();
    }

    @Override
    public Iterator<Track<?>> iterator() {
        return getTracks().iterator();
    }

    @Override
    public boolean add(Track<?> track) {
        // Appends: index equal to the current size is the end position.
        return add(track, trackIds.size());
    }

    public boolean add(Track<?> track, int index) {
        return addInternal(track, track.getId(), index);
    }

    /**
     * Checks run in this order: genome compatibility, index in 0..size inclusive, then duplicate
     * id; with size 3 index 3 appends and index 4 throws, and a duplicate returns false without an
     * edit, dirty flag or event.
     */
    private boolean addInternal(Track<?> track, String trackId, int index) {
        if (!getGenome().isCompatible(track.getGenome())) {
            throw new IllegalArgumentException("Cannot add a track of genome: " + track.getGenome() + " to a list of genome: " + getGenome());
        }
        if ((index < 0) || (index > trackIds.size())) {
            throw new IndexOutOfBoundsException("The index must be within the range 0 <= index <= current size of tracklist");
        }
        if (trackIds.contains(trackId)) {
            return false;
        }
        trackIds.add(index, trackId);
        trackResolver.synchronizeTrack(track);
        // The edit is posted only after the id is in the list, with the index it was inserted at.
        postEdit(new TrackAddedEdit(track, trackId, index));
        setDirty(true);
        fireFieldsChanged();
        return true;
    }

    @Override
    public void addAll_2(Collection<? extends Track<?>> tracks) {
        addAll(tracks, trackIds.size());
    }

    /**
     * The index advances after every element so the tracks keep the collection's order, starting
     * at the given position.
     */
    public void addAll(Collection<? extends Track<?>> tracks, int index) {
        for (Track<?> t : tracks) {
            add(t, index);
            index++;
        }
    }

    /**
     * The stored id comes from the resolver instead of track.getId(), since the id held in the
     * list can be replaced through replaceTrackId.
     */
    public boolean remove(Track<?> track) {
        return removeInternal(track, trackResolver.getResolvedTrackId(track));
    }

    private boolean removeInternal(Track<?> track, String trackId) {
        // Read before removal so TrackRemovedEdit can reinsert at the same place; -1 only when the
        // id is absent, and then removal returns false.
        int index = trackIds.indexOf(trackId);
        if (!trackIds.remove(trackId)) {
            return false;
        }
        trackResolver.unsynchronizeTrack(track);
        postEdit(new TrackRemovedEdit(track, trackId, index));
        setDirty(true);
        fireFieldsChanged();
        return true;
    }

    /**
     * Both indices must name existing positions because the id is removed before it is reinserted;
     * equal indices return without an edit or dirty flag.
     */
    public void move(int fromIndex, int toIndex) {
        if (((fromIndex < 0) || (fromIndex >= trackIds.size())) || ((toIndex < 0) || (toIndex >= trackIds.size()))) {
            throw new IndexOutOfBoundsException("Both indices must be in the range 0 <= index < trackIds.size");
        }
        if (fromIndex == toIndex) {
            return;
        }
        String trackId = trackIds.remove(fromIndex);
        trackIds.add(toIndex, trackId);
        postEdit(new TrackMovedEdit(fromIndex, toIndex));
        setDirty(true);
    }

    @Override
    public int indexOf(Track<?> track) {
        // -1 when the resolved id is not in the list.
        return trackIds.indexOf(trackResolver.getResolvedTrackId(track));
    }

    @Override
    public final TrackSelection<TrackList> getSelection() {
        // Null for a genome with no chromosomes.
        return this.selection;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.TrackListImpl";
    }

    /**
     * Used by RESOLVABLE and createObjectInner; the caller must fill trackIds and genome and then
     * call setTransientFields.
     */
    private TrackListImpl() {
    }

    /**
     * Only the ids and the genome are written along with the base object state; selection,
     * listeners and resolver are transient and rebuilt on restore.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrackListImplValue value = new TrackListImplValue();
        // The value holds this same list object, not a copy.
        value.trackIds = this.trackIds;
        value.genome = this.genome;
        super.writeReplaceClcObject(value);
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        TrackListImplValue trackListImplValue = (TrackListImplValue) value;
        super.restoreStateClcObject(trackListImplValue);
        this.trackIds = trackListImplValue.trackIds;
        this.genome = (Genome) trackListImplValue.genome;
        // Must run after genome is assigned, since it reads the genome to build selection and
        // resolver.
        this.setTransientFields();
    }

    /**
     * Rebuilds all transient fields from genome; the list selection listener is registered in both
     * branches.
     */
    private void setTransientFields() {
        if (genome.isEmpty()) {
            this.selection = null;
            this.trackSelectionListener = createVoidTrackSelectionListener();
        } else {
            this.selection = new TrackListSelection(this, genome.chromosome(0));
            this.trackSelectionListener = createTrackSelectionListener();
        }
        addListener(createTrackListSelectionListener());
        this.trackResolver = new TrackResolver(genome, this);
    }

    protected ClcObject createObjectInner() {
        TrackListImpl clone = new TrackListImpl();
        // The clone gets its own id list, so edits to one list do not change the other; the genome
        // is shared.
        clone.trackIds = new LinkedList<String>();
        clone.trackIds.addAll(this.trackIds);
        clone.genome = this.genome;
        super.copyFields(clone);
        // Called after genome is set, since the rebuilt selection and resolver depend on it.
        clone.setTransientFields();
        return clone;
    }

    @Override
    public String getTypeName() {
        return "Track List";
    }

    /**
     * Equal only with the same ids in the same order and an equal genome; [a,b] and [b,a] compare
     * unequal.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        TrackListImpl other = (TrackListImpl) o;
        if (this.trackIds.size() != other.trackIds.size()) {
            return false;
        }
        Iterator<String> otherTrackIdsIterator = other.trackIds.iterator();
        for (String trackId : this.trackIds) {
            if (!trackId.equals(otherTrackIdsIterator.next())) {
                return false;
            }
        }
        if (!this.genome.equals(other.genome)) {
            return false;
        }
        return true;
    }

    public List<String> getTrackIds() {
        // Read-only view backed by the live list, so later changes show through it.
        return Collections.unmodifiableList(trackIds);
    }

    /**
     * Changes the id in place without posting an edit, marking dirty or firing an event.
     */
    void replaceTrackId(int index, String newTrackId) { //Not a public method!
        this.trackIds.set(index, newTrackId);
    }

    /**
     * Called by the resolver when a track object becomes available for an id; from then on the
     * track's selection events reach this list.
     */
    @Override
    public void trackResolved(Track<?> track) {
        track.addListener(trackSelectionListener);
    }

    @Override
    public void trackRemoved(Track<?> track) {
        track.removeListener(trackSelectionListener);
    }

    /**
     * Forwards only TrackListSelectionEvent, to each track getTracks resolves at the time of the
     * event.
     */
    private ObjectListener createTrackListSelectionListener() { //Passing selection events on the tracklist to all tracks
        return new ObjectListener() {
            @Override
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof TrackListSelectionEvent) {
                    for (Track<?> t : getTracks()) {
                        t.trackListSelectionChanged((TrackListSelectionEvent) event);
                    }
                }
            }
        };
    }

    /**
     * Copies a track's selection into the list selection, mapping its chromosome to this genome's
     * compatible chromosome; a null region or one without intervals clears the list selection
     * instead.
     */
    private ObjectListener createTrackSelectionListener() {
        return new ObjectListener() {
            @Override
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof TrackSelectionEvent) { //Event to move to the selected locus
                    Track<?> track = ((TrackSelectionEvent) event).getTrack();
                    // setTrack fires a selection-changed event, so the updates run inside an event
                    // block.
                    startEventBlock();
                    TrackSelection<?> trackSelection = track.getSelection();
                    Region region = trackSelection.getRegion();
                    if (region != null && region.getIntervalIterator().hasNext()) {
                        selection.setTrack(track);
                        selection.setChromosome(genome.getCompatibleChromosome(trackSelection.getChromosome()));
                        selection.setRegion(trackSelection.getRegion());
                    } else {
                        selection.clear();
                    }
                    endEventBlock();
                    // Fired after the block closes, once the track, chromosome and region are all
                    // set.
                    selection.fireHighlightEvent();
                }
            }
        };
    }

    /**
     * Used when selection is null, so tracks still get a listener from trackResolved but their
     * events change nothing.
     */
    private ObjectListener createVoidTrackSelectionListener() {
        return new ObjectListener() {
            @Override
            public void eventOccurred(ObjectEvent event) {
                //Empty tracklists cannot receive selections
            }
        };
    }
    
    //---------------[Track-Resolving Delegates]---------------
    @Override
    public void increaseTrackSynchronization() {
        // The resolver gets the current ids and this object's persistence model to work from.
        trackResolver.increaseTrackSynchronization(trackIds, getPersistenceModel());
    }

    public boolean resolveTrack(String trackId) {
        return trackResolver.resolveTrack(trackId);
    }

    public void resolveAll() {
        trackResolver.resolveAll();
    }

    public boolean hasUnresolvedTracks() {
        return trackResolver.hasUnresolvedTracks();
    }
    
    @Override
    public void decreaseTrackSynchronization() {
        trackResolver.decreaseTrackSynchronization();
    }
}
