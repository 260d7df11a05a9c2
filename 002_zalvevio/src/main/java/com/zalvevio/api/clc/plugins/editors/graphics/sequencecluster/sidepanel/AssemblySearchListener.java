package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel;

/**
 * Implementations handle the side panel's inconsistency and low-coverage searches.
 */
public interface AssemblySearchListener {
	void inconsistencySearchForward();

	void inconsistencySearchBackward();

	/** Searches for positions with less coverage than minCoverage */
	void lowCoverageSearch(int minCoverage, Runnable procedure);
}
