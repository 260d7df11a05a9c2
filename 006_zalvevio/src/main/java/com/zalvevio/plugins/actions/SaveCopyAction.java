/*
 * Provides the Save a Copy action, listed in both menu and toolbar. It saves the outermost
 * container object of each current object through SaveAsPanel.doSave, with no save handler and no
 * lock. Its enabled state tracks whether the current container is an Editor: a container listener
 * updates it, and a deferred check after init sets it once.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SaveCopyAction extends ClcAction {
	private static final long serialVersionUID = -8401435253246072793L;

	public SaveCopyAction() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
	 */
	public boolean appliesTo(Class<?>[] types) {
		// Applicability mirrors the enabled state kept by the container listener.
		return isEnabled();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.FILE_CLOSE_GROUP
		.addAction(this);
		manager.getWorkspaceManager()
		.addCurrentContainerListener(
				new CurrentContainerListener() {

					public void currentContainerChanged(
							CurrentObjectsContainer oldContainer,
							CurrentObjectsContainer newContainer) {
						// Any Editor enables the action; canSave() is not consulted here.
						setEnabled(newContainer != null && newContainer instanceof Editor);
					}

				});
		// Deferred to the Swing event thread, this sets the initial enabled state from the current
		// container. Without it the action keeps its default state until the first container
		// change.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setEnabled(manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor);
			}
		});

	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
	 */
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/save_blue");
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
	 */
	public String getName() {
		return "Save a Copy";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
	 */
	public double getVersion() {
		return 1.0;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey()
	 */
	public String getClassKey() {
		return "save_copy_action";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
	 */
	protected void execute(ActionEvent e) {

		// Takes every object of the current container in the current workspace.
		ClcObject[] currentObjects = getManager().getWorkspaceManager()
		.getCurrentWorkspace().getCurrentContainerManager()
		.getCurrentContainer().getCurrentObjects();
		for (int i = 0; i < currentObjects.length; i++) {
			ClcObject currentObject = currentObjects[i];
			// Climbs the container chain to the top. For example, an object inside A, which sits
			// inside B, leads to B being saved.
			while (currentObject.getContainerObject() != null) {
				currentObject = currentObject.getContainerObject();

			}
			// The handler is null and the boolean result is ignored, so nothing follows the save
			// here.
			SaveAsPanel.doSave(this.manager.getCurrentMainFrame(), currentObject, this.manager, null);
		}
	}

	public boolean invokesPopup() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	public int getPreferredMenuLocation() {
		return 45;
	}

	public boolean isInToolBar() {
		return true;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

}
