/*
 * Listens to an editor's object and, on any field or dirty-state change, queues a TabRefreshTask
 * on the Swing event thread to update that editor's tab icon, title and tooltip.
 */
package com.zalvevio.framework.editor;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.editors.framework.Editor;

import javax.swing.SwingUtilities;

class EditorTabRefresher extends ClcObjectListenerAdapter {

	final EditorTabbedArea tabbedArea;
	final Editor editor;
	
	EditorTabRefresher(final EditorTabbedArea tabbedArea, final Editor editor) {
		this.tabbedArea = tabbedArea;
		this.editor = editor;
	}
	
	@Override
	public void fieldsChanged(ClcObject source, boolean immediate) {
		super.fieldsChanged(source, immediate);
		scheduleTabUpdate();
	}
	
	@Override
	public void dirtyChanged(ClcObject target, boolean isDirty) {
		scheduleTabUpdate();
	}
	
	/**
	 * Each change queues its own task, so a burst of changes updates the tab several times.
	 */
	void scheduleTabUpdate() {
		SwingUtilities.invokeLater(new TabRefreshTask(this));
	}
}
