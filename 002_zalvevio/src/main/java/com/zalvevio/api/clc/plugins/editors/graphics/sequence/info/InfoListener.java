package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

/**
 * Listener interface for changes in an InfoProvider.
 * As an InfoProvider may control both color and graph generation we need to be able to listen for
 * for changes in the colors and graph separately.
 */

public interface InfoListener
{

	/**
	 * Called when colors have changed.
	 */

	void colorsChanged();

	/**
	 * Called when the graph has changed.
	 *  
	 * @param mustChangePainting if paintings need to change
	 */

	void graphChanged(boolean mustChangePainting);

	/**
	 * Called before a normal color or graph change happens.
	 * If multiple events are to take place they must not be fired
	 * separately but usually changeStarting is called once at the beginning
	 * of the events and changeEnding is called once at the end of the
	 * events.
	 *
	 * It is not allowed to start a new set of events before the former
	 * set has completed.
	 */
	void changeStarting();

	/** Called at the end of a change.
	 @see #changeStarting()
	 */

	void changeEnding();
}
