package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import java.awt.event.MouseEvent;

/**
 * An adapter (empty implementation of methods) of {@link EditorNameListener}.
 * <p>
 * This is a convenience class that greatly reduces code for the (common) case when
 * you are only interested in a single (or few) events from a
 * {@link EditorNameListener}.
 */
public class EditorNameAdapter implements EditorNameListener {
	/**
	 * Every method here does nothing. A subclass overrides only the events it needs.
	 */
	@Override
	public void popup(final Object namedObject, final MouseEvent event) {
	}

	@Override
	public void click(final Object namedObject, final MouseEvent event) {
	}

	@Override
	public void mouseMoved(final Object namedObject, final MouseEvent event) {
	}

	@Override
	public void mouseEntered(final Object namedObject, final MouseEvent event) {
	}

	@Override
	public void mouseExited(final Object namedObject, final MouseEvent event) {
	}
}
