package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.slf4j.Logger;

/**
 * A general action that provides a gui for editing data attached to a persistence element. Pops up a dialog
 * where the data can be edited.
 * 
 */
public abstract class EditDataAction extends ClcAction {

	private static final long serialVersionUID = -1160547439488142662L;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "EditDataAction");
	private final String name;
	private final List<PersistenceStructure> pStructList;
	private final int menuIndex;
	private final ClcObject editorUndoObject;
	private final boolean editorUndoObjectIsContainer;
	/**
	 * Set while an undo or redo reapplies a value, so doUpdateValue does not post a new undo edit
	 * for it.
	 */
	private boolean isUndoing = false;

	/**
	 * The class is initialized with a title to show the gui, a list of PersistenceStructures and a menuIndex. The
	 * title and menuIndex are used only when adding the action, and are not changed afterwards. The constructor also
	 * takes an optional <code>editorUndoObject</code> parameter to the ClcObject which is assumed to contain all of
	 * the persistence structures. The structures does not have to be contained. However, if a ClcObject is given as
	 * editorUndoObject, then this ClcObject must be the real container (or null obviously). Each of the values have
	 * to be ValueComponents which means that the each of the components should be editable but they are not
	 * necessary the same. E.g. the user can change some persistence elements to an integer value and some
	 * persistence elements to a string
	 * 
	 * @param name
	 *            Should describe the value which is edited
	 * @param pStructList
	 *            the list of persistence structures to edit
	 * @param menuIndex
	 *            the menuIndex
	 * @param editorUndoObject
	 *            an optional assumed container
	 */
	public EditDataAction(String name, List<PersistenceStructure> pStructList, int menuIndex, ClcObject editorUndoObject) {

		this.menuIndex = menuIndex;
		this.name = name;
		this.pStructList = pStructList;
		this.editorUndoObject = editorUndoObject;
		// The flag is true only when every PersistenceElement in the list belongs to
		// editorUndoObject. Other structures are ignored, so an empty list counts as contained.
		if (this.editorUndoObject != null) {
			boolean isContainer = true;
			try {

				for (PersistenceStructure s : pStructList) {
					if (!(s instanceof PersistenceElement))
						continue;
					if (s.getObject().getContainerObject() == null
							|| s.getObject().getContainerObject() != editorUndoObject) {
						isContainer = false;
						break;
					}
				}

			} catch (PersistenceExceptionUnchecked e) {
				throw e;
			}
			editorUndoObjectIsContainer = isContainer;
		} else {
			editorUndoObjectIsContainer = false;
		}

	}

	@Override
	public boolean appliesTo(Class<?>[] selectedObjects) {

		return true;
	}

	/**
	 * User 'implementation' to return the ValueComponent
	 * 
	 * @return a ValueComponent to read the value
	 */
	protected abstract ValueComponent getEditComponent();

	/**
	 * User 'implementation' to update a persistence structure with an object
	 * 
	 * @param pStruct
	 *            the persistence structure to update
	 * @param value
	 *            must be an object returned from the ValueComponent
	 */
	protected abstract void updateValue(PersistenceStructure pStruct, Object value);

	/**
	 * User defined validation.
	 * 
	 * @param pStruct
	 *            the persistence structure
	 * @return true if the pStruct can be updated
	 */
	protected abstract boolean canUpdate(PersistenceStructure pStruct);

	/**
	 * User defined way to get the object.
	 * 
	 * @param pStruct
	 *            the PersistenceStructure to get the object of
	 * @return the value
	 */
	protected abstract Object getValue(PersistenceStructure pStruct);

	/**
	 * Applies one value to every structure in a stoppable background process. When
	 * editorUndoObject is given, all edits are grouped in one undo block named after this action.
	 */
	private void updateValues(Object value) {

		ClcProcess process = new ClcProcess(manager) {

			int progress = 0;

			@Override
			public String getDescription() {
				return "Updating Attributes";
			}

			public String getDescToolTip() {
				return "Updating Attributes";
			}

			@Override
			public int getProgress() {
				return progress;
			}

			@Override
			public boolean isStoppable() {
				return true;
			}

			@Override
			public boolean isSuspendable() {
				return false;
			}

			@Override
			public void cleanup() {

			}

			@Override
			public Icon getIcon() {
				return new DefaultClcIcon("navigator/folder_open_flat");
			}

			@Override
			public void run() {
				try {

					int count = 0;
					if (editorUndoObject != null) {
						editorUndoObject.startUndoBlock(EditDataAction.this.getName());
					}
					try {

						for (final PersistenceStructure pStruct : pStructList) {
							// Each update runs on the event dispatch thread and this thread waits
							// for it, so progress only moves after that structure is done.
							Edt.executeAndWait(new Runnable() {
								@Override
								public void run() {
									doUpdateValue(pStruct, value);
								}
							});
							count++;

							// Progress is a percentage. For 3 structures it goes 33, 66, 100.
							// Multiplying first keeps integer division from dropping to 0, and an
							// empty list never reaches this division.
							progress = (100 * count) / pStructList.size();
						}
						// The undo block is closed only after all updates. The message counts
						// every structure in the list, including ones canUpdate rejected.
						Edt.executeAndWait(new Runnable() {
							@Override
							public void run() {
								if (editorUndoObject != null) {
									editorUndoObject.endUndoBlock();
								}
								int height = EditDataAction.this.manager.getMainFrame().getHeight();
								EditDataAction.this.manager.getMainFrame().postMessageFrame(
										getDescription(),
										pStructList.size() + " attributes are updated", 30, height - 220, 320, 150);

							}
						});

					} catch (InterruptedException e) {
						LOGGER.error("Interrupted while updating values.", e);
					} finally {
						doStop();
					}

				} catch (Throwable e) {
					// run() cannot declare checked exceptions, so they are passed on unwrapped
					// through rethrow.
					throw rethrow(e);
				}

			}

			// rethrows any throwable without wrapping it
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
				throw (T) e;
			}

		};
		manager.getProcessManager().addProcess(process);
		process.start();

	}

	/**
	 * Structures rejected by canUpdate are skipped silently. When editorUndoObject is given but
	 * does not contain every element, each object gets its own undo edit and is saved at once.
	 * Otherwise only updateValue is called.
	 */
	private void doUpdateValue(PersistenceStructure pStruct, Object value) {

		if (canUpdate(pStruct)) {

			try {

				if (editorUndoObject != null && !editorUndoObjectIsContainer) {

					ClcObject undoObject = pStruct.getObject();
					// The usage count is held from here until the finally after save.
					undoObject.increaseUsage();
					Object oldValue = getValue(pStruct);
					// History is cloned before and after the update so undo and redo can restore
					// the exact entries.
					History oldHistory = (History) undoObject.getHistory().clone();
					updateValue(pStruct, value);
					Object updatedValue = getValue(pStruct);
					History updatedHistory = (History) undoObject.getHistory().clone();

					// Redo calls this method with isUndoing set, so it reapplies the value without
					// posting a second edit.
					if (!isUndoing) {
						editorUndoObject.postEdit(new EditDataActionUndo(pStruct, oldValue, oldHistory,
								updatedValue, updatedHistory, undoObject));
					}
					try {
						undoObject.save();
					} catch (PersistenceException ex) {
						manager.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
					} finally {
						undoObject.decreaseUsage();
					}

				} else {
					updateValue(pStruct, value);
				}

			} catch (PersistenceExceptionUnchecked ex) {
				// Unchecked persistence errors go to the registered handler, so one failing
				// structure does not stop the loop over the others.
				manager.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
			}

		}

	}

	/**
	 * Only a ValueComponent that is also a JComponent is shown; for any other component nothing
	 * happens.
	 */
	protected void execute(ActionEvent ev) throws Exception {

		StandardLayout panel = new StandardLayout();
		panel.setLayout(new GridBagLayout());
		JLabel l = new JLabel("Update " + name + " to ");
		final ValueComponent cmp = getEditComponent();

		if (cmp instanceof JComponent) {
			panel.addComps(l, (JComponent) cmp);
			ClcDialog dialog = new ClcDialog(manager.getCurrentMainFrame(), "Update", "Cancel", null) {

				private static final long serialVersionUID = -844830688936677414L;

				@Override
				protected void confirmPressed() {
					try {
						// On a validation error the message is shown and nothing is updated, but
						// the dialog still closes through super.confirmPressed.
						Object value = cmp.getValue();
						EditDataAction.this.updateValues(value);
					} catch (ValidationException ex) {
						ClcMessages.showError(EditDataAction.this.manager.getCurrentMainFrame(), "Validation Error",
								ex.getMessage());
					}
					super.confirmPressed();
				}

				@Override
				protected void cancelPressed() {
					super.cancelPressed();
				}
			};

			dialog.setTitle("Update attribute");
			// The dialog is modal, so setVisible blocks until it is closed and dispose runs
			// afterwards.
			dialog.setModal(true);
			dialog.setComponent(panel);

			dialog.pack();
			dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
			dialog.setVisible(true);
			dialog.dispose();
		}

	}

	@Override
	public String getName() {

		return name;
	}

	@Override
	public int getPreferredMenuLocation() {

		return menuIndex;
	}

	@Override
	public boolean isInMenu() {

		return true;
	}

	public boolean isInToolBar() {

		return false;

	}

	@Override
	public double getVersion() {

		return 0.0;
	}

	@Override
	public String getClassKey() {
		return "lkjdf";
	}

	/**
	 * Interface to define the implementation of a field which holds a valueObject.
	 * 
	 */
	public interface ValueComponent {

		/**
		 * The returned value is passed to updateValue for every structure. Throwing
		 * ValidationException prevents any update.
		 */
		Object getValue() throws ValidationException;
	}

	/**
	 * Undo record for one object outside editorUndoObject. It holds the value and history from
	 * before and after the edit.
	 */
	private class EditDataActionUndo extends ClcUndoableEdit {
		private static final String CANNOT_UNDO_OR_REDO_REASON = "Object '%s' is opened elsewhere.";

		private static final long serialVersionUID = -8650186331648191116L;
		private final PersistenceStructure struct;
		private final Object oldValue;
		private final History oldHistory;
		private final Object newValue;
		private final History newHistory;
		private final ClcObject undoObject;

		public EditDataActionUndo(PersistenceStructure struct, Object oldValue, History oldHistory, Object newValue,
				History newHistory, ClcObject undoObject) {
			super(editorUndoObject);
			this.struct = struct;
			this.oldValue = oldValue;
			this.oldHistory = oldHistory;
			this.newValue = newValue;
			this.newHistory = newHistory;
			this.undoObject = undoObject;
		}

		protected void performUndo() throws CannotUndoException {
			undoObject.increaseUsage();
			isUndoing = true;
			// The old value is written directly and the history is reset to the snapshot from
			// before the edit. Entries added by the update are discarded.
			updateValue(struct, oldValue);
			isUndoing = false;

			undoObject.getHistory().setEntries(oldHistory.getEntries());
			try {
				undoObject.save();
			} catch (PersistenceException ex) {
				manager.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
			} finally {
				undoObject.decreaseUsage();
			}
		}

		protected void performRedo() throws CannotRedoException {
			undoObject.increaseUsage();
			isUndoing = true;
			// Redo goes through doUpdateValue, so canUpdate is checked again. isUndoing keeps it
			// from posting a new edit.
			doUpdateValue(struct, newValue);
			isUndoing = false;
			undoObject.getHistory().setEntries(newHistory.getEntries());
			try {
				undoObject.save();
			} catch (PersistenceException ex) {
				manager.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
			} finally {
				undoObject.decreaseUsage();
			}
			editorUndoObject.setDirty(false);
		}

		/**
		 * Undo and redo are refused with this message while anything still holds a usage on the
		 * object. Null means allowed.
		 */
		private String getReason() {
			if (undoObject.getUsage() == 0) {
				return null;
			}

			return String.format(CANNOT_UNDO_OR_REDO_REASON, undoObject.getName());
		}

		protected String getReasonForDisallowingUndo() {
			return getReason();
		}

		protected String getReasonForDisallowingRedo() {
			return getReason();
		}
	}

	/**
	 * Exception which is thrown whenever validation of user input fails
	 * 
	 * 
	 */
	public static class ValidationException extends Exception {

		private static final long serialVersionUID = -6073030088668970066L;

		public ValidationException(String message) {
			super(message);
		}

	}

}
