package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * Presentation model object which handles the rendering of the tracks of a chromosome in a track list.
 *
 * @see TrackListChromosomeRenderer
 * @see TrackListChromosomeNode
 */
public interface TrackListChromosomeRendererPresentationModel extends Cleanupable {
	
	/**
	 * Lays out the renderer at the given scale.
	 */
	void layout(TrackListChromosomeRenderer renderer, double scale);
	
	/**
	 * Renders the given range onto the renderer.
	 */
	DrawingResult render(TrackListChromosomeRenderer renderer, boolean drawFocusStamp, DrawingLayer layer,
			int start, int end);
	
	/**
	 * Get the height model of track at index.
	 *
	 * @param index the index of interest
	 * @return the height model or {@code null} if it does not exist
	 */
	HeightModel getHeightModelAtIndex(int index);
	
	/**
	 * Set the drag node for reordering of Tracks.
	 *
	 * @param index the proper index to move
	 */
	void setDragNode(int index);
	
	/**
	 * Set the index of the intersection line.
	 *
	 * @param index the index where dropped tracks would be inserted
	 */
	void setDropNodeIntersection(int index);
	
	/**
	 * Adds tracks from drag and drop operation to the track list.
	 *
	 * @param tracks list of tracks that are dropped
	 * @param index  the position where the tracks are inserted
	 */
	void tracksDropped(Track<?>[] tracks, int index);
	
	/**
	 * Get the Track for the index specified.
	 *
	 * @param index the proper index to get the track from
	 * @return the Track (or null) from the given index
	 */
	Track<?> getTrackForIndex(int index);
	
	/**
	 * The reference which the tracks are on.
	 *
	 * @return the genome
	 */
	Genome getGenome();
}
