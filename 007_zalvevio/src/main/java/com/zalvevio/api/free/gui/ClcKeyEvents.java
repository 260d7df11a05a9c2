package com.zalvevio.api.free.gui;

import java.awt.event.KeyEvent;

/**
 * Keyboard shortcuts. Simplifies reading key events
 */
public class ClcKeyEvents {

	/**
	 * @param keyEvent
	 *            incoming key
	 * @return true if key is a move up
	 */
	public static boolean isMoveUp( KeyEvent keyEvent ) {
		// Alt must be held. Other modifiers are not checked, so Alt+Shift+Up also counts as a move
		// up.
		return keyEvent.isAltDown() && KeyEvent.VK_UP == keyEvent.getKeyCode();
	}

	/**
	 * @param keyEvent
	 *            incoming key
	 * @return true if key is a move down
	 */
	public static boolean isMoveDown( KeyEvent keyEvent ) {
		return keyEvent.isAltDown() && KeyEvent.VK_DOWN == keyEvent.getKeyCode();
	}

	/**
	 * @param keyEvent
	 *            incoming key
	 * @return true if key is a move left
	 */
	public static boolean isMoveLeft( KeyEvent keyEvent ) {
		return keyEvent.isAltDown() && KeyEvent.VK_LEFT == keyEvent.getKeyCode();
	}

	/**
	 * @param keyEvent
	 *            incoming key
	 * @return true if key is a move right
	 */
	public static boolean isMoveRight( KeyEvent keyEvent ) {
		return keyEvent.isAltDown() && KeyEvent.VK_RIGHT == keyEvent.getKeyCode();
	}
}
