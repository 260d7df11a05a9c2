/*
 * Final step of the deferred popup: shows the menu over the tab pane at the original click
 * position.
 */
package com.zalvevio.framework.editor;

class ShowPopupTask implements Runnable {
		
	private final PopupShower shower;
	
	ShowPopupTask(final PopupShower shower) {
		this.shower = shower;
	}
	
	@Override
	public void run() {
		shower.popup.show(shower.mouseListener.tabbedArea.tabbedPane, shower.event.getX(), shower.event.getY());
	}
}
