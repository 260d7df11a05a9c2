/*
 * Provides an action bound to one editor prototype that reopens the current editor's objects in a
 * fresh instance of that editor's class. The action applies whenever the prototype can edit the
 * selected types. It creates the new editor by reflection and initialises it with the old editor's
 * objects and the current workspace. The old editor is then swapped for the new one in its own
 * editor area. On any failure the error is logged and a partly built editor is cleaned up. An
 * error dialog is then shown through the handler registered for the exception's class.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ReplaceWithEditorAction extends ClcAction
{

	private static final long serialVersionUID = -4193270629539628892L;
	private Logger logger;
	private WorkbenchManager workbenchManager;
	private Editor editor;

	public ReplaceWithEditorAction(Editor editor)
	{
		logger = Logger.getLogger("com.zalvevio.plugins.actions.ReplaceWithEditorAction");
		this.editor = editor;
	}

	@Override
	public boolean appliesTo(Class<?>[] selectedClassTypes)
	{
		return editor.canEdit(selectedClassTypes);
	}

	@Override
	public void init(WorkbenchManager manager)
	{
		super.init(manager);
		workbenchManager = manager;
		// After init the action starts out disabled.
		setEnabled(false);
	}

	public ClcIcon createIcon()
	{
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName()
	{
		return editor.getName();
	}

	@Override
	public double getVersion()
	{
		return 1.0D;
	}

	@Override
	public String getClassKey()
	{
		// If the editor's key is "x", the result is the action's class name followed by ".x", so
		// each editor type gets a distinct key.
		return (new StringBuilder()).append("com.zalvevio.plugins.actions.ReplaceWithEditorAction.").append(editor.getClassKey()).toString();
	}

	// Opens the current editor's objects in a new instance of this action's editor type
	protected void execute(ActionEvent event)
	{
		Editor oldEditor = getManager().getEditorManager().getCurrentEditor();
		Editor newEditor = null;
		try
		{
			// The instance is created through the prototype's no-argument constructor. Any
			// reflection failure lands in the catch below.
			newEditor = (Editor) editor.getClass().newInstance();
			newEditor.init(getManager(), oldEditor.getEditingObjects(false), getManager().getWorkspaceManager().getCurrentWorkspace());
			getManager().getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(oldEditor).replaceEditor(oldEditor, newEditor, true);
		}
		catch (Exception e)
		{
			String message = "Could not create editor";
			logger.log(Level.SEVERE, message, e);
			// A non-null newEditor means construction succeeded but init or the replace step
			// failed, so the new instance is cleaned up.
			if (newEditor != null)
				newEditor.cleanup();
			// The handler is looked up by the concrete exception class and cast to
			// GuiExceptionHandler to show the dialog.
			GuiExceptionHandler guiExeptionHandler = (GuiExceptionHandler) workbenchManager.getExceptionHandlerRegister().getHandler(e.getClass());
			guiExeptionHandler.showOperationFailedDialog(workbenchManager.getCurrentMainFrame(), e, "Failed to open editor", message);
		}
	}

	@Override
	public int getPreferredMenuLocation()
	{
		return 20;
	}

	public boolean isInToolBar()
	{
		return false;
	}

	@Override
	public boolean isInMenu()
	{
		return true;
	}

	public JComponent getToolbarComponent()
	{
		return null;
	}
}
