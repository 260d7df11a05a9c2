/*
 * An action that undoes the last edit on the object in the current editor. init starts it
 * disabled, puts it in the undo/redo group and adds a listener so refreshUndoRedo runs on every
 * change of the workspace's current container. refreshUndoRedo sets the menu name and the enabled
 * state from that object's undo manager. execute undoes through the undo manager of the editor's
 * single editing object and shows undo failures in dialogs. It then calls the action manager's
 * undo/redo refresh.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.PermissionViolationCannotUndoException;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/** 
 * Action for undoing a step
 */
public class UndoAction extends ClcAction 
{

	@Override
	public boolean appliesTo(Class<?>[] types) {
		// The type list is ignored; applicability is whatever refreshUndoRedo last set as the
		// enabled state.
		return isEnabled();
	}

	@Override
	public void init(WorkbenchManager manager) 
	{
		super.init(manager);

		// subscribe to changes in the current container
		manager.getWorkspaceManager().addCurrentContainerListener(
				new CurrentContainerListener(){
					@Override
					public void currentContainerChanged(
							CurrentObjectsContainer oldContainer, 
							CurrentObjectsContainer newContainer) 
						{
							refreshUndoRedo();
						}
				});

		putValue(MNEMONIC_KEY, KeyEvent.VK_U);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_Z, 
				MENU_SHORTCUT_KEY_MASK));
		// The action stays disabled until the first refresh finds something to undo.
		setEnabled(false);
		StaticActionGroupDefinitions.EDIT_UNDO_REDO_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/undo");
	}
	
	/**
	 * Refreshes the state and name of an undo
	 */
	public void refreshUndoRedo() {
		Editor editor = manager.getEditorManager().getCurrentEditor();
		if(editor == null){
			setEnabled(false);
			return;
		}
		CurrentObjectsContainer coc = manager.getWorkspaceManager().getCurrentObjectsContainer();
		// This is a reference comparison: if the current objects container is anything other than
		// the current editor, undo is disabled.
		if(coc!=editor){
			setEnabled(false);
			return;
		}		
		ClcObject object = editor.getObject();
		if(object == null){
			setEnabled(false);
			return;
		}
		// The cast requires the object's undo manager to be a javax.swing.undo.UndoManager; any
		// other type throws ClassCastException.
		UndoManager cur =
			(UndoManager)object.getUndoManager();
		// The menu label is taken from the pending edit's presentation name, and it is set even
		// when canUndo is false.
		putValue(NAME,cur.getUndoPresentationName());
		boolean canUndo = cur.canUndo();
		setEnabled(canUndo);
	}
	
	@Override
	public String getName() 
	{
		return "Undo";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() 
	{
		return "undoaction";
	}

	protected void execute(ActionEvent e) {
		Editor editor = manager.getEditorManager().getCurrentEditor();
		// Undo only happens when exactly one object is being edited; with zero or several objects
		// nothing is undone, but the refresh at the end still runs.
		if(editor!=null && editor.getEditingObjects(false).length == 1){
			ClcObject obj = editor.getEditingObjects(false)[0];
			try{
				UndoManager undoManager = 
					(UndoManager)obj.getUndoManager();
				// The permission exception is caught first so it shows a warning, while any other
				// CannotUndoException shows an error dialog.
				undoManager.undo();
			}
			catch(PermissionViolationCannotUndoException ex){
				// not allowed to undo.
				ClcMessages.showWarning(
						manager.getCurrentMainFrame(), 
						ex.getMessage(), 
						"Undo Not Allowed");
				
			}
			catch(CannotUndoException ex){
				// cannot undo, show an error
				ClcMessages.showError(
						manager.getCurrentMainFrame(), 
						"Cannot Undo", 
						ex.getMessage());
			}
		}
		// This runs after every attempt, whether the undo succeeded, failed or was skipped.
		manager.getActionManager().refreshUndoRedo();
	}

	private static final long serialVersionUID = -2911494121689101891L;
	public static final String PLUGIN_GROUP = "free";

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public boolean isInToolBar() {
		// The action is marked for the toolbar even though getToolbarComponent supplies no custom
		// component.
		return true;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}
	
	/**
	 * This holds the same string that getClassKey returns.
	 */
	public static final String CLASS_KEY = "undoaction";

}
