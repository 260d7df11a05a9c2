package com.zalvevio.api.free.editors.framework;

/**
 * Class that denotes the different ways to zoom.
 */
public final  class ZoomType {

	/**
	 * Zoom in
	 */
	public static final ZoomType ZOOM_IN = new ZoomType("Zoom in" );
	/**
	 * Zoom out
	 */
	public static final ZoomType ZOOM_OUT = new ZoomType("Zoom out" );
	
	/**
	 * Zoom max
	 */
	public static final ZoomType ZOOM_MAX = new ZoomType("Zoom max" );

	/**
	 * Zoom fit
	 */
	public static final ZoomType ZOOM_FIT = new ZoomType("Zoom fit" );
	/**
	 * Zoom selection
	 */
	public static final ZoomType ZOOM_SELECTION = new ZoomType("Zoom to selection" );
	
	private final String name;
	
	private ZoomType(String nm){
		name=nm;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
