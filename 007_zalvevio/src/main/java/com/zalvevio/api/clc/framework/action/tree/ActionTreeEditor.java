/*
 * Cell editor for the action tree that refuses every edit request, so nodes are never put into
 * edit mode. When editing is prepared, it uses the renderer's action-state icon.
 */
package com.zalvevio.api.clc.framework.action.tree;

import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

public class ActionTreeEditor extends DefaultTreeCellEditor {

  public ActionTreeEditor(JTree tree, ActionTreeRenderer renderer) {
    super(tree, renderer);
    this.tree = tree;
  }

  @Override
  protected void prepareForEditing() {
    editingIcon = ActionTreeRenderer.ACTIONSTATE_ICON;
    super.prepareForEditing();
  }

  /**
   * We never edit nodes in the action tree.
   */
  @Override
  public boolean isCellEditable(EventObject event) {
    return false;
  }

}
