/*
 * Holds a region selection over a track list, tied to one non-null chromosome and at most one
 * track. The selectable length comes from the chromosome. Changing the track, or calling either
 * fire method, sends an event through the wrapped track list. Clearing drops the track as well as
 * the inherited region.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.DefaultRegionSelection;

public class ChromosomeTrackSelection extends DefaultRegionSelection<TrackList> implements TrackSelection<TrackList> {

	/**
	 * Never null, because both the constructor and the setter reject null, so getLength can use it
	 * without a check.
	 */
	private Chromosome chromosome;
	/**
	 * Null means no track is selected; both setTrack(null) and clear set it back to null.
	 */
	private Track<?> track=null;


	public ChromosomeTrackSelection(TrackList trackList, Chromosome chromosome) {
		super(trackList);
		if (chromosome == null)
			throw new IllegalArgumentException("chromosome cannot be null");
		this.chromosome = chromosome;
	}

    @Override
    public Chromosome getChromosome() {
        return chromosome;
    }

	/**
	 * Unlike setTrack, changing the chromosome fires no event, although it changes the length that
	 * getLength reports.
	 */
	public void setChromosome(Chromosome chromosome) {
		if (chromosome == null)
			throw new IllegalArgumentException("chromosome cannot be null");
		this.chromosome = chromosome;
	}

	public Track<?> getTrack() {
		return track;
	}

	/**
	 * Null is accepted and deselects the track; listeners are notified in both cases.
	 */
	public void setTrack(Track<?> track){
		this.track = track;
		fireSelectionChanged();
	}

	/**
	 * The event goes to the wrapped track list (getObject) and carries that list as its source.
	 */
	public void fireSelectionChanged() {
		getObject().fireEvent(new TrackListSelectionChangedEvent(getObject()));
	}

	public void fireHighlightEvent() {
		getObject().fireEvent(new TrackListCenterSelectionEvent(getObject()));
	}

    /**
     * The length is taken from the chromosome alone; the track list argument is ignored.
     */
    @Override
    protected int getLength(TrackList trackList) {
        return this.chromosome.getLength();
    }

	@Override
	public void clear() {
		// Resetting the track here fires no event of its own, unlike setTrack.
		this.track=null;
		super.clear();
	}

}
