package com.zalvevio.api.free.datatypes.bioinformatics.gis.selection;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RegionSelection;

/**
 * A selected region on a chromosome of a track, or of a track list.
 *
 * @param <C>
 *          the object selected on: a track or a track list
 */
public interface TrackSelection<C extends ClcObject> extends RegionSelection<C> {

	/**
	 * The chromosome the selected region is on.
	 */
	public Chromosome getChromosome();

	public void setChromosome(Chromosome chromosome);

	/**
	 * The track selected on.
	 */
	public Track<?> getTrack();

	public void setTrack(Track<?> track);
}
