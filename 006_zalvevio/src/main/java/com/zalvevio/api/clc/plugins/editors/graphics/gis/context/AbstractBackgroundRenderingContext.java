/*
 * Supplies no-op callbacks for activity updates, endings, stops, exceptions and rendered objects,
 * leaving the executor, synchronous flag and activity start of BackgroundRenderingContext to
 * subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.context;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

public abstract class AbstractBackgroundRenderingContext implements BackgroundRenderingContext {

 		
 	public void backgroundActivityUpdate( Activity activity ) {
 		
 	}
 	
 	@Override
 	public void backgroundActivityEnded( Activity activity ) {
 		
 	}
 	
 	@Override
 	public void stopBackgroundActivity( Activity activity ) {
 		
 	}
 	
 	@Override	
 	public void handleException( Activity activity, TrackDataAccessException e ) {
 		
 	}
 	
 	/**
 	 * Returns false, in line with objectsRendered below discarding whatever it is given.
 	 */
 	@Override
 	public boolean reportRendering() {
 		return false;
 	}
 	
 	@Override
 	public void objectsRendered( Object ... objects ) {
 		
 	}	
 }
