/*
 * Background rendering context for the packed match track. Each activity is a fresh progress
 * measurer, ending or stopping one marks it complete, and data access errors are only logged. The
 * exact-size flag doubles as the synchronous flag, and work runs on the editor's background
 * executor.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.concurrent.Executor;

class ClusterBackgroundContext implements BackgroundRenderingContext
{

	final boolean ensureExactSize;
	final SequenceClusterBlockNode blockNode;
	
	ClusterBackgroundContext(SequenceClusterBlockNode blockNode, boolean ensureExactSize)
	{
		this.blockNode = blockNode;
		this.ensureExactSize = ensureExactSize;
	}
	
	@Override
	synchronized public Activity startBackgroundActivity(String message)
	{
		// The message is not shown; each request gets its own new measurer.
		return new ProgressMeasurer();
	}
	
	@Override
	synchronized public void backgroundActivityEnded(Activity progressView)
	{
		// Progress is set to full before stopping, so the activity reads as complete.
		progressView.setProgress(1);
		progressView.stopProcess();
	}

	
	@Override
	public void stopBackgroundActivity(Activity progressView)
	{
		progressView.setProgress(1);
		progressView.stopProcess();
	}

	
	@Override
	public void handleException(Activity progressView, TrackDataAccessException ex)
	{
		SequenceClusterBlockNode.logger.error("", ex);
	}

	
	@Override
	public boolean isSynchronous()
	{
		return ensureExactSize;
	}

	
	@Override
	public Executor getExecutor()
	{
		return blockNode.editor3.getBackgroundExecutor();
	}

	
	@Override
	public boolean reportRendering()
	{
		return false;
	}

	@Override
	public void objectsRendered(Object ... elems)
	{
	}	
}
