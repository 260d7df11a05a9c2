package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse events on the name of an object (such as a sequence) shown in an editor.
 * {@link EditorNameAdapter} implements every method as doing nothing.
 */
public interface EditorNameListener {

	void popup(Object namedObject, MouseEvent event);

	void click(Object namedObject, MouseEvent event);

	void mouseMoved(Object namedObject, MouseEvent event);

	void mouseEntered(Object namedObject, MouseEvent event);

	void mouseExited(Object namedObject, MouseEvent event);
}
