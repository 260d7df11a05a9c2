/*
 * Provides the Open with menu action, which lets the user choose an editor for the current
 * selection. execute reads the current container's objects and types, asks the editor manager for
 * editors suited to those types, and shows them in a selection dialog. It opens the objects in the
 * chosen editor, and a cancelled dialog opens nothing.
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

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class OpenWithAction extends ClcAction {

  private static final long serialVersionUID = -1474254563442644193L;

  /**
   * Accepts every set of types, including null or empty ones, so this method never restricts the
   * action.
   */
  public boolean appliesTo(Class<?>[] objectTypes) {
    return true;
  }


  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    // The one name string is used as the label, the tooltip and the long description.
    this.putValue(Action.NAME, getName());
    putValue(Action.SHORT_DESCRIPTION, getName());
    putValue(Action.LONG_DESCRIPTION, getName());
    // Uses the same mnemonic and accelerator as OpenAction, and is added to the same action group.
    this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
    putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    StaticActionGroupDefinitions.FILE_NEW_GROUP.addAction(this);
  }

  public ClcIcon createIcon() {
    return EmptyIcon.getInstance();
  }

  @Override
  public String getName() {
    return "Open with";
  }

  /**
   * Reports that running the action opens a dialog, namely the editor chooser in execute.
   */
  public boolean invokesDialog() {
    return true;
  }

  @Override
  public double getVersion() {
    return 1;
  }

  public String getClassKey() {
    return OpenWithAction.class.getName();
  }

  protected void execute(ActionEvent event) {
    CurrentObjectsContainer currentContainer = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
    ClcObject[] currentObjects = currentContainer.getCurrentObjects();
    Class<?>[] currentObjectTypes = currentContainer.getCurrentObjectTypes();
    // Editors are chosen by the current object types, not by the objects themselves.
    Collection<Editor> suitableEditors = manager.getEditorManager().getSuitableEditors(currentObjectTypes);
    // With an array of choices, showInputDialog offers them as a list labelled by each editor's
    // toString. The dialog starts with no initial choice and returns null on cancel.
    Object choice = JOptionPane.showInputDialog(manager.getCurrentMainFrame(), "Open with", "Open with", JOptionPane.WARNING_MESSAGE, null, suitableEditors.toArray(), null);
    if (choice != null && choice instanceof Editor) {
      manager.getWorkspaceManager().getCurrentWorkspace().edit(currentObjects, ((Editor) choice));
    }
  }

  /**
   * Menu position 20, beside OpenAction's 10 in the same group.
   */
  public int getPreferredMenuLocation() {
    return 20;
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
}
