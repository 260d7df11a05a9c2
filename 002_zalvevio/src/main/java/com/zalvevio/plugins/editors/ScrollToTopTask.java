/*
 * Queued by HistoryEditor through invokeLater to move its vertical scroll bar back to the top.
 */
package com.zalvevio.plugins.editors;

class ScrollToTopTask implements Runnable {
	final HistoryEditor editor;

	ScrollToTopTask(HistoryEditor editor) {
		this.editor = editor;
	}

	@Override
	public void run() {
		editor.scrollPane.getVerticalScrollBar().setValue(0);
	}
}
