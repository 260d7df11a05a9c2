/*
 * Relays editor area switches to the WorkspaceController, handing over both the new and the old
 * area.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;

/*
 *
 * The EditorAreaListener only forwards editor area changes to the
 * WorkspaceController.
 *
 */
class EditorAreaListener implements WorkspaceEditorAreaListener {
	final WorkspaceController controller;
	
	EditorAreaListener(final WorkspaceController controller) {
		this.controller = controller;
	}
	
	/**
	 * Both areas pass straight through in the same order, new first and old second.
	 */
	public void currentEditorAreaChanged(final EditorArea newArea, final EditorArea oldArea) {
		controller.editorAreaChanged(newArea, oldArea);
	}
	
}
