/*
 * Implements every assembly search callback as a no-op, so inconsistency and low-coverage searches
 * do nothing and lowCoverageSearch never runs runWhenDone.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;

public class SequenceClusterNonInteractiveAssemblySearchListener implements AssemblySearchListener
{
	/**
	 * No implementation
	 */
	public void inconsistencySearchForward()
	{
	}

	/**
	 * No implementation
	 */
	public void inconsistencySearchBackward()
	{
	}

	/**
	 * No implementation
	 */
	public void lowCoverageSearch(int lowCoverageThreshold, Runnable runWhenDone)
	{
	}
}
