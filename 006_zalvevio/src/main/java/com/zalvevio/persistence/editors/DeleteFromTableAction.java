/*
 * Removes the rows selected in a folder table from their parent containers while a busy window is
 * shown. The caller creates it with the table model and calls init, then startExecution.
 * startExecution runs execute and logs any exception. For each selected structure, editors showing
 * objects inside it are closed first. The structure is removed only if that succeeds and it has a
 * parent. All removals share one transaction, which is committed after the loop.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Action to delete element from tables
 */
class DeleteFromTableAction extends ClcAction {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DeleteFromTableAction");
	
	/** Serial version uid */
	private static final long serialVersionUID = 1074739060672492238L;
	/** the model of the table */
	private FolderTableModel model= null;
	
	/**
	 * Construktes a new delete action
	 * @param model the model of the table
	 */
	DeleteFromTableAction(FolderTableModel model) {
		// The model is kept so that the selection is read when execute runs, not when the action
		// is constructed.
		this.model=model;
	}

	
	public boolean appliesTo(Class<?>[] typeList) {
		 // Returns true for any type list, including an empty one.
		 return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Sets the mnemonic after super.init, giving the action the E key as its menu shortcut.
		putValue(MNEMONIC_KEY, KeyEvent.VK_E);
	}
	
	/**
	 * Starts the execution of the action as if it was called from an actionlistener
	 * @param e the associated event
	 */
	void startExecution(ActionEvent e) {
		try {
			// Exceptions from execute are logged and not rethrown, so a button listener calling
			// this never sees them.
			execute(e);
		} catch (Exception ex) {
			LOGGER.error("", ex);
		}
	}

	/**
	 * Execute the action when the event is received
	 * @param e the associated event
	 */
	protected void execute(ActionEvent e) throws Exception{
			// The selection is read once, before the busy window starts, so the runnable works on
			// this fixed list.
			final List<PersistenceStructure> structs = model.getSelectedStructures();
			BusyWindow.showBusyMessage(
					"<HTML>Deleting...</HTML>", 
					manager.getCurrentMainFrame(), 
					new Runnable() {
						public void run() {
							// For a null or empty selection no transaction is begun and nothing is
							// committed.
							if(structs!=null && structs.size()>0) {
								// The transaction comes from the persistence model of the first
								// selected structure, and every later removal joins it.
								PersistenceTransaction trans = 
									structs.get(0).getPersistenceModel().beginTransaction();
								Iterator<PersistenceStructure> iterator = structs.iterator();

								while(iterator.hasNext()){

									PersistenceStructure persistenceStructure =iterator.next();


									// If this returns false the structure is skipped, but the loop
									// goes on with the rest.
									boolean ans = 
										manager.getWorkspaceManager().closeEditorsWhenObjectsAreInContainer(
											persistenceStructure);

									PersistenceContainer parent = persistenceStructure.getParent();
									if (parent != null && ans) {
										try {
											// A failure here is reported and the loop continues,
											// so one refused removal does not stop the others.
											parent.remove(persistenceStructure, trans);
										} catch (OperationNotAllowedException e) {
											((GuiExceptionHandler)
													manager.getExceptionHandlerRegister()
												.getHandler(e.getClass()))
												.showOperationFailedDialog(
														manager.getCurrentMainFrame(), 
														e, 
														"Delete operation failed", 
														"Could not delete object "+persistenceStructure.getName()
												);

										} catch (PersistenceException e) {
											if (!(e instanceof OperationNotAllowedException)) {
												manager.getExceptionHandlerRegister()
												.getHandler(e.getClass()).handleException(e);
											}
										}
									}

								}
								// Commits once after the loop, covering every removal that did not
								// throw.
								trans.commit();
							}
						}
					}
			);

	}
	
	
	public String getName() {
		return "Delete";
	}

	
	public int getPreferredMenuLocation() {
		return 200;
	}

	
	public boolean isInMenu() {
		return true;
	}

	
	public boolean isInToolBar() {
		return false;
	}

	
	public double getVersion() {
		return 1.0;
	}

	
	public String getClassKey() {
		return "deleteFromTable_action";
	}

}
