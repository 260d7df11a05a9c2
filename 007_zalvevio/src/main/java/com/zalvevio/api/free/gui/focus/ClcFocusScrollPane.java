package com.zalvevio.api.free.gui.focus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;

/**
* Just like {@link JScrollPane}, but automagically retain focus when
* the mouse drags the scrollbars (normally, this isn't the case).
*/
public class ClcFocusScrollPane extends JScrollPane {
  private static final long serialVersionUID = -3011773159438868730L;

  /**
   * Empty view constructor, just like super.
   *
   */
  public ClcFocusScrollPane() {
    super();
    attach();
  }

  /**
   * View constructor, just like super, actually.
   * @param view					view to contain
   */
  public ClcFocusScrollPane(Component view) {
    super(view);
    attach();
  }

  private void attach() {
    // Both scrollbars and the viewport get the listener. Releasing the mouse on any of them
    // requests focus for that component.
    FocusHelper.attachMouseListener(getVerticalScrollBar());
    FocusHelper.attachMouseListener(getHorizontalScrollBar());
    FocusHelper.attachMouseListener(getViewport());
  }

  /**
   * Only used after stableWidthFix has been called. The default layout stays in place otherwise.
   */
  private static class StableWidthScrollPaneLayout extends ScrollPaneLayout {
    /**
     * Computes the preferred size as if the vertical scrollbar were always shown.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
      // recalculate with vertical scrollbar always on such that both solutions are the widest
      JScrollPane scrollPane = (JScrollPane) parent;
      // The policy is forced to ALWAYS just for measuring, then restored. The preferred width then
      // always includes the bar, so it does not jump when the bar appears.
      int oldValue = scrollPane.getVerticalScrollBarPolicy();
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      Dimension preferredSize = super.preferredLayoutSize(parent);
      scrollPane.setVerticalScrollBarPolicy(oldValue);
      return preferredSize;
    }
  }

  /**
   * Call this method to prevent the width from fluctuating when the vertical scrollbar appears.
   *
   */
  public void stableWidthFix() {
    // Replaces the current layout. A layout set after this call undoes the fix.
    setLayout(new StableWidthScrollPaneLayout());
  }
}
