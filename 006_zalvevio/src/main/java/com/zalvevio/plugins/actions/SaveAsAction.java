/*
 * Provides the Save As action, offered in the menu only. It is enabled only while the current
 * container is an Editor whose canSave() is true, and when run it saves the current editor's
 * object under a new name through SaveAsPanel.doSave. Before saving it takes a reader lock on the
 * object and creates a busy window; the save handler's callbacks release that lock and dispose
 * that window, or the lock is released at once when doSave returns false. After a successful save
 * the handler builds a new editor of the same class for the saved object, swaps it in for the old
 * one and then restores the old editor's user state.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Open a 'save as' dialog
 *
 */
public class SaveAsAction extends ClcAction {

	private static final long serialVersionUID = 8786298512603686589L;

	public static final String PLUGIN_GROUP = "free";

	public SaveAsAction() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
	 */
	public boolean appliesTo(Class<?>[] types) {
		// The type list is ignored; applicability follows the enabled state kept by updateEnabled.
		return isEnabled();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Mnemonic A, with the accelerator set to the menu shortcut mask plus Shift plus S.
		putValue("MnemonicKey", KeyEvent.VK_A);
		putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_S,  MENU_SHORTCUT_KEY_MASK + InputEvent.SHIFT_DOWN_MASK));
		StaticActionGroupDefinitions.FILE_CLOSE_GROUP
		.addAction(this);
		// Starts disabled and stays so until the first container change triggers updateEnabled.
		setEnabled(false);
		manager.getWorkspaceManager()
		.addCurrentContainerListener(
				new CurrentContainerListener() {

					public void currentContainerChanged(
							CurrentObjectsContainer oldContainer,
							CurrentObjectsContainer newContainer) {
						// Reads the current container from the workspace manager rather than using
						// newContainer.
						updateEnabled();
					}

				});
	}

	/**
	 * Enables only for an Editor that reports canSave(); a null container fails the instanceof
	 * test and disables the action.
	 */
	private void updateEnabled() {
		CurrentObjectsContainer container = this.manager
		.getWorkspaceManager().getCurrentObjectsContainer();
		setEnabled(container instanceof Editor && ((Editor) container).canSave());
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
		return "Save As";
	}

	public boolean invokesDialog() {
		return true;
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
		return "save_as_action";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
	 */
	protected void execute(ActionEvent e) throws PersistenceException {
		// With no current editor the action does nothing.
		final Editor curEditor = this.manager.getEditorManager()
		.getCurrentEditor();
		if (curEditor != null) {
			// Captured before the dialog opens so it can be handed to the replacement editor
			// later.
			final Serializable settings = curEditor.getUserState();
			ClcObject edObject = curEditor.getObject();
			// An object that has a container object is replaced by the result of its
			// createObject() before saving.
			if (edObject.getContainerObject() != null) {
				edObject = edObject.createObject();
			}
			// acquire a reader lock on the object
			final PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(
					Collections.singletonList(edObject),
					"Object is being saved", this);
			// If any object failed to lock, the user gets a warning and neither the dialog nor the
			// busy window is shown.
			if (readerLock.getNotLocked().size() > 0) {
				// Could not acquire lock => no reason to continue
				String message = readerLock.getNotLockedMessage("be saved");
				ClcMessages.showWarning(this.manager
						.getCurrentMainFrame(), message
						+ "\nTry saving again later.",
						"Could not save object");
				return;
			}

			// The same Activity is given to the BusyWindow and to doSave.
			Activity activity = new ProgressMeasurer();
			final BusyWindow bwin = new BusyWindow("Saving...", this.manager
					.getCurrentMainFrame(), false, activity);
			// The handler's callbacks, not this method, own releasing the lock and disposing the
			// window once saving starts.
			boolean res = SaveAsPanel
			.doSave(
					this.manager.getCurrentMainFrame(),
					edObject,
					this.manager,
					new CanSaveObject.SaveHandler() {
						@Override
						public void objectSaved(ClcObject obj) {
							// The superclass handling runs first, before the editor swap.
							super.objectSaved(obj);
							// The new editor is created reflectively through the no-argument
							// constructor of the old editor's class. If that fails, the exception
							// is caught below.
							Editor newEditor = null;
							try {
								// create editor and open the editor
								newEditor = (Editor) curEditor
								.getClass()
								.getDeclaredConstructor().newInstance();
								newEditor.init(
										SaveAsAction.this.manager,
										new ClcObject[] { obj },
										curEditor
										.getWorkspace());
								// The new editor takes the old editor's place in the editor area
								// that currently holds it.
								SaveAsAction.this.manager
								.getWorkspaceManager()
								.getCurrentWorkspace()
								.getEditorAreaForEditor(
										curEditor)
										.replaceEditor(
												curEditor,
												newEditor,
												true);
								// restore settings for
								// the new editor but
								// wait for editor to
								// open fully
								final Editor theNewEditor = newEditor;
								// Restores the user state captured before saving.
								SwingUtilities
								.invokeLater(new Runnable() {
									public void run() {
										theNewEditor
										.setUserState(settings);
									}
								});
							} catch (Exception exception) {
								// A partly initialised editor is cleaned up before the error
								// dialog is shown by the handler registered for the exception's
								// class.
								if (newEditor != null) {
									newEditor
									.cleanup();
								}
								((GuiExceptionHandler) SaveAsAction.this.manager
										.getExceptionHandlerRegister()
										.getHandler(
												exception
												.getClass())).showOperationFailedDialog(
														SaveAsAction.this.manager
														.getCurrentMainFrame(),
														exception,
														"Failed to open editor",
														"Could not open editor");
							} finally {
								// Runs whether or not opening the new editor succeeded, so the
								// window is closed and the lock freed in both cases.
								bwin
								.dispose();
								readerLock
								.releaseAll();
							}
						}

						@Override
						public void savingFailed(
								ClcObject obj) {
							// On a failed save the lock is released and the busy window disposed,
							// with no editor change.
							super
							.savingFailed(obj);
							readerLock
							.releaseAll();
							bwin.dispose();
						}
					},
					activity);
			// only keep the reader lock if we actually
			// managed to run the save operation
			if (res) {
				// The busy window is only shown as a modal window when doSave returned true.
				bwin.setModal(true);
				bwin.setVisible(true);
				bwin.repaint();
			} else {
				// When doSave returns false, the lock is released here and the busy window is
				// never shown.
				readerLock.releaseAll();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	public int getPreferredMenuLocation() {
		// Menu position 45, the same value SaveCopyAction uses.
		return 45;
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

	@Override
	public String getToolTip() {
		return "Save an object under a new name";
	}

}
