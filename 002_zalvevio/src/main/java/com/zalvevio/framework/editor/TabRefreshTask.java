/*
 * Copies an editor's current icon, title and tooltip onto its tab, looking up the tab index when
 * the task runs rather than when it was queued.
 */
package com.zalvevio.framework.editor;

class TabRefreshTask implements Runnable {
	
	private final EditorTabRefresher refresher;
	
	TabRefreshTask(final EditorTabRefresher refresher) {
		this.refresher = refresher;
	}
	
	@Override
	public void run() {
		int foundIndex = refresher.tabbedArea.getTabIndexForEditor(refresher.editor);
		// An index of -1, or one past the last tab, means the editor has no tab now, so nothing is
		// changed.
		if(foundIndex < refresher.tabbedArea.tabbedPane.getTabCount() && foundIndex != -1) {
			refresher.tabbedArea.tabbedPane.setIconAt(foundIndex, refresher.tabbedArea.getTabIcon(refresher.editor));
			refresher.tabbedArea.tabbedPane.setTitleAt(foundIndex, refresher.tabbedArea.getTabTitle(refresher.editor));
			refresher.tabbedArea.tabbedPane.setToolTipTextAt(foundIndex, refresher.editor.getTabToolTip());
		}
	}
}
