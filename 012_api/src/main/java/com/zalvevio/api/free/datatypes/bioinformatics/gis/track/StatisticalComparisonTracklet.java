package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

/**
 * The feature count below is an Integer, so it can be null when the count is not known.
 */
public interface StatisticalComparisonTracklet extends Tracklet<StatisticalComparisonTrackItem> {
	
	/**
	 * Narrowed so the owning track is a StatisticalComparisonTrack.
	 */
	@Override
	public StatisticalComparisonTrack getTrack();
	
	/**
	 * Indicates how many features the tracklet includes, if known
	 * without decoding the tracklet data
	 * 
	 */
	 
	public Integer getFeatureCountIfKnown();

}
