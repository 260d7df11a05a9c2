/*
 * Centres the tabbed area's split divider. A horizontal split uses half the view's width, and any
 * other orientation uses half its height; with integer division a width of 801 gives 400.
 */
package com.zalvevio.framework.editor;

import javax.swing.JSplitPane;

class SplitLocationUpdater implements Runnable {

	private final EditorTabbedArea tabbedArea;
	private final int orientation;
	
	SplitLocationUpdater(final EditorTabbedArea tabbedArea, final int orientation) {
		this.tabbedArea = tabbedArea;
		this.orientation = orientation;
	}
	
	@Override
	public void run() {
		if(orientation == JSplitPane.HORIZONTAL_SPLIT)
			tabbedArea.splitPane.setDividerLocation(tabbedArea.getView().getWidth() / 2);
		else
			tabbedArea.splitPane.setDividerLocation(tabbedArea.getView().getHeight() / 2);
	}
}
