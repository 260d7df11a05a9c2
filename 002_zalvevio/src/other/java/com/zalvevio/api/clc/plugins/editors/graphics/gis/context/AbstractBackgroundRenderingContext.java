/*
 * Gives BackgroundRenderingContext subclasses do-nothing defaults: rendering is not reported, and
 * activity updates, endings, stops, exceptions and rendered objects are ignored. The executor, the
 * synchronous flag and activity start are left to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

/** See {@link BackgroundRenderingContext}.*/
public abstract class AbstractBackgroundRenderingContext implements BackgroundRenderingContext{

	@Override
	public boolean reportRendering(){
		return false;
	}

	public void backgroundActivityUpdate(Activity activity){

	}

	@Override
	public void backgroundActivityEnded(Activity activity){

	}

	@Override
	public void stopBackgroundActivity(Activity activity){

	}

	/**
	 * Exceptions passed here are dropped unless a subclass overrides this method.
	 */
	@Override
	public void handleException(Activity activity, TrackDataAccessException ex){

	}

	@Override
	public void objectsRendered(Object... objects){

	}
}
