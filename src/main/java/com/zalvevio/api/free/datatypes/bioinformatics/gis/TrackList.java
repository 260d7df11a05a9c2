package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Collection;
import java.util.List;

/**
 * An ordered list of tracks on a common genome, shown together.
 */
public interface TrackList extends ClcObject, Iterable<Track<?>> {

	/**
	 * The tracks, in order.
	 */
	public List<Track<?>> getTracks();

	/**
	 * Tells the list that one of its tracks has changed.
	 */
	public void trackUpdated();

	/**
	 * The genome of the tracks.
	 */
	public Genome getGenome();

	/**
	 * The number of tracks.
	 */
	public int size();

	/**
	 * Adds a track at the end. Returns false if it is in the list already.
	 */
	public boolean add(Track<?> track);

	/**
	 * Adds a track at the given position. Returns false if it is in the list already.
	 */
	public boolean add(Track<?> track, int index);

	/**
	 * Moves the track at fromIndex to toIndex.
	 */
	public void move(int fromIndex, int toIndex);

	/**
	 * Adds the tracks at the end, in the collection's order.
	 */
	public void addAll_2(Collection<? extends Track<?>> tracks);

	/**
	 * The position of the track in the list, or -1.
	 */
	public int indexOf(Track<?> track);

	/**
	 * The selection of the track list.
	 */
	public TrackSelection<TrackList> getSelection();

	/**
	 * While the track synchronization count is above zero, the tracks of the list are kept
	 * synchronized with it; each increase must be matched by a decrease.
	 */
	public void increaseTrackSynchronization();

	public void decreaseTrackSynchronization();
}
