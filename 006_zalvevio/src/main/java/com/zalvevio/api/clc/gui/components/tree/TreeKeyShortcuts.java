/*
 * Classifies key events for tree navigation: the right arrow on main or keypad means expand, and
 * the left arrow means collapse.
 */
package com.zalvevio.api.clc.gui.components.tree;

import java.awt.event.KeyEvent;

public class TreeKeyShortcuts {

	public static boolean isExpand(KeyEvent e) {
		int keyCode = e.getKeyCode();
		return KeyEvent.VK_KP_RIGHT == keyCode || KeyEvent.VK_RIGHT == keyCode;
	}

	public static boolean isCollapse(KeyEvent e) {
		int keyCode = e.getKeyCode();
		return KeyEvent.VK_KP_LEFT == keyCode || KeyEvent.VK_LEFT == keyCode;
	}

}
