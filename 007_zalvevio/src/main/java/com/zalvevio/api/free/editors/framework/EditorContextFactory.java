package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Create an editor context for a given workbench manager and workspace.
 * 
 */
public interface EditorContextFactory {
	/**
	 * Interface fields are implicitly static final, so this is one shared factory. Each call still
	 * builds a new WorkbenchEditorContext.
	 */
	public static EditorContextFactory WORKBENCH = new EditorContextFactory() {

		@Override
		public EditorContext createContext(WorkbenchManager wbm, Workspace ws) {
			return new WorkbenchEditorContext(wbm, ws);
		}

	};

	public EditorContext createContext(WorkbenchManager wbm, Workspace workspace);
}
