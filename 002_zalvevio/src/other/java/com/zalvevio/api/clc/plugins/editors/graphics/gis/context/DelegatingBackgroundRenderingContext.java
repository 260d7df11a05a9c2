/*
 * Wraps another BackgroundRenderingContext and forwards each call to it unchanged. The executor,
 * the synchronous flag, activity start, end and stop, exception handling and rendering reports all
 * come from or go to the delegate.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.concurrent.Executor;

/** See {@link BackgroundRenderingContext}.*/
public class DelegatingBackgroundRenderingContext implements BackgroundRenderingContext{

	/**
	 * Held for the wrapper's whole life; subclasses use it directly to build on the forwarded
	 * behaviour.
	 */
	protected final BackgroundRenderingContext delegate;

	public DelegatingBackgroundRenderingContext(BackgroundRenderingContext delegate){
		this.delegate = delegate;
	}

	@Override
	public Executor getExecutor(){
		return delegate.getExecutor();
	}

	@Override
	public boolean isSynchronous(){
		return delegate.isSynchronous();
	}

	@Override
	public Activity startBackgroundActivity(String name){
		// The Activity returned is the delegate's own, so ending or stopping it through this
		// wrapper reaches the same object.
		return delegate.startBackgroundActivity(name);
	}

	@Override
	public void backgroundActivityEnded(Activity activity){
		delegate.backgroundActivityEnded(activity);
	}

	@Override
	public void stopBackgroundActivity(Activity activity){
		delegate.stopBackgroundActivity(activity);
	}

	@Override
	public void handleException(Activity activity, TrackDataAccessException ex){
		delegate.handleException(activity, ex);
	}

	@Override
	public boolean reportRendering(){
		return delegate.reportRendering();
	}

	@Override
	public void objectsRendered(Object... objects){
		// The varargs array goes to the delegate as it is.
		delegate.objectsRendered(objects);
	}
}
