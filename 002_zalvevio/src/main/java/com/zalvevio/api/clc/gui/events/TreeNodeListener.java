/*
 * Callbacks for tree events: one gets an activated node's path, the other gets a tree model with
 * its selection model.
 */
package com.zalvevio.api.clc.gui.events;

import java.util.EventListener;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public interface TreeNodeListener extends EventListener
{
  public void nodeActivated(TreePath path);
  public void selectionActivated(TreeModel model, TreeSelectionModel selectionModel);
}
