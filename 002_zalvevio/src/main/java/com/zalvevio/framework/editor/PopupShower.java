/*
 * Holds a tab context menu together with the mouse event that raised it. When run, it defers once
 * more by queuing a ShowPopupTask, so the menu appears two event-queue passes after the click.
 */
package com.zalvevio.framework.editor;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class PopupShower implements Runnable {

	final JPopupMenu popup;
	final MouseEvent event;
	final EditorTabMouseListener mouseListener;
	
	PopupShower(final EditorTabMouseListener mouseListener, final JPopupMenu popup, final MouseEvent event) {
		this.mouseListener = mouseListener;
		this.popup = popup;
		this.event = event;
	}
	
	@Override
	public void run() {
		SwingUtilities.invokeLater(new ShowPopupTask(this));
	}
}
