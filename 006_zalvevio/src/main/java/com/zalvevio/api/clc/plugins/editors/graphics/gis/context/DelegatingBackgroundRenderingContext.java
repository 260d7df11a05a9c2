/*
 * Forwards each BackgroundRenderingContext call unchanged to a wrapped context, so a subclass can
 * override single steps of background rendering while the executor, activities and rendering
 * reports stay with the delegate.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

import java.util.concurrent.Executor;

public class DelegatingBackgroundRenderingContext implements BackgroundRenderingContext {

	
	protected final BackgroundRenderingContext delegate;

	
	public DelegatingBackgroundRenderingContext( BackgroundRenderingContext delegate ) {
		this.delegate = delegate;
	}

	@Override
	public Executor getExecutor() {
		return this.delegate.getExecutor();
	}

	@Override
	public boolean isSynchronous() {
		return this.delegate.isSynchronous();
	}

	/**
	 * The Activity returned comes from the delegate and is the one later passed back to ended,
	 * stop and handleException.
	 */
	@Override
	public Activity startBackgroundActivity( String actvityName ) {
		return this.delegate.startBackgroundActivity( actvityName );
	}

	@Override
	public void backgroundActivityEnded( Activity activity ) {
		this.delegate.backgroundActivityEnded( activity );
	}

	@Override
	public void stopBackgroundActivity( Activity activity ) {
		this.delegate.stopBackgroundActivity( activity );
	}

	@Override
	public void handleException( Activity activity, TrackDataAccessException e ) {
		this.delegate.handleException( activity, e );
	}

	/**
	 * The varargs array is passed on as the array itself, not wrapped as a single element.
	 */
	@Override
	public void objectsRendered( Object ... objects ) {
		this.delegate.objectsRendered( objects );
	}
	
	@Override
	public boolean reportRendering() {
		return this.delegate.reportRendering();
	}
	

}
