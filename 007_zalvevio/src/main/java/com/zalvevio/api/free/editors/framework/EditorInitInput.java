package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * <p> A collection of input parameters to an editor, only to the extent they are required
 * for constructing the editor. Subsequent changes to e.g. the workspace should be handled
 * using the specific interfaces provided by the editor.
 */
public class EditorInitInput {

	private final WorkbenchManager manager;

	private final ClcObject[] objects;

	private final Workspace editorWorkspace;

	private final GroupedEditorsContext groupedEditorsContext;

	private EditorInitInput(final WorkbenchManager manager, final ClcObject[] objects, final Workspace editorWorkspace,
			final GroupedEditorsContext groupedEditorsContext) {
		super();
		this.manager = manager;
		this.objects = objects;
		this.editorWorkspace = editorWorkspace;
		this.groupedEditorsContext = groupedEditorsContext;
	}

	public WorkbenchManager getManager() {
		return manager;
	}

	public ClcObject[] getObjects() {
		return objects;
	}

	public Workspace getEditorWorkspace() {
		return editorWorkspace;
	}

	public GroupedEditorsContext getGroupedEditorsContext() {
		return groupedEditorsContext;
	}

	public static Builder begin() {
		return new Builder();
	}

	/**
	 * Builder class which makes it possible to build an EditorInitInput stepwise and is capable of assigning values from
	 * other inputs (e.g. other editor instances).
	 */
	public static class Builder {

		private WorkbenchManager manager;
		private ClcObject[] objects;
		private Workspace editorWorkspace;
		private GroupedEditorsContext groupedEditorsContext = new DefaultGroupedEditorsContext();

		public Builder manager(final WorkbenchManager manager) {
			this.manager = manager;
			return this;
		}

		public Builder objects(final ClcObject... objects) {
			this.objects = objects;
			return this;
		}

		public Builder editorWorkspace(final Workspace editorWorkspace) {
			this.editorWorkspace = editorWorkspace;
			return this;
		}

		public Builder managerAndWorkspace(final WorkbenchManager manager) {
			manager(manager);
			editorWorkspace(manager.getWorkspaceManager().getCurrentWorkspace());
			return this;
		}

		public Builder groupedEditorsContext(final GroupedEditorsContext groupedEditorsContext) {
			this.groupedEditorsContext = groupedEditorsContext;
			return this;
		}

		public Builder inheritFrom(final Editor editor) {
			managerAndWorkspace(editor.getManager());
			objects(editor.getCurrentObjects());
			groupedEditorsContext(editor.getGroupedEditorsContext());
			return this;
		}

		public EditorInitInput finish() {
			if (manager == null) {
				throw new IllegalStateException("A workbench manager must be set");
			}
			if (objects == null) {
				throw new IllegalStateException("Input objects must be set");
			}
			return new EditorInitInput(manager, objects, editorWorkspace, groupedEditorsContext);
		}

	}

}
