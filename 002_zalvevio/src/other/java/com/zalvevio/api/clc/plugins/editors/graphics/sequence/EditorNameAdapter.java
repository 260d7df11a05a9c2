/*
 * Supplies an EditorNameListener whose popup, click, move, enter and exit callbacks all do
 * nothing, so a subclass overrides only the name events it needs.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import java.awt.event.MouseEvent;

public class EditorNameAdapter implements EditorNameListener {
	public EditorNameAdapter() {
	}

	@Override
	public void popup(Object o, MouseEvent e) {
	}

	@Override
	public void click(Object o, MouseEvent e) {
	}

	@Override
	public void mouseMoved(Object o, MouseEvent e) {
	}

	@Override
	public void mouseEntered(Object o, MouseEvent e) {
	}

	@Override
	public void mouseExited(Object o, MouseEvent e) {
	}
}
