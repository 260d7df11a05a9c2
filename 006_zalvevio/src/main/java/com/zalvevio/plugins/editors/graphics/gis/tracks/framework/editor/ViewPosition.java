/*
 * Immutable request for where the editor view should go on a chromosome: center on a range, follow
 * a track position, or scale to a range. The private constructor means instances come only from
 * the three factories or getViewPositionWithNewEnds. Equality and hashing use all five fields, so
 * equal requests can be compared or used as keys.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public final class ViewPosition{
	public final Chromosome chromosome;
	public final int start;
	public final int end;
	public final PositionType positionType;
	public final Track<?> track;
	
	/**
	 * Keeps the chromosome, type and track and replaces only the ends.
	 */
	public ViewPosition getViewPositionWithNewEnds(int newStart,int newEnd){
		return new ViewPosition(chromosome, newStart, newEnd, positionType, track);
	}
	
	public enum PositionType{
		/**
		 * center on start-end
		 */
		CENTER, 
		/**
		 * follow track, uses start to set where to position track
		 */
		FOLLOW, 
		/**
		 * scaling to start-end
		 */
		SCALE;
	}
	
	/**
	 * Returns null when the selection has no region. Otherwise start is the minimum of the first
	 * position and end is the maximum of the last, so the span covers the whole region.
	 */
	public static ViewPosition centering(TrackSelection<?> trackSelection){
		if (trackSelection.getRegion()==null){
			return null;
		}
		return new ViewPosition(trackSelection.getChromosome(), trackSelection.getRegion().getFirstPos().getMin(), 
				trackSelection.getRegion().getLastPos().getMax(), PositionType.CENTER, trackSelection.getTrack());	
	}
	
	/**
	 * Start and end are both the active position, and the result is null when none is set.
	 */
	public static ViewPosition following(TrackSelection<?> trackSelection){
		if (trackSelection.getActivePosition()==null){
			return null;
		}
		return new ViewPosition(trackSelection.getChromosome(), 
				trackSelection.getActivePosition().position, trackSelection.getActivePosition().position, PositionType.FOLLOW, trackSelection.getTrack());
	}
	
	/**
	 * A SCALE request with no track attached.
	 */
	public static ViewPosition range(Chromosome chromosome,int start,int end){
		return new ViewPosition(chromosome, start, end, PositionType.SCALE, null);
	}
	
	private ViewPosition(Chromosome chromosome,int start,int end,PositionType positionType,Track<?> track){
		this.chromosome=chromosome;
		this.start=start;
		this.end=end;
		this.positionType=positionType;
		this.track=track;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chromosome == null) ? 0 : chromosome.hashCode());
		result = prime * result + end;
		result = prime * result + ((positionType == null) ? 0 : positionType.hashCode());
		result = prime * result + start;
		result = prime * result + ((track == null) ? 0 : track.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ViewPosition other = (ViewPosition) obj;
		if (chromosome == null) {
			if (other.chromosome != null)
				return false;
		} else if (!chromosome.equals(other.chromosome))
			return false;
		if (end != other.end)
			return false;
		if (positionType != other.positionType)
			return false;
		if (start != other.start)
			return false;
		if (track == null) {
			if (other.track != null)
				return false;
		} else if (!track.equals(other.track))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// positionType is left out of the text.
		return "ViewPosition["+chromosome+", "+start+", "+end+", "+track+"]";
	}
	
}
