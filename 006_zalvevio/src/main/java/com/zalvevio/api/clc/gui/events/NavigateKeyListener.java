/*
 * Base key listener that maps the arrow keys, on main or keypad, to four navigation hooks. The
 * hooks are empty by default, so subclasses override only the directions they need.
 */
package com.zalvevio.api.clc.gui.events;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public abstract class NavigateKeyListener extends KeyAdapter {

	/**
	 * The keyPressed implementation, checking for up, down, left and right.
	 */
	public void keyPressed(KeyEvent e) {

		/* up */
		int keyCode = e.getKeyCode();
		// These are separate ifs, but a key code matches at most one direction, so each press runs
		// one hook.
		if (KeyEvent.VK_UP == keyCode || KeyEvent.VK_KP_UP == keyCode) {
			navigateUp(e);
		}

		/* down */
		if (KeyEvent.VK_DOWN == keyCode || KeyEvent.VK_KP_DOWN == keyCode) {
			navigateDown(e);
		}

		/* left */
		if (KeyEvent.VK_LEFT == keyCode || KeyEvent.VK_KP_LEFT == keyCode) {
			navigateLeft(e);
		}

		/* right */
		if (KeyEvent.VK_RIGHT == keyCode || KeyEvent.VK_KP_RIGHT == keyCode) {
			navigateRight(e);
		}

	}

	public void navigateUp(KeyEvent e) {
	}

	public void navigateDown(KeyEvent e) {
	}

	public void navigateLeft(KeyEvent e) {
	}

	public void navigateRight(KeyEvent e) {
	}

}
