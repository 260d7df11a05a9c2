package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

/**
 * Interface to allow for classes to handle messages concerning search.
 * We consider the following three parameters:
 * 1) shortMessage: Short summary of message (e.g. "Searching..." and "No hits found")
 * 2) longMessage: More verbose version (e.g. "Searching... Chromosome 1 (33%)")
 * 3) trackSearchProgress: Information on the progress of the search
 *
 */
public interface TrackSearchMessageHandler {

    /**
     * trackSearchProgress may be null; the side panel passes null with final results and the live
     * progress while searching.
     */
    public void handleMessage(String shortMessage, String longMessage, TrackSearchProgress trackSearchProgress);
}
