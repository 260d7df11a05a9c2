package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to keep track of the first visible row in particular matchtracks.
 */
public interface MatchTrackFirstVisibleRowModel extends TrackSessionViewModel {
	/**
	 * This identifies the track session view model type.
	 */
	String ID = "Matchtrack first visible rows";
	
	/**
	 * Returns an AtomicInteger for the given tracklet, which callers can read and set directly.
	 */
	AtomicInteger getFirstVisibleRow(Tracklet<?> key);
}
