/*
 * Keeps the tabbed area's editor stack ordered by recency: on each tab selection change the
 * current editor moves to the top.
 */
package com.zalvevio.framework.editor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EditorTabChangeListener implements ChangeListener {

	private final EditorTabbedArea tabbedArea;
	
	EditorTabChangeListener(final EditorTabbedArea tabbedArea) {
		this.tabbedArea = tabbedArea;
	}
	
	@Override
	public void stateChanged(ChangeEvent event) {
		if(tabbedArea.getCurrentEditor() != null && !tabbedArea.ignoreChanges) {
			if(!tabbedArea.getCurrentEditor().isCleanedUp()) {			
				// Removing before pushing keeps each editor in the stack only once; this is
				// skipped for cleaned-up editors and while the area ignores changes.
				tabbedArea.editorStack.removeElement(tabbedArea.getCurrentEditor());
				tabbedArea.editorStack.push(tabbedArea.getCurrentEditor());
			}
		}
	}
}
