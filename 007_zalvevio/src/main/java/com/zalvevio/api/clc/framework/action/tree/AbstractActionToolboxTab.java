/*
 * Supplies a toolbox tab whose content is an ActionTree inside a scroll pane. The host calls
 * getTabComponent first to create an empty panel, then delayedInit to fill it; in the other order
 * init would receive a null panel. The tree is built by the subclass's createToolboxActionTree the
 * first time getActionTree runs, and user state and cleanup are passed on to it.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.RepaintableView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Utility class that can be used to simplify the construction of toolbox tabs.
 * Subclasses must create the action tree in
 * createToolboxActionTree(WorkbenchManager).
 *
 */
public abstract class AbstractActionToolboxTab implements ClcToolboxTab {

  private final WorkbenchManager manager;

  /**
   * A new panel is created on each getTabComponent call, and delayedInit fills whichever panel was
   * created last.
   */
  private JPanel calcPanel;

  /**
   * Null until getActionTree first runs; cleanup skips the tree in that case.
   */
  private ActionTree actionTree;

  public AbstractActionToolboxTab(WorkbenchManager manager) {
    this.manager = manager;
  }

  @Override
  public Serializable getUserState() {

    return actionTree.getUserState();
  }

  @Override
  public void setUserState(Serializable state) {

    // Goes through getActionTree so that restoring state builds the tree if it does not exist yet.
    getActionTree().setUserState(state);
  }

  @Override
  public void cleanup() {

    if (actionTree != null) {
      actionTree.cleanup();
    }
  }

  protected void init(JPanel container) {

    container.setLayout(new BorderLayout());
    JScrollPane comp = new JScrollPane(getActionTree());
    comp.setName("toolbox.scroll");
    container.add(comp, BorderLayout.CENTER);
  }

  /**
   * Fills the tab component with the action tree.
   */
  @Override
  public void delayedInit(RepaintableView repaintableView) {

    init(calcPanel);
  }

  public ActionTree getActionTree() {
    if (actionTree == null) {
      actionTree = createToolboxActionTree(manager);
    }
    return actionTree;
  }

  public abstract ActionTree createToolboxActionTree(WorkbenchManager manager);

  @Override
  public JComponent getTabComponent() {
    calcPanel = new JPanel();
    return calcPanel;
  }

  protected WorkbenchManager getManager() {
    return manager;
  }

}
