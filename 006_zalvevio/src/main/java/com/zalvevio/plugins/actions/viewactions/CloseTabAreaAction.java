/*
 * Menu action with mnemonic T that closes every editor in the current editor area (the tab group)
 * after saving dirty objects. The enabled state is recomputed from two listeners: an editor-area
 * change passes the new area directly, while a current-container change looks up the current area
 * itself. execute saves, unzooms, empties the area, merges its parent split if it became empty,
 * and clears the current editor when the area that is now current has no editors.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class CloseTabAreaAction extends ClcAction {

	private static final long serialVersionUID = -7977626797953741831L;
	public static final String PLUGIN_GROUP="free";
	private WorkbenchManager manager;

	@Override
	public boolean appliesTo(Class<?>[] types) {
		return this.isEnabled();
	}

	/**
	 * Initialised to false; while it is true, updateEnabled keeps the action disabled.
	 */
	private boolean zoomed = false;

	@Override
	public void init(WorkbenchManager manager) {

		super.init(manager);
		this.manager = manager;
		StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);

		this.putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_T);

		this.setEnabled(false);

		this.manager.getWorkspaceManager().addEditorAreaListener(new WorkspaceEditorAreaListener() {
			public void currentEditorAreaChanged(EditorArea oldArea, EditorArea newArea) {
				updateEnabled(newArea);

			}
		});
		this.manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
			public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
				EditorArea area = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
				updateEnabled(area);

			}
		});
	}

	public ClcIcon createIcon() {

		return new DefaultClcIcon("actions/close_tabarea");
	}

	private void updateEnabled(EditorArea newArea) {
		// All three conditions must hold: not zoomed, an area exists, and the current container is
		// an Editor. For example, a null new area from the listener disables the action even while
		// an editor is current.
		this.setEnabled(!zoomed && newArea != null && getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer() instanceof Editor);
	}

	public String getName() {
		return "Close Tab Group";
	}

	public double getVersion() {

		return 1.00;
	}

	@Override
	public String getClassKey() {

		return "closeallviews_action";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 11;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	protected void execute(ActionEvent e) {

		boolean saved = manager.getWorkspaceManager().getCurrentWorkspace().saveAllDirtyObjects(false,true,true,true,null);
		// If saving reports false, nothing is closed and the view stays zoomed, because the unzoom
		// comes after this check.
		if (!saved) return;

		EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();

		if (curArea != null) {
			manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
			curArea.removeAllEditors(true);
			if (curArea.getParentArea() != null) {
				curArea.getParentArea().fusionateIfEmpty();
			}
		}

		// The current editor area is fetched again here instead of reusing curArea; if it has no
		// editors, the editor manager's current editor is reset to null.
		if (manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getEditorList().size() == 0) {
			manager.getEditorManager().setCurrentEditor(null);
		}


	}


}
