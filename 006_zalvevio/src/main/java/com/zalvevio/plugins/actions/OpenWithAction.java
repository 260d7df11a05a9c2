/*
 * Lets the user pick an editor for the current selection and opens the selection in it. execute
 * asks the editor manager for editors suitable for the selected types and lists them in an input
 * dialog. It then passes the selected objects and the chosen editor to the workspace. Cancelling
 * or closing the dialog does nothing. init puts the same name text into the Swing name and
 * description keys and binds O with the menu shortcut mask.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class OpenWithAction extends ClcAction {

  private static final long serialVersionUID = -1474254563442644193L;

  @Override
  public boolean appliesTo(Class<?>[] types) {
    return true;
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    // The name, short description and long description all get the same text from getName.
    putValue(Action.NAME, getName());
    putValue(Action.SHORT_DESCRIPTION, getName());
    putValue(Action.LONG_DESCRIPTION, getName());
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU_SHORTCUT_KEY_MASK));
    StaticActionGroupDefinitions.FILE_NEW_GROUP.addAction(this);
  }

  @Override
  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

  @Override
  public String getName() {
    return "Open with";
  }

  @Override
  public boolean invokesDialog() {
    return true;
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.actions.OpenWithAction";
  }

  @Override
  protected void execute(ActionEvent e) {
    CurrentObjectsContainer container =
        manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
    // The objects and their types come from the same container, so the listed editors fit the
    // objects that are passed to edit.
    ClcObject[] currentObjects = container.getCurrentObjects();
    Class<?>[] types = container.getCurrentObjectTypes();
    Collection<Editor> editorList = manager.getEditorManager().getSuitableEditors(types);
    // Uses the warning icon type, no custom icon and no preselected entry; the call returns null
    // when the user cancels or closes the dialog.
    Object editor = JOptionPane.showInputDialog(manager.getCurrentMainFrame(), "Open with", "Open with",
        JOptionPane.WARNING_MESSAGE, null, editorList.toArray(), null);
    // Only a choice that is an Editor opens anything.
    if (editor != null && editor instanceof Editor) {
      manager.getWorkspaceManager().getCurrentWorkspace().edit(currentObjects, (Editor) editor);
    }
  }

  @Override
  public int getPreferredMenuLocation() {
    return 20;
  }

  @Override
  public boolean isInToolBar() {
    return false;
  }

  @Override
  public boolean isInMenu() {
    return true;
  }

  @Override
  public JComponent getToolbarComponent() {
    return null;
  }

}
