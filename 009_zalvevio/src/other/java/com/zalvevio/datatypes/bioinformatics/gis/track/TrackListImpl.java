/*
 * Keeps an ordered list of track ids for one genome and turns them into track objects on demand by
 * fetching each id through the persistence model manager, using a cached placeholder for an id
 * whose fetch failed. Adds, removes and moves change only the id list, mark the object dirty and
 * post undoable edits that replay through the same internal methods. A usage counter governs
 * synchronization: while it is above zero, tracks loaded or added have their usage raised and this
 * list listens to their changes and selections, mirroring a track's selection into the list's own
 * selection. Only the ids and genome are persisted; the cache, listeners and selection are
 * transient and rebuilt.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.TrackListImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Contains a list of tracks, stored by their ids.
 * Tracks whose id cannot be fetched are returned in the list as {@link UnresolvedTrack}s.
 */
public class TrackListImpl extends AbstractClcObject implements TrackList, Replaceable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Ordered ids of the listed tracks; this decides size and order, and add rejects an id already
	 * present.
	 */
	private List<String> trackIds;
	private Genome genome;

	//not serialized
	private transient TrackListSelection selection;
	/**
	 * Number of current users; while above zero, tracks loaded by getTracks or added are
	 * synchronized.
	 */
	private transient AtomicInteger trackSynchronizationCount = new AtomicInteger(0);
	private transient ClcObjectListener trackListener = createTrackListener();
	private transient ObjectListener trackSelectionListener = createTrackSelectionListener();
	/**
	 * Placeholders for ids whose fetch failed, keyed by stored id; getTracks reuses an entry
	 * instead of fetching again until resolveTrack or resolveAll drops it.
	 */
	private transient Map<String, UnresolvedTrack> unresolvedTracks = new HashMap<String, UnresolvedTrack>();
	/**
	 * Tracks currently hooked up, so the last user leaving can unhook each one once.
	 */
	private transient Set<Track<?>> synchronizedTracks = new HashSet<Track<?>>();

	/**
	 * Maps the id a fetched track reports to the id stored in trackIds; rebuilt on every getTracks
	 * call.
	 */
	private transient Map<String, String> resolvedTrackIds = new HashMap<String, String>();

	//encoded texts, decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * XORs each char with a key picked by its position modulo five, so the same five keys repeat
	 * along the string, and interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 39;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Starts with no tracks and a selection covering chromosome 0, so the genome needs a
	 * chromosome at that index.
	 */
	TrackListImpl(Genome genome)
	{
		trackIds = new LinkedList<String>();
		this.genome = genome;

		//select whole chromosome
		selection = new TrackListSelection(this, genome.chromosome(0));
	}

	/**
	 * Builds a new list in id order on each call, fetching every id that has no cached
	 * placeholder; placeholders keep their slot, so the result has one entry per stored id.
	 */
	@SuppressWarnings("unchecked")
	public List<Track<?>> getTracks()
	{
		List<Track<?>> tracks = new ArrayList<Track<?>>();
		// Cleared first so the id mapping reflects only tracks fetched in this pass.
		resolvedTrackIds.clear();

		for (String trackId : trackIds)
		{
			try
			{
				//first test if this id belongs to an Unresolve Track
				if (unresolvedTracks.containsKey(trackId))
				{
					tracks.add(unresolvedTracks.get(trackId));
					continue;
				}

				Track<?> track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, getPersistenceModel()).getObject();
				tracks.add(track);
				resolvedTrackIds.put(track.getId(), trackId);

				// A track fetched while users exist is hooked up only if not already in
				// synchronizedTracks, so its usage is raised once.
				boolean anyTrackSynchronized = trackSynchronizationCount.get() > 0;
				boolean isTrackSynchronized = anyTrackSynchronized && synchronizedTracks.contains(track);
				if (anyTrackSynchronized && !isTrackSynchronized)
				{
					synchronizeTrack(track);
					synchronizedTracks.add(track);
				}
			}
			catch (PersistenceException e)
			{
				// A failed fetch yields a placeholder that is cached and returned in the same
				// position.
				UnresolvedTrackImpl unresolvedTrack = new UnresolvedTrackImpl(getGenome(), trackId);
				unresolvedTracks.put(trackId, unresolvedTrack);
				tracks.add(unresolvedTrack);
			}
		}

		return tracks;
	}

	/**
	 * Example: stored id "a" fetched as a track reporting "b" gives the mapping b to a, so remove
	 * and indexOf look up "a"; a track not seen by the last getTracks is looked up by its own id.
	 */
	private String getResolvedTrackId (Track<?> track)
	{
		return !resolvedTrackIds.containsKey(track.getId()) ? track.getId() : resolvedTrackIds.get(track.getId());
	}

	/**
	 * Tries to resolve a track with the given trackId.
	 *
	 * @param trackId a track id from an unresolved track, returned in {@link #getTracks()}
	 * @return true if removed, false if not
	 */
	public boolean resolveTrack(String trackId)
	{
		// Dropping the placeholder makes the next getTracks try the fetch again; the event tells
		// listeners to reload.
		if (!unresolvedTracks.containsKey(trackId))
			return false;

		unresolvedTracks.remove(trackId);
		fireEvent(new TrackListEvent(this));
		return true;
	}

	/**
	 * Resolves all tracks in the track list
	 */
	public void resolveAll()
	{
		// Fires only when placeholders existed, so an already resolved list sends no event.
		if (unresolvedTracks.size() > 0)
		{
			unresolvedTracks = new HashMap<String, UnresolvedTrack>();
			fireEvent(new TrackListEvent(this));
		}
	}

	public final Genome getGenome()
	{
		return genome;
	}

	@Override
	public int size()
	{
		// Counts stored ids, unresolved ones included, without fetching anything.
		return trackIds.size();
	}

	@Override
	public Iterator<Track<?>> iterator()
	{
		// Iterates a fresh snapshot, so each call refetches and later edits do not affect an
		// iterator already handed out.
		return getTracks().iterator();
	}

	public boolean add(Track<?> track)
	{
		return add(track, trackIds.size());
	}

	public boolean add(Track<?> track, int index)
	{
		String trackId = track.getId();
		return addInternal(track, trackId, index);
	}

	/**
	 * Valid indices run from 0 to size inclusive: with two ids, index 2 appends and 3 throws. A
	 * duplicate id returns false with no edit, dirty flag or event.
	 */
	private boolean addInternal(Track<?> track, String trackId, int index)
	{
		if (!getGenome().isCompatible(track.getGenome()))
			throw new IllegalArgumentException(STRINGS[2] + track.getGenome() + STRINGS[0] + getGenome());
		if (index < 0 || index > trackIds.size())
			throw new IndexOutOfBoundsException(STRINGS[1]);

		//perform addition
		if (trackIds.contains(trackId))
			return false;
		trackIds.add(index, trackId);

		// Tracks added while users exist are hooked up now, since getTracks would skip them once
		// synchronized.
		boolean synchronizationRequired = trackSynchronizationCount.get() > 0;
		if (synchronizationRequired)
		{
			synchronizeTrack(track);
			synchronizedTracks.add(track);
		}

		// The edit keeps the id and index so undo and redo can replay through removeInternal and
		// addInternal.
		postEdit(new AddTrackEdit(track, trackId, index));
		setDirty(true);
		fireFieldsChanged();
		return true;
	}

	public void addAll(Collection<? extends Track<?>> tracks)
	{
		addAll(tracks, trackIds.size());
	}

	/**
	 * Indices advance per track so collection order is kept: index 1 with [x, y] puts x at 1 and y
	 * at 2.
	 */
	public void addAll(Collection<? extends Track<?>> tracks, int index)
	{
		for (Track<?> track : tracks)
			add(track, index++);
	}

	public boolean remove(Track<?> track)
	{
		String trackId = getResolvedTrackId(track);
		return removeInternal(track, trackId);
	}

	/**
	 * The index is read before removal so undo can reinsert at the same place; an absent id
	 * returns false and changes nothing.
	 */
	private boolean removeInternal(Track<?> track, String trackId)
	{
		int index = trackIds.indexOf(trackId);
		if (!trackIds.remove(trackId))
			return false;

		boolean synchronizationRequired = trackSynchronizationCount.get() > 0;
		if (synchronizationRequired)
		{
			unsynchronizeTrack(track);
			synchronizedTracks.remove(track);
		}

		postEdit(new RemoveTrackEdit(track, trackId, index));
		setDirty(true);
		fireFieldsChanged();
		return true;
	}

	/**
	 * Both indices must name existing positions. Example: [a, b, c] with move(0, 2) removes a to
	 * give [b, c], then inserts at 2 to give [b, c, a].
	 */
	public void move(int fromIndex, int toIndex)
	{
		if (fromIndex < 0 || fromIndex >= trackIds.size() || toIndex < 0 || toIndex >= trackIds.size())
			throw new IndexOutOfBoundsException(STRINGS[5]);

		if (fromIndex == toIndex)
			return;

		String trackId = trackIds.remove(fromIndex);
		trackIds.add(toIndex, trackId);
		// Undo calls move with the indices swapped: move(2, 0) on [b, c, a] restores [a, b, c].
		postEdit(new MoveTrackEdit(fromIndex, toIndex));
		setDirty(true);
	}

	public int indexOf(Track<?> track)
	{
		String trackId = getResolvedTrackId(track);
		return trackIds.indexOf(trackId);
	}

	/**
	 * Returns true if the tracklist contains unresolved tracks, i.e. tracks whose id could not be fetched.
	 * These tracks are returned as {@link UnresolvedTrack}s.
	 *
	 * @return true if any unresolved tracks exist
	 */
	public boolean hasUnresolvedTracks()
	{
		return unresolvedTracks.size() > 0;
	}

	public final TrackSelection<TrackList> getSelection()
	{
		return selection;
	}

	public String getClassKey()
	{
		return STRINGS[3];
	}

	// ----------------------------------------------------------------------
	// Persistence
	// ----------------------------------------------------------------------
	private TrackListImpl()
	{
	}

	/**
	 * The value object receives the same id list reference and genome, plus the base class fields.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		TrackListImplValue value = new TrackListImplValue();
		value.trackIds = trackIds;
		value.genome = genome;
		super.writeReplaceClcObject(value);
		return value;
	}

	/**
	 * The selection is transient, so it is rebuilt on chromosome 0 after the ids and genome are
	 * restored.
	 */
	public void restoreState(Object object) throws ObjectStreamException
	{
		TrackListImplValue value = (TrackListImplValue) object;
		super.restoreStateClcObject(value);
		this.trackIds = value.trackIds;
		this.genome = (Genome) value.genome;

		//select whole chromosome
		selection = new TrackListSelection(this, genome.chromosome(0));
	}

	@Override
	protected ClcObject createObjectInner()
	{
		// The copy gets its own id list so reordering it leaves this list unchanged; the genome
		// reference is shared.
		TrackListImpl copy = new TrackListImpl();
		copy.trackIds = new LinkedList<String>();
		copy.trackIds.addAll(trackIds);
		copy.genome = this.genome;
		super.copyFields(copy);
		return copy;
	}

	public String getTypeName()
	{
		return STRINGS[4];
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object)
	{
		if (!super.sameContentsAsInner(object))
			return false;

		TrackListImpl oo = (TrackListImpl) object;
		// Comparison is order-sensitive: [a, b] and [b, a] have equal size but differ at the first
		// id.
		if (trackIds.size() != oo.trackIds.size())
			return false;

		Iterator<String> oIt = oo.trackIds.iterator();
		for (String id : trackIds)
		{
			if (!id.equals(oIt.next()))
				return false;
		}

		return genome.equals(oo.genome);
	}


	// ----------------------------------------------------------------------
	// Edit support
	// ----------------------------------------------------------------------

	private class AddTrackEdit extends ClcUndoableEdit
	{
		private static final long serialVersionUID = 1L;
		private String trackId;
		/**
		 * Model of the added track, used to fetch the id again when the edit is replayed.
		 */
		private PersistenceModel model;
		private int index;

		public AddTrackEdit(Track<?> track, String trackId, int index)
		{
			super(TrackListImpl.this);
			this.model = track.getPersistenceModel();
			this.trackId = trackId;
			this.index = index;
		}

		/**
		 * Redo refetches the id; if that fails a placeholder is added so the slot is still
		 * restored.
		 */
		@SuppressWarnings("unchecked")
		protected void performRedo() throws CannotRedoException
		{
			try
			{
				Track<?> track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, model).getObject();
				addInternal(track, trackId, index);
			}
			catch (PersistenceException e)
			{
				UnresolvedTrackImpl unresolvedTrack = new UnresolvedTrackImpl(genome, trackId);
				addInternal(unresolvedTrack, trackId, index);
			}
		}

		/**
		 * Undo fetches the track only to pass it to removeInternal, which removes by the stored
		 * id.
		 */
		@SuppressWarnings("unchecked")
		protected void performUndo() throws CannotUndoException
		{
			try
			{
				Track<?> track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, model).getObject();
				removeInternal(track, trackId);
			}
			catch (PersistenceException e)
			{
				//ignore
			}
		}
	}

	private class RemoveTrackEdit extends ClcUndoableEdit
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Model of the removed track, used to fetch it again on undo or redo.
		 */
		private PersistenceModel model;
		private String trackId;
		private int index;

		public RemoveTrackEdit(Track<?> track, String trackId, int index)
		{
			super(TrackListImpl.this);
			this.model = track.getPersistenceModel();
			this.trackId = trackId;
			this.index = index;
		}

		@SuppressWarnings("unchecked")
		protected void performRedo() throws CannotRedoException
		{
			try
			{
				Track<?> track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, model).getObject();
				removeInternal(track, trackId);
			}
			catch (PersistenceException e)
			{
				//ignore
			}
		}

		/**
		 * Undo reinserts at the index recorded before removal, with a placeholder if the fetch
		 * fails.
		 */
		@SuppressWarnings("unchecked")
		protected void performUndo() throws CannotUndoException
		{
			try
			{
				Track<?> track = (Track<?>) PersistenceModelManager.getInstance().fetch(trackId, model).getObject();
				addInternal(track, trackId, index);
			}
			catch (PersistenceException e)
			{
				UnresolvedTrackImpl unresolvedTrack = new UnresolvedTrackImpl(genome, trackId);
				addInternal(unresolvedTrack, trackId, index);
			}
		}
	}

	private class MoveTrackEdit extends ClcUndoableEdit
	{
		private static final long serialVersionUID = 1L;
		private int fromIndex;
		private int toIndex;

		public MoveTrackEdit(int fromIndex, int toIndex)
		{
			super(TrackListImpl.this);
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}

		/**
		 * Redo repeats the original move; undo moves the track back from the target index.
		 */
		protected void performRedo() throws CannotRedoException
		{
			move(fromIndex, toIndex);
		}

		protected void performUndo() throws CannotUndoException
		{
			move(toIndex, fromIndex);
		}
	}


	/**
	 * Supplies an empty instance and the value class; restoreState then fills the instance from
	 * the value object.
	 */
	public static final Resolvable resolvable = new Resolvable()
	{
		@Override
		public Replaceable getReplaceable()
		{
			return new TrackListImpl();
		}

		@Override
		public Class<?> getValueObjectClass()
		{
			return TrackListImplValue.class;
		}
	};

	// ----------------------------------------------------------------------
	// Synchronize automatically as long as tracks are used
	// ----------------------------------------------------------------------

	public void increaseTrackSynchronization()
	{
		// getAndAdd returns the previous count, so only the call taking it from 0 to 1 loads and
		// hooks up all tracks.
		boolean isFirstTrackUser = trackSynchronizationCount.getAndAdd(1) == 0;

		if (isFirstTrackUser)
			getTracks(); //Load all tracks
	}

	private void synchronizeTrack (Track<?> track)
	{
		// Usage raised here is lowered in unsynchronizeTrack, and both listeners are removed there
		// too.
		track.increaseUsage();

		//listen on changes to tracks to report to this tracklist object
		track.addClcObjectListener(trackListener);
		track.addListener(trackSelectionListener);
	}

	public void decreaseTrackSynchronization()
	{
		int count;
		// Compare-and-set loop: retries if another thread changed the count, and returns without
		// change once it is zero.
		while ((count = trackSynchronizationCount.get()) != 0)
		{
			boolean trackRemoved = trackSynchronizationCount.compareAndSet(count, count - 1);

			if (trackRemoved)
			{
				// A previous count of 1 means this call took it to zero, so every hooked track is
				// released.
				if (count == 1)
				{
					//last user was removed, unsynchronize tracks
					for (Track<?> track : synchronizedTracks)
						unsynchronizeTrack(track);
					synchronizedTracks.clear();
				}
				return;
			}
		}
	}

	private void unsynchronizeTrack (Track<?> track)
	{
		track.decreaseUsage();
		track.removeClcObjectListener(trackListener);
		track.removeListener(trackSelectionListener);
	}

	private ClcObjectListener createTrackListener()
	{
		// Every kind of change on a track is forwarded as one TrackListEvent on this list.
		return new ClcObjectListener() {
			public void objectChanged(ClcObject object)
			{
				fireTrackEvent();
			}

			public void dirtyChanged(ClcObject object, boolean dirty)
			{
				fireTrackEvent();
			}

			public void ownerChanged(ClcObject object, ClcObjectLockOwner lockOwner)
			{
				fireTrackEvent();
			}

			public void fieldsChanged(ClcObject object, boolean lockHasChanged)
			{
				fireTrackEvent();
			}

			private void fireTrackEvent()
			{
				fireEvent(new TrackListEvent(TrackListImpl.this));
			}
		};
	}

	private ObjectListener createTrackSelectionListener ()
	{
		return new ObjectListener() {
			public void eventOccurred(ObjectEvent ev)
			{
				// Only selection events matter; other events from the track are ignored.
				if (!(ev instanceof TrackSelectionEvent))
					return;

				TrackSelectionEvent tse = (TrackSelectionEvent) ev;

				Track<?> sourceTrack = tse.getTrack();
				// Blocking events makes the clear or the three setter calls fire together when the
				// block ends.
				startEventBlock(); //Start event block to avoid firing on all changes

				//Update selection
				TrackSelection<?> sourceSelection = sourceTrack.getSelection();
				final Region sourceRegion = sourceSelection.getRegion();
				// A selection with no region clears the list selection.
				if (sourceRegion == null)
				{
					selection.clear();
					endEventBlock(); //End event block to now fire
					selection.fireHighlightEvent();
					return;
				}

				Iterator<?> iter = sourceRegion.getIntervalIterator();
				// A region without intervals also clears; otherwise the track, chromosome and
				// region are copied.
				if (!iter.hasNext())
				{
					selection.clear();
				}
				else
				{
					selection.setTrack(sourceTrack);
					selection.setChromosome(sourceSelection.getChromosome());
					selection.setRegion(sourceSelection.getRegion());
				}

				// The block is ended before the highlight event, so listeners see the finished
				// selection.
				endEventBlock(); //End event block to now fire
				selection.fireHighlightEvent();
			}
		};
	}
}
