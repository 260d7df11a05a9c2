/*
 * Adds auto-hiding to popup menus: a menu closes itself when the window holding its invoker loses
 * focus. Each time the menu is about to show, a window focus listener is put on that window; when
 * the menu is about to hide, the same listener is taken off again. The static method lets any
 * JPopupMenu get this behaviour, and both constructors apply it to themselves.
 */
package com.zalvevio.api.free.gui.components;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An extension of JPopupMenu that has some special features
 *
 */
public class ClcPopupMenu extends JPopupMenu {
	/**
	 * Creates an instance 
	 */
	public ClcPopupMenu() {
		super();
		init();
	}

	/**
	 * Creates an instance
	 */
	public ClcPopupMenu(String label) {
		super(label);
		init();
	}

	private void init() {
		hideOnWindowLostfocus(this);
	}

	public static void hideOnWindowLostfocus(final JPopupMenu menu) {
		menu.addPopupMenuListener(new PopupMenuListener(){
			// Holds the focus listener added at the last show, so the hide callback can remove
			// that same instance.
			WindowFocusListener focusListener;

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				final Window window = getWindow(menu);
				// With no invoker there is no window, so nothing is added and the previous
				// listener reference is kept.
				if (window==null) {
					return;
				}
				focusListener = new WindowFocusListener(){
					public void windowGainedFocus(WindowEvent e) {
					}

					public void windowLostFocus(WindowEvent e) {
						menu.setVisible(false);
						// The listener removes itself after hiding the menu, so one focus loss
						// acts once.
						window.removeWindowFocusListener(this);
					}
				};
				window.addWindowFocusListener(focusListener);
			}

			private Window getWindow(JPopupMenu menu) {
				Component invoker = menu.getInvoker();
				if (invoker==null) {
					return null;
				}
				Window window = SwingUtilities.getWindowAncestor(invoker);
				return window;
			}


			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// The window is found again from the invoker rather than stored.
				Window window = getWindow(menu);
				if (window==null) {
					return;
				}
				window.removeWindowFocusListener(focusListener);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}
}
