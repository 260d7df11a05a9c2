/*
 * Adds a "Folder" entry to the new-items menu that creates a named folder inside the container
 * selected in the persistence model navigator. The action is enabled once in init, so it is
 * offered whenever it is enabled, whatever the selection. When run, it asks for a name and
 * requests the container asynchronously, passing a result handler that refreshes the navigator
 * node and selects the new folder.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.persistence.PersistenceContainerResultHandlerEventThread;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class NewFolderAction extends ClcAction {

	private static final long serialVersionUID = -3176608496299153489L;
	public static final String PLUGIN_GROUP = "free";
	public static final String CLASS_KEY = "pmn_new_folder";

	@Override
	public boolean appliesTo(Class<?>[] selectedDataTypes) {
		// The selected data types are ignored, so applicability depends only on the enabled flag
		// that init sets to true.
		return isEnabled();
	}

	@Override
	public String getName() {
		return "Folder";
	}

	@Override
	public String getToolbarDescription() {
		return "New Folder";
	}

	public boolean invokesDialog() {
		return true;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public int getPreferredMenuLocation() {
		return 1;
	}

	@Override
	public String getToolTip() {
		return "Create Folder";
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The mask is the platform's menu shortcut key plus 1, which is the Shift modifier bit, so
		// on Windows the shortcut is Ctrl+Shift+N.
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit
						.getDefaultToolkit().getMenuShortcutKeyMask() + 1));
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));

		// Only this group is registered, and enabling right after means appliesTo returns true
		// from the start.
		StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
		setEnabled(true);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/new_folder");
	}

	protected void execute(ActionEvent event) {
		final Navigator navigator = manager
				.getWorkspaceManager().getCurrentWorkspace().getNavigator(
						"persistencemodel_navigator");
		if (navigator != null) {
			// The persistence navigator becomes the current navigator so the user sees where the
			// folder is created. If it is not found, the method does nothing and shows no message.
			manager.getWorkspaceManager().getCurrentWorkspace()
					.setCurrentNavigator(navigator);
			final PersistenceModelNavigator nav = (PersistenceModelNavigator) navigator;

			final PersistenceNode node = nav.getSelectedContainerNode(true);
			PersistenceNode aux = nav.getSelectedNode(true);

			// The new folder is placed before the selected element when it differs from the target container
			PersistenceStructure auxStructure = null;
			if (aux != null && aux != node) {
				auxStructure = aux.getStructure();
			}

			// A null container node means nothing usable is selected, and the user is told so
			// instead of being prompted for a name.
			if (node != null) {
				String folderName = ClcMessages.showInputDialog(
						manager.getCurrentMainFrame(), "Name of folder:",
						"Create Folder", new String[] { "New Folder", });
				// Null means the dialog was cancelled and an empty string is rejected, so in both
				// cases no folder is created and no message is shown.
				if (folderName != null && !folderName.equals("")) {

					// Recycle bins and the top-level model manager cannot receive folders, and for
					// them the request is dropped without feedback.
					if (node.getStructure() instanceof PersistenceContainer
							&& !(node.getStructure() instanceof RecycleBin) && !(node.getStructure() instanceof PersistenceModelManager)) {
						((PersistenceContainer) node.getStructure())
								.createContainerBefore(
										new PersistenceContainerResultHandlerEventThread() {
											protected void handleResult(
													final PersistenceContainer res) {

												// The new container has no node until the parent is
												// refreshed, so selecting it is deferred to
												// runAfterRefresh. Calling selectChild right away
												// could miss the child.
												nav.refreshNode(node);
												node.runAfterRefresh(new Runnable() {

													@Override
													public void run() {

														node.selectChild(res.getId());

													}

												});
											}

											protected void handleException(
													PersistenceException e) {
												// The persistence error text is appended to the
												// message, and the navigator is left unrefreshed.
												ClcMessages.showError(
														manager
																.getCurrentMainFrame(),
														"Error",
														"Could not create folder. "
																+ e
																		.getMessage());
											}
										}, folderName.trim(), null,
										auxStructure);
					}
				}

			} else {
				ClcMessages
						.showInformation(
								manager.getCurrentMainFrame(),
								"You need to select a folder or location to create a folder",
								"Create Folder"
								);
			}
		}
	}

}
