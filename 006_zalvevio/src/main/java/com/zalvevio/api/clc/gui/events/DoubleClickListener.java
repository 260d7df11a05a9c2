package com.zalvevio.api.clc.gui.events;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * MouseEvent (double-click) handler for implementation in row-specific listener class.
 * In case of double-click, mouseDoubleClicked as of implementation will be invoked.
 *
 * implementation example:
 *
 * 	// listen for double-clicks
 *	rawJTable.addMouseListener(new DoubleClickListener() {
 *		public void mouseDoubleClicked (MouseEvent e) {
 *			// get selected row
 *			int row = rawJTable.getSelectedRow();
 *			// put things you want to do on double-click here
 *		}
 *	});
 *
 */
public abstract class DoubleClickListener extends MouseAdapter {

	/**
	 * To be implemented in the extended class. Executed whenever a double-click is registered.
	 */
	public abstract void mouseDoubleClicked(MouseEvent e);


	/**
	 * The mouseClicked implementation, checking for double-click and left mouse button.
	 */
	public void mouseClicked(MouseEvent e) {
		// Only the second click of a left-button sequence fires. A triple click has count 3 and is
		// ignored, and other buttons never fire.
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			mouseDoubleClicked(e);
		}
	}

}
