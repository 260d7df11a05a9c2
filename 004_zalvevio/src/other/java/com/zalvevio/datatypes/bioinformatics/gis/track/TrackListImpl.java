/*
 * Keeps an ordered list of track ids for one genome and turns them into Track objects on demand
 * through a TrackResolver and the list's persistence model. Adding, removing and moving ids posts
 * undoable edits and marks the list dirty; add and remove also fire a fields-changed event and
 * tell the resolver to start or stop synchronizing the track. Selections flow both ways: a
 * listener attached to each resolved track copies that track's selection into the list's
 * ChromosomeTrackSelection, and a listener on the list forwards list selection events to every
 * track. Serialization goes through TrackListImplValue, and restoreState rebuilds the transient
 * selection, listeners and resolver.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * The {@link TrackList} implementation.
 */
public class TrackListImpl extends AbstractClcObject  implements TrackList, Replaceable, TrackResolver.TrackResolverListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The order of ids is the track order; addInternal rejects duplicates.
	 */
	private java.util.List<String> trackIds;
	private Genome genome;
	/**
	 * Null when the genome has no chromosomes; otherwise it starts on the first chromosome.
	 */
	private transient ChromosomeTrackSelection selection;
	/**
	 * Added to each track the resolver reports as resolved and removed from each track it reports
	 * as removed.
	 */
	private transient ObjectListener trackSelectionListener;
	private transient TrackResolver trackResolver;
	
	TrackListImpl(Genome genome)
	{
		trackIds = new LinkedList<String>();
		this.genome= genome;
		// An empty genome gets no selection, so it also gets a listener that ignores events
		// instead of one that would write into the null selection.
		if (genome.isEmpty())
		{
			selection = null;				
			trackSelectionListener = createVoidTrackSelectionListener();
		}
		else
		{
			selection = new ChromosomeTrackSelection(this,genome.chromosome(0));
			trackSelectionListener = createTrackSelectionListener();
			addListener(createTrackListSelectionListener());
		}
		trackResolver = new TrackResolver(genome,this);
	}
	
	/**
	 * Restores an empty instance from the private constructor; restoreState then fills it from a
	 * TrackListImplValue.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable()
	{
		public Replaceable getReplaceable()
		{
			return new TrackListImpl();
		}

		public Class<?> getValueObjectClass()
		{
			return TrackListImplValue.class;
		}
	};
	
	/**
	 * Asks the resolver on every call, so the result follows the current ids.
	 */
	public java.util.List<Track<?>> getTracks() 
	{
		return trackResolver.getTracks(trackIds,getPersistenceModel());
	}
	
	public final void trackUpdated()
	{
		fireEvent(new TrackListEvent(this));
	}
	public final Genome getGenome() 
	{
		return genome;
	}
	
	public int size() 
	{
		return trackIds.size();
	}

	public Iterator<Track<?>> iterator() 
	{
		return getTracks().iterator();
	}

	public boolean add(Track<?> track) 
	{
		return add(track,trackIds.size());
	}
	
	public boolean add(Track<?> track, int index)
	{
		return addInternal(track,track.getId(),index);
	}
	
	/**
	 * Checks run in order: genome compatibility (IllegalArgumentException), then an index in
	 * 0..size inclusive so appending is allowed, then a duplicate id, which returns false with no
	 * edit or event.
	 */
	private boolean addInternal(Track<?> track, String trackId, int index)
	{
		if (!getGenome().isCompatible(track.getGenome()))
			throw new IllegalArgumentException("Cannot add a track of genome: " + track.getGenome() + " to a list of genome: " + getGenome());
		
		if (index < 0 || index > trackIds.size())
			throw new IndexOutOfBoundsException("The index must be within the range 0 <= index <= current size of tracklist");
		
		if (trackIds.contains(trackId))
			return false;
		
		trackIds.add(index,trackId);
		
		trackResolver.synchronizeTrack(track);
		
		
		postEdit(new AddTrackEdit(track,trackId,index));
		setDirty(true);
		fireFieldsChanged();
		return true;
	}
	/**
	 * Keeps the id, position and persistence model rather than the Track, and refetches the track
	 * by id when replayed. If the fetch fails, redo inserts an UnresolvedTrackImpl for the id and
	 * undo leaves the list unchanged.
	 */
	private class AddTrackEdit extends ClcUndoableEdit
	{
		
		
		private static final long serialVersionUID = 1L;
		private String trackId;
		private PersistenceModel model;
		private int index;
		public AddTrackEdit(Track<?> track,String trackId,int index)
		{
			super(TrackListImpl.this);
			this.model = track.getPersistenceModel();
			this.trackId = trackId;
			this.index = index;
		}
		protected void performRedo() throws CannotRedoException 
		{
			try
			{
				Track<?> track = (Track<?>)PersistenceModelManager.getInstance().fetch(trackId,model).getObject();
				addInternal(track,trackId, index);
			} 
			catch (PersistenceException e) 
			{
				addInternal(new UnresolvedTrackImpl(genome,trackId),trackId, index);
			}
		}

		protected void performUndo() throws CannotUndoException 
		{
			try
			{
				Track<?> track = (Track<?>)PersistenceModelManager.getInstance().fetch(trackId,model).getObject();
				TrackListImpl.this.removeInternal(track,trackId);
			}
			catch (PersistenceException e) 
			{}
		}
		
	}
	
	public void addAll(Collection<? extends Track<?>> collection)
	{
		addAll(collection,trackIds.size());		
	}
	
	/**
	 * The index rises after each element, so the collection's order is kept. It also rises when
	 * add rejects a duplicate: adding [x, y] at 0 with x already present puts y at 1.
	 */
	public void addAll(Collection<? extends Track<?>> collection, int index)
	{
		for (Track<?> track : collection)
		{
			add(track,index);
			index++;
		}
	}

	public boolean remove(Track<?> track)
	{
		// Looks the id up through the resolver rather than using track.getId().
		return removeInternal(track,trackResolver.getResolvedTrackId(track));
	}
	
	private boolean removeInternal(Track<?> track, String trackId)
	{
		// The position is read before removal so undo can reinsert at the same place; removing b
		// from [a, b, c] records 1.
		int index = trackIds.indexOf(trackId);
		if (!trackIds.remove(trackId))
			return false;
		
		trackResolver.unsynchronizeTrack(track);		
		
		postEdit(new RemoveTrackEdit(track,trackId,index));
		setDirty(true);
		fireFieldsChanged();
		return true;
	}
	
	/**
	 * Counterpart of AddTrackEdit: redo removes the refetched track, and undo reinserts it at the
	 * recorded index, using an UnresolvedTrackImpl when the fetch fails.
	 */
	private class RemoveTrackEdit extends ClcUndoableEdit
	{
		
		
		private static final long serialVersionUID = 1L;
		private PersistenceModel model;
		private String trackId;
		private int index;
		
		public RemoveTrackEdit(Track<?> track,String trackId,int previousIndex)
		{
			super(TrackListImpl.this);
			this.model = track.getPersistenceModel();
			this.trackId = trackId;
			this.index = previousIndex;
		}
		
		protected void performRedo() throws CannotRedoException 
		{
			try
			{
				Track<?> track = (Track<?>)PersistenceModelManager.getInstance().fetch(trackId,model).getObject();
				TrackListImpl.this.removeInternal(track,trackId);
			}
			catch (PersistenceException e) 
			{}
		}

		protected void performUndo() throws CannotUndoException 
		{
			try
			{
				Track<?> track = (Track<?>)PersistenceModelManager.getInstance().fetch(trackId,model).getObject();
				addInternal(track,trackId,index);
			} 
			catch (PersistenceException e) 
			{
				addInternal(new UnresolvedTrackImpl(genome,trackId),trackId, index);
			}
		}
	}
	
	/**
	 * Both indices must name existing positions. Removing and then inserting means move(0, 2) on
	 * [a, b, c] gives [b, c, a], and the undo move(2, 0) restores [a, b, c]. This method only
	 * marks the list dirty; it fires no fields-changed event.
	 */
	public void move(int fromIndex, int toIndex)
	{
		if (fromIndex < 0 || fromIndex >= trackIds.size() || toIndex < 0 || toIndex >= trackIds.size())
			throw new IndexOutOfBoundsException("Both indices must be in the range 0 <= index < trackIds.size");
		if (fromIndex == toIndex)
			return;
		
		String trackId = trackIds.remove(fromIndex);
		trackIds.add(toIndex,trackId);
		postEdit(new MoveTrackEdit(fromIndex,toIndex));
		setDirty(true);
	}
	
	private class MoveTrackEdit extends ClcUndoableEdit
	{
		
		
		private static final long serialVersionUID = 1L;
		private int fromIndex;
		private int toIndex;
		public MoveTrackEdit(int fromIndex,int toIndex)
		{
			super(TrackListImpl.this);
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}
		
		protected void performRedo() throws CannotRedoException 
		{
			move(fromIndex,toIndex);
		}

		protected void performUndo() throws CannotUndoException 
		{
			move(toIndex,fromIndex);
		}
	}
	
	
	public int indexOf(Track<?> track)
	{
		return trackIds.indexOf(trackResolver.getResolvedTrackId(track));
	}
	
	
	/**
	 * Null when the genome has no chromosomes.
	 */
	public final TrackSelection<TrackList> getSelection()
	{
		return selection;
	}
	
	public String getClassKey()
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.TrackListImpl";
	}
	
	/**
	 * Used by RESOLVABLE and createObjectInner; it sets no field.
	 */
	private TrackListImpl()
	{
		
	}
	
	/**
	 * Writes only the ids and the genome; the transient selection, listeners and resolver are
	 * rebuilt by restoreState.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		TrackListImplValue value = new TrackListImplValue();
		value.trackIds = trackIds;
		value.genome = genome;
		super.writeReplaceClcObject(value);
		return value;
	}
	
	public void restoreState(Object obj) throws ObjectStreamException
	{
		TrackListImplValue state = (TrackListImplValue)obj;
		super.restoreStateClcObject(state);		
		trackIds = state.trackIds;
		genome = (Genome)state.genome;
		// Rebuilds the same transient state as the constructor, except that the list-selection
		// listener is added for empty genomes too.
		if (genome.isEmpty())
		{
			selection = null;
			trackSelectionListener = createVoidTrackSelectionListener();
		}
		else
		{
			selection = new ChromosomeTrackSelection(this,genome.chromosome(0));
			trackSelectionListener = createTrackSelectionListener();
		}
		addListener(createTrackListSelectionListener());
		trackResolver = new TrackResolver(genome,this);
		

	}
	
	protected ClcObject createObjectInner() 
	{
		// The copy gets its own id list and shares the genome object; this method sets no
		// selection, listener or resolver on it.
		TrackListImpl tl = new TrackListImpl();
		tl.trackIds = new LinkedList<String>();
		tl.trackIds.addAll(trackIds);
		tl.genome = this.genome;
		
		super.copyFields(tl);
		return tl;
	}

	public String getTypeName() 
	{
		return "Track List";
	}

	protected boolean sameContentsAsInner(AbstractClcObject obj) 
	{
		if (!super.sameContentsAsInner(obj))
			return false;

		TrackListImpl tl = (TrackListImpl)obj;
		// Ids must match one by one in order, and then the genomes must be equal.
		if (trackIds.size() != tl.trackIds.size())
			return false;
		Iterator<String> otherIds = tl.trackIds.iterator();
		for (String id : trackIds)
		{
			if (!id.equals(otherIds.next()))
				return false;
		}
		if (!genome.equals(tl.genome))
			return false;
		return true;
	}
	
	/**
	 * Resolver callback: ties the track's selection events to this list.
	 */
	public void trackResolved(Track<?> track) 
	{
		track.addListener(trackSelectionListener);
	}

	public void trackRemoved(Track<?> track) 
	{
		track.removeListener(trackSelectionListener);
	}
	
	/**
	 * Forwards each TrackListSelectionEvent from this list to every current track.
	 */
	private ObjectListener createTrackListSelectionListener()
	{
		return new ObjectListener()
		{

			public void eventOccurred(ObjectEvent evt) 
			{
				if (evt instanceof TrackListSelectionEvent)
				{
					for(Track<?> track : getTracks())
						track.trackListSelectionChanged((TrackListSelectionEvent)evt);
				}
			}
			
		};
	}
	/**
	 * Copies a track's selection into the list's: a null region or one without intervals clears
	 * it; otherwise the track, the compatible chromosome and the region are set inside an event
	 * block. A single highlight event is fired after the block ends.
	 */
	private ObjectListener createTrackSelectionListener()
	{
		return new ObjectListener()
		{

			public void eventOccurred(ObjectEvent evt) 
			{
				if (evt instanceof TrackSelectionEvent)
				{
					Track<?> track = ((TrackSelectionEvent) evt).getTrack();
					startEventBlock();
					TrackSelection<?> otherSelection = track.getSelection();
					Region otherRegion = otherSelection.getRegion();
					if (otherRegion == null || !otherRegion.getIntervalIterator().hasNext())
					{
						selection.clear();
					}
					else
					{
						selection.setTrack(track);
						selection.setChromosome(genome.getCompatibleChromosome(otherSelection.getChromosome()));
						selection.setRegion(otherSelection.getRegion());
					}
	
					endEventBlock();
					selection.fireHighlightEvent();
				}
			}
			
		};
	}
	private ObjectListener createVoidTrackSelectionListener()
	{
		return new ObjectListener()
		{

			public void eventOccurred(ObjectEvent evt) 
			{
			}
			
		};
	}

	/**
	 * Passes the current ids and persistence model to the resolver.
	 */
	public void increaseTrackSynchronization()
	{
		trackResolver.increaseTrackSynchronization(trackIds, getPersistenceModel());		
	}
	
	public boolean resolveTrack(String trackId)
	{
		return trackResolver.resolveTrack(trackId);
	}
    
	public void resolveAll()
	{
		trackResolver.resolveAll();
	}

	public boolean hasUnresolvedTracks()
	{
		return trackResolver.hasUnresolvedTracks();
	}

	public void decreaseTrackSynchronization()
	{
		trackResolver.decreaseTrackSynchronization();
	}
	
}
