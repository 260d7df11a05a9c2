/*
 * Region selection bound to one fixed track, with the selectable length taken from a chromosome
 * that can be swapped but never set to null. Change and highlight notifications are sent as events
 * fired on the selected track itself.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.selection;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.DefaultRegionSelection;

public class SingleTrackSelection extends DefaultRegionSelection<Track<?>> implements TrackSelection<Track<?>>
{

	
	/**
	 * Supplies the length returned by getLength.
	 */
	private Chromosome chromosome;
	
	
	public SingleTrackSelection(Track<?> track, Chromosome chromosome)
	{
		super(track);
		if(chromosome == null) throw new IllegalArgumentException("chromosome cannot be null");
		this.chromosome = chromosome;
	}

	@Override
	public final Chromosome getChromosome() {
		return chromosome;
	}

	@Override
	public final void setChromosome(Chromosome chromosome) {
		if(chromosome == null) throw new IllegalArgumentException("chromosome cannot be null");
		this.chromosome = chromosome;
	}

	@Override
	public Track<?> getTrack() {
		return getObject();
	}
	
	@Override
	public void setTrack(Track<?> track)
	{
		// The track is fixed at construction: passing the same instance is a no-op, and any other
		// reference, even an equal one, throws.
		if(getTrack() != track) throw new IllegalArgumentException("cannot reset track for single track selection");
	}

	@Override
	protected int getLength(Track<?> object) 
	{
		// Ignores the argument; the selectable range is the chromosome length, not the track's.
		return chromosome.getLength();
	}

	@Override
	public void fireSelectionChanged() 
	{
		getObject().fireEvent(new TrackSelectionChangedEvent(getObject()));
	}

	@Override
	public void fireHighlightEvent() 
	{
		getObject().fireEvent(new TrackCenterSelectionEvent(getObject()));
	}


}
