/*
 * Base for a single genomic track bound to a genome, holding one tracklet per chromosome behind a
 * lazy reference. That reference is checked out to read or change the tracklet list and checked in
 * to store it again. It also holds the track type, a classification map with undo support,
 * properties stored as prefixed annotations, a selection created on first use, and selection
 * listeners. Copying clones the tracklets lazily into a new reference. Content comparison walks
 * the chromosomes of the genome. Writing to and restoring from a value object handles a legacy
 * layout that stored tracklets directly. The track also acts as a list containing only itself.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackClassificationEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.SingleTrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.gis.track.AbstractTrackValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class AbstractTrack<I> extends AbstractClcObject implements Track<I>, LazyReferenceClcObjectContainer, SizeEstimateable {
	private static final long serialVersionUID = 1L;
	/**
	 * Keeps track properties apart from other annotations: `setTrackProperty("k", v)` stores v
	 * under "track_property:k".
	 */
	private static final String PROPERTY_KEY = "track_property:";

	private Genome genome;
	private TrackType<I> type;
	private Map<String, String> classifications;
	private TrackletMapLazyReference<I> trackletMap;
	private TrackSelection<Track<?>> selection;
	/**
	 * `CopyOnWriteArrayList` lets listeners be added or removed while `trackListSelectionChanged`
	 * is iterating over them.
	 */
	private final List<Consumer<TrackListSelectionEvent>> trackListSelectionListeners = new CopyOnWriteArrayList<>();

	protected AbstractTrack(final Genome genome) {
		this(genome, null);
	}

	protected AbstractTrack(final Genome genome, final TrackType<I> type) {
		// `this()` registers the change listener before any fields are set. The type is optional,
		// and the tracklet reference gets a new unique id.
		this();
		this.setGenome(genome);
		if(type != null) {
			this.setTrackType(type);
		}
		this.classifications = new LinkedHashMap<>();
		this.trackletMap = new TrackletMapLazyReference<>(this, LazyReference.getNewUniqueId());
	}

	final void setGenome(final Genome genome) {
		this.genome = genome;
	}

	final void setTrackType(final TrackType<I> type) {
		// A type whose interface this object does not implement is rejected before assignment, so
		// the current type stays unchanged.
		if(!type.getTrackInterface().isInstance(this)) {
			throw new IllegalArgumentException("Cannot create track of type " + this.getClass() + " with track sub type of " + type.getTrackInterface());
		}
		this.type = type;
	}

	/**
	 * Changes made to the checked-out list are only stored once it is passed back to
	 * `checkInTrackletIoList`.
	 */
	ClcObjectIoList<Tracklet<I>> checkOutTrackletIoList(){
		return trackletMap.checkOut();
	}
	void checkInTrackletIoList(final ClcObjectIoList<Tracklet<I>> list){
		trackletMap.checkIn(list);
	}

	final int getChromosomeIndex(final Chromosome chromosome) {
		return this.trackletMap.getChromosomeIndex(chromosome);
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// The estimate is the genome's estimate plus two object units, for the holder and at least
		// one lazy reference.
		return EstimateSize.of(this.genome)
				+ SizeUnit.CLC_OBJECTS.toBytes(2); //Includes additional ClcObjectHolder and at least one LazyReference<ClcObjectIoList<Tracklet<I>>> 
	}

	@Override
	public final Genome getGenome() {
		return this.genome;
	}

	@Override
	public String getTypeName() {
		return "Track";
	}

	@Override
	public void setName(String name) {
		if(getName().equals(name)) //unchanged name, nothing to do
			return;
		super.setName(name);
	}

	@Override
	public TrackSelection<?> getSelection(){
		// Created on first request and reused afterwards, starting on the genome's chromosome at
		// index 0.
		if(this.selection == null){
			this.selection = new SingleTrackSelection(this, this.genome.chromosome(0));
		}
		return this.selection;
	}

	@Override
	public final void addTrackListSelectionListener(
			final Consumer<TrackListSelectionEvent> listener) {
		// Adding a listener already present, compared by equals, has no effect, so each one is
		// called once per event.
		if(!trackListSelectionListeners.contains(listener)){
			trackListSelectionListeners.add(listener);
		}
	}

	@Override
	public final void removeTrackListSelectionListener(
			final Consumer<TrackListSelectionEvent> listener) {
		trackListSelectionListeners.remove(listener);

	}

	@Override
	public final void trackListSelectionChanged(TrackListSelectionEvent event) {
		for(final Consumer<TrackListSelectionEvent> listener : this.trackListSelectionListeners) {
			listener.accept(event);
		}
	}

	public final int getTrackCount() {
		return 1;
	}

	public final List<Track<?>> getTracks() {
		return Collections.<Track<?>>singletonList(this);
	}

	public Iterator<Track<?>> iterator() {
		return IteratorTools.getSingletonIterator((Track<?>)this);
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		// The list is checked out without being checked in, and is wrapped so callers cannot
		// change it.
		return Collections.unmodifiableList(trackletMap.checkOut());
	}

	@Override
	public List<ClcObject> getEagerContainedObjects() {
		return Collections.emptyList();
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return Collections.singletonList(trackletMap);
	}

	@Override
	public void effectEagerToLazyTransition() {
		//Checking out the IO List automatically converts to eager loading of all tracklets
		trackletMap.checkOut();
	} 

	protected final Tracklet<I> getTrackletFor(final Chromosome chromosome) {
		return this.trackletMap.getTrackletFor(chromosome);
	}

	@Override
	public final TrackType<I> getTrackType() {
		return type;
	}

	@Override
	public final Map<String, String> getClassifications() {
		return Collections.unmodifiableMap(classifications);
	}

	@Override
	public final String putClassification(String key, String value) {
		// The edit, the event and the dirty flag happen only when the value actually changes.
		// Putting "x" for a key already holding "x" returns "x" and records nothing.
		String oldValue = classifications.put(key, value);
		if(!StringTools.compare(value, oldValue)){
			postEdit(new ClassificationEdit(key, oldValue));
			fireEvent(new TrackClassificationEvent(this));
			setDirty(true);
		}
		return oldValue;
	}

	@Override
	public final void setTrackProperty(String key, Object value) {
		addAnnotation(PROPERTY_KEY + key, value);
	}

	@Override
	public final <T> T getTrackProperty(String key, Class<T> type, T defaultValue) {
		final Object o = getAnnotation(PROPERTY_KEY + key);
		// A missing annotation (`null`) or one of another class returns `defaultValue`, because
		// `isInstance(null)` is false.
		if(type.isInstance(o)) {
			return type.cast(o);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Undoable record of one classification change, holding the key and the value to put back.
	 */
	private final class ClassificationEdit extends ClcUndoableEdit {
		private static final long serialVersionUID = 1L;
		
		private String key;
		private String oldValue;

		public ClassificationEdit(String key, String oldValue) {
			super(AbstractTrack.this);
			this.key = key;
			this.oldValue = oldValue;
		}

		@Override
		protected void performRedo() {
			// Swaps values: it puts the stored value and keeps the one it replaced. Example: "k"
			// goes from "a" to "b", and the edit holds "a". Undo puts "a" and holds "b", then redo
			// puts "b" and holds "a". So undo can reuse redo.
			oldValue = putClassification(key, oldValue);
		}

		@Override
		protected void performUndo() {
			performRedo();
		}

	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		// Checks run in order: superclass, genome, type, classifications, then the tracklets per
		// chromosome in genome order. The first mismatch returns false.
		if(super.sameContentsAsInner(o)){
			AbstractTrack<?> other = (AbstractTrack<?>) o;
			if(!genome.equals(other.genome))
				return false;
			if(!type.equals(other.type))
				return false;
			if(!classifications.equals(other.classifications))
				return false;
			for(final Chromosome chromosome : genome){
				final Tracklet<I> tracklet = this.getTrackletFor(chromosome);
				final Tracklet<?> otherTracklet = other.getTrackletFor(chromosome);
				if(!tracklet.sameContentsAs(otherTracklet))
					return false;
			}
			return true;
		} else
			return false;
	}

	@Override
	protected final ClcObject createObjectInner() {
		try {
			return createObjectInner(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);//should never be thrown from using the null activity
		}
	}

	public final Track<I> createObject(Activity activity) throws InterruptedException {
		Track<I> clone = createObjectInner(activity);
		// The clone's holder cache is updated with the clone before it is returned.
		clone.getObjectHolder().updateCache(clone);
		return clone;
	}

	protected abstract Track<I> createObjectInner(Activity activity) throws InterruptedException;

	@Override
	public void copyFields(final AbstractClcObject clone){
		@SuppressWarnings("unchecked")
		AbstractTrack<I> trackClone = (AbstractTrack<I>) clone;
		// The clone shares genome and type, gets its own copy of the classifications, and gets a
		// new tracklet reference with a new id.
		trackClone.genome = genome;
		trackClone.type = type;
		trackClone.classifications = new LinkedHashMap<>(classifications);
		trackClone.trackletMap = new TrackletMapLazyReference<>(trackClone, LazyReference.getNewUniqueId());
		
		//Lazily clone and add tracklets
		final ClcObjectIoList<Tracklet<I>> originalSequences = trackletMap.checkOut();
		final ClcObjectIoList<Tracklet<I>> clonedSequences = trackClone.trackletMap.checkOut();
		
		//Create simple iterator that clones and associates with trackClone
		final Iterator<Tracklet<I>> cloningIterator = new Iterator<Tracklet<I>>() {
			private final Iterator<Tracklet<I>> inner = originalSequences.iterator();
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}
			@SuppressWarnings("unchecked")
			@Override
			public Tracklet<I> next() {
				final Tracklet<I> tracklet = inner.next();
				final Tracklet<I> trackletClone = (Tracklet<I>) tracklet.createObject();
				trackletClone.getObjectHolder().setContainerObject(trackClone, trackletClone, false);
				return trackletClone;
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
		
		// The clone's list is filled from the cloning iterator and checked in, so the clone's
		// reference holds its own tracklets.
		clonedSequences.replace(0, 0, originalSequences.size(), cloningIterator, null);
		trackClone.trackletMap.checkIn(clonedSequences);
		
		// Track fields are set before the superclass copies its own fields.
		super.copyFields(trackClone);
	}

	protected AbstractTrack() {
		addClcObjectListener(new ClcObjectListenerAdapter() {
			@Override
			public void objectChanged(ClcObject o) {
				// Whenever the object changes and the reference has a nonzero id, the list is
				// checked out and back in so the ids held in the map are reset.
				if(trackletMap.getId() != 0){
					/**
					 * The data has changed, so checkIn of the list to reset the ids in the map.
					 */
					trackletMap.checkIn(trackletMap.checkOut());
				}
			}
		});
	}

	protected final void writeReplaceAbstractTrack(final AbstractTrackValue value) throws ObjectStreamException {
		super.writeReplaceClcObject(value);

		value.genome = genome;
		value.type = type;
		// The value receives the same map instance, not a copy.
		value.classifications = classifications;

		trackletMap.writeToTrackValue(value);
	}

	protected final void restoreStateAbstractTrack(final AbstractTrackValue value) {
		this.genome = Genome.cache((Genome)value.genome);
		this.type = (TrackType<I>)value.type;
		this.classifications = (Map<String, String>)value.classifications;

		// Legacy values carry the tracklet map itself. Each tracklet is attached to this track,
		// and the map is wrapped in a reference with a new unique id. Newer values rebuild the
		// reference from their stored unique id and id.
		if(value.tracklets != null){
			String trackletsUniqueId = LazyReference.getNewUniqueId();
			//Legacy value with the tracklets stored directly in the value
			final Map<Chromosome, Tracklet<I>> legacyTrackletMap = (Map<Chromosome, Tracklet<I>>)value.tracklets;
			for(Tracklet<I> tracklet : legacyTrackletMap.values()){
				tracklet.getObjectHolder().setContainerObject(this, tracklet, false);
			}
			trackletMap = new TrackletMapLazyReference<I>(this, trackletsUniqueId, legacyTrackletMap);
			
		} else {
			trackletMap = new TrackletMapLazyReference<I>(this, value.trackletsUniqueId, value.trackletsId);
		}

		// Track fields are restored before the superclass restores its own state.
		super.restoreStateClcObject(value);
	}

}
