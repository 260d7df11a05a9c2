package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

/**
 * Interface for handling the result from a track search.
 *
 */
public interface TrackSearchResultHandler {

	/**
	 * The side panel's implementation moves the result to the Swing event thread before using it.
	 */
	public void handleResult(TrackSearchResult trackSearchResult);
	
}
