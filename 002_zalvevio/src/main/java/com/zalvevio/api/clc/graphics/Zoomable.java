package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.free.editors.framework.ZoomType;

/**
 *  Interface for classes that support zooming
 */
public interface Zoomable {

	/**
	 * Check if the zoom change is supported for this canvas. <br>
	 * Note that not all analyses supports zooming and that in most cases the
	 * correct answer to this question is false.
	 * @param type the type of zoom to perform
	 * @return true if the zooming can be done, false otherwise
	 */
	boolean canZoom(ZoomType type);

	/**
	 * Check if the zoom can be done now.
	 * @param type the type of zoom to perform
	 * @return true if the zooming can be done, false otherwise
	 */
	boolean canZoomNow(ZoomType type);
	/**
	 * Perform a change in zoom level
	 * @param type to change the zoom in relation to
	 */
	void doZoom(ZoomType type);

	/**
	 * Check if zooming to a specific level is supported.
	 * @return true if zooming to a level can be obtained, false otherwise
	 */
	boolean canDoZoomTo();

	/**
	 * Get the current zoom level. The value should be in the range [0.0, 1.0].
	 * A return value of NaN means no zooming is supported.
	 * @return the zoom level or NaN
	 */
	double getCurrentZoom();

	/**
	 * Zoom to a specific level.
	 * This must be preceded with a call to canDoZoomTo() which may return false
	 * if zooming is not supported.
	 * @param level in the range [0.0, 1.0] to zoom to.
	 */
	void zoomTo(double level);

	/**
	 * Register a listener which will be notified of changes in the zoom.
	 * Note that the current zoom level depends on the size of the window and therefore
	 * may change on window resize.
	 * @param listener to add
	 */
	void addZoomListener(ZoomListener listener);

	/**
	 * Remove a zoom listener.
	 * @param listener to remove.
	 *
	 */
	void removeZoomListener(ZoomListener listener);

	/**
	 * zoomChanged can fire without any doZoom or zoomTo call, because the current zoom depends on
	 * window size. After canZoomNowChanged, listeners should ask canZoomNow again instead of
	 * relying on earlier answers.
	 */
	interface ZoomListener {
		/**
		 * Will be called when a change in zoom occurs
		 */
		void zoomChanged();

		/**
		 * Called when the status of possible changes to the
		 * zoom levels changes
		 */
		void canZoomNowChanged();
	
	}

}
