/*
 * Hyperlink label that runs a stored action whenever its link is clicked. The base label's click
 * handling runs first, then the action fires with an event whose source is the clicked object.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.HyperLinkLabel;

import java.awt.event.ActionEvent;

 final class ActionHyperLinkLabel extends HyperLinkLabel {

  private static final long serialVersionUID = 4267931243981955022L;
  final ClcAction hyperAction;

  ActionHyperLinkLabel(Object obj, String linkText, ClcAction hyperAction) {
    super(obj, linkText);
    this.hyperAction = hyperAction;
  }

  protected void linkClicked(Object obj) {
    super.linkClicked(obj);
    // The event carries id 0 and an empty command string, so the action can learn only the source
    // object from it.
    hyperAction.actionPerformed(new ActionEvent(obj, 0, ""));
  }

}
