/*
 * Flipping title component whose fill-horizontal answer is fixed when it is built, not computed.
 * All other constructor arguments pass straight to the base class.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import javax.swing.JComponent;

final class FillHorizontalTitleComponent extends FlippingTitleComponent {

  private static final long serialVersionUID = 7756779508721417371L;
  final boolean fillHorizontal;

  FillHorizontalTitleComponent(String s, JComponent comp, int id, boolean startsExpanded, boolean appearanceSetting, boolean fillHorizontal) {
    super(s, comp, id, startsExpanded, appearanceSetting);
    this.fillHorizontal = fillHorizontal;
  }

  /**
   * Overrides the base query so that it always returns the flag given to the constructor.
   */
  protected boolean fillHorizontal() {
    return this.fillHorizontal;
  }

}
