package com.zalvevio.api.clc.graphics;

/**
 * An interface that listens to selection change events.
 */
public interface SelectionListener {

	public void selectionChanged();
}
