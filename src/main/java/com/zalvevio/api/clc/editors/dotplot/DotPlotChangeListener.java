package com.zalvevio.api.clc.editors.dotplot;

/**
 * Told when a series of changes to the dot plot settings starts and when it ends, so that
 * drawing can be simplified in between.
 */
public interface DotPlotChangeListener {

	void changeStarting();

	void changeEnding();
}
