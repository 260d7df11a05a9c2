/*
 * Base for context-menu actions on the action tree. They are always menu-only and apply to any
 * type list. The clicked node's class key and source object arrive through setContext, which
 * subclasses read from the protected fields.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ClcAction;

public abstract class AbstractActionTreeContextAction extends ClcAction implements ActionTreeContextAction {

  private static final long serialVersionUID = 1L;

  /**
   * Set only by setContext, and null until the tree passes a context.
   */
  protected String classkey;

  protected Object source;

  public double getVersion() {
    return 1.0;
  }

  @Override
  public final boolean appliesTo(Class<?>[] typeList) {
    return true;
  }

  /**
   * Implementations should override getPreferredMenuLocation().
   */
  @Override
  public int getPreferredMenuLocation() {
    return 0;
  }

  @Override
  public final boolean isInToolBar() {
    return false;
  }

  @Override
  public final boolean isInMenu() {
    return true;
  }

  @Override
  public final void setContext(String classkey, Object source) {
    this.classkey = classkey;
    this.source = source;
  }

}
