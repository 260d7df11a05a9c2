/*
 * Puts the new-sequence-list action in the File New submenu, named "Sequence List" with L as the
 * mnemonic. All other behavior is inherited from AbstractNewSequenceListAction.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;

import java.awt.event.KeyEvent;

import javax.swing.Action;

public class NewSequenceListFileMenuAction extends AbstractNewSequenceListAction {

  public static final String CLASSKEY = "NewSequenceListFileMenuAction";

  private static final long serialVersionUID = 1L;

  @Override
  public String getClassKey() {
    return CLASSKEY;
  }

  @Override
  protected void initInner() {
    // The base initialization runs before this subclass sets its own mnemonic.
    super.initInner();
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
  }

  @Override
  protected void addToActionGroup() {
    StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
  }

  @Override
  public String getName() {
    return "Sequence List";
  }

}
