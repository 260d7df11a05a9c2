/*
 * Swaps the current editor for a fresh instance of the same class as the editor it was given,
 * showing the same editing objects. The new editor is created through its no-argument constructor
 * and initialised with those objects, then put in place of the old one in its editor area. On any
 * exception it logs the error, cleans up a partly built editor and shows a failure dialog.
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

/**
 * This action replaces the current editor with a new instance of the given
 * editor type, showing the same objects.
 *
 */
public class ReplaceWithEditorAction extends ClcAction {
  private static final long serialVersionUID = -4193270629539628892L;
  private WorkbenchManager manager;
  private Editor editorInstance;

  
  private Logger logger = Logger.getLogger("com.zalvevio.plugins.actions.ReplaceWithEditorAction");

  public ReplaceWithEditorAction(Editor editorInstance) {
    this.editorInstance = editorInstance;
  }

  @Override
  public boolean appliesTo(Class<?>[] types) {
    // Applicability is decided by the template editor's canEdit for the selected types.
    return editorInstance.canEdit(types);
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    this.manager = manager;
    setEnabled(false);
  }

  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

  @Override
  public String getName() {
    return editorInstance.getName();
  }

  public double getVersion() {
    return 1;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.actions.ReplaceWithEditorAction." + editorInstance.getClassKey();
  }

  /*************************************** Actual execute action ***************************************/

  protected void execute(ActionEvent e) {

    Editor newEditor = null;
    Editor curEditor = getManager().getEditorManager().getCurrentEditor();
    try {
      // Reflection requires the editor class to have an accessible no-argument constructor.
      // Otherwise the call throws and the catch block handles it.
      newEditor = editorInstance.getClass().getDeclaredConstructor().newInstance();
      newEditor.init(getManager(), curEditor.getEditingObjects(false), getManager().getWorkspaceManager().getCurrentWorkspace());
      getManager().getWorkspaceManager().getCurrentWorkspace().getEditorAreaForEditor(curEditor).replaceEditor(curEditor, newEditor, true);

    } catch (Exception e1) {
      String errorMsg = "Could not create editor";
      logger.log(Level.SEVERE, errorMsg, e1);
      // Cleanup runs only if construction succeeded, so an editor that failed later in init or
      // replacement is still released.
      if (newEditor != null) {
        newEditor.cleanup();
      }
      ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e1.getClass())).showOperationFailedDialog(manager.getCurrentMainFrame(), e1, "Failed to open editor", errorMsg);
    }
  }

  @Override
  public int getPreferredMenuLocation() {
    return 20;
  }

  public boolean isInToolBar() {
    return false;
  }

  @Override
  public boolean isInMenu() {
    return true;
  }

  public JComponent getToolbarComponent() {
    return null;
  }
}
