package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * A JLabel that looks like a button but responds to left-clicking and right-clicking
 */
abstract class ClickAndMenuLabelButton extends JLabel {

  private static final long serialVersionUID = 1L;

  private static final Color POPUP_OVERLAY_COLOR = new Color(85, 85, 85);
  private static final Color HIGHLIGHT_BACKGROUND_COLOR = new Color(190, 190, 190);
  private static final Color MOUSEOVER_BACKGROUND_COLOR = new Color(210, 210, 210);

  private JPopupMenu popup;
  private boolean isHighlighted;
  private boolean isMouseOver;

  ClickAndMenuLabelButton() {

    this(EmptyIcon.getInstance());

  }

  /**
   * Keyword args: <dl> <dt>icon</dt> <dd>The icon to show as the label's icon</dd> </dl>
   */
  ClickAndMenuLabelButton(final ClcIcon icon) {

    setIcon(icon, ClcIconSize.size16);
    // Acts on release of the left button only.
    addMouseListener(new MouseAdapter() {

      @Override
      public void mouseEntered(final MouseEvent e) {

        isMouseOver = true;
        repaint();

      }

      @Override
      public void mouseExited(final MouseEvent e) {

        isMouseOver = false;
        repaint();

      }

      @Override
      public void mouseReleased(final MouseEvent e) {

        if (e.getButton() == MouseEvent.BUTTON1) {
          buttonClicked();
        }

      }
    });

  }

  /**
   * Repaints only when the state actually changes.
   */
  void setHighlighted(final boolean isHighlighted) {
    if (this.isHighlighted != isHighlighted) {
      this.isHighlighted = isHighlighted;
      repaint();
    }
  }

  /**
   * Keyword args: <dl>
   * <dt>icon</dt><dd>The icon to show, in its normal and disabled variants of the given size</dd>
   * </dl>
   */
  final void setIcon(final ClcIcon icon, final ClcIconSize size) {

    setIcon(icon.deriveIconVariant(size, ClcIconType.NORMAL));
    setDisabledIcon(icon.deriveIconVariant(size, ClcIconType.DISABLED));

  }

  /**
   * Install and enable a context menu, triggered on right-clicking
   */
  final void installPopup(final JPopupMenu popup) {

    // A popup can be installed once; a second call throws, even with the same menu. The null check
    // runs afterwards, so a null popup leaves the state unchanged.
    if (this.popup != null) {
      throw new IllegalStateException("Cannot reset popup");
    }
    Null.check(popup);

    this.popup = popup;
    final MouseAdapter popupListener = new MouseAdapter() {

      // Timer to delay popup on click
      final Timer popupTimer = new Timer(300, new ActionListener() {

        @Override
        public void actionPerformed(final ActionEvent e) {

          popup();

        }

      });

      {
        // Single shot: holding the left button for 300 ms opens the menu once.
        popupTimer.setRepeats(false);
      }

      @Override
      public void mousePressed(final MouseEvent e) {

        if (e.getButton() == MouseEvent.BUTTON1) {
          // Releasing before 300 ms stops the timer, so a short click never opens the menu.
          popupTimer.start();
        }
        // Both press and release are checked because platforms differ on which event is the popup
        // trigger.
        maybeShowPopup(e);

      }

      @Override
      public void mouseReleased(final MouseEvent e) {

        popupTimer.stop();
        maybeShowPopup(e);

      }

      private void maybeShowPopup(final MouseEvent e) {

        if (e.isPopupTrigger()) {
          popupTimer.stop();
          popup();
        }

      }

      private void popup() {

        if (popup != null) {
          // Centres the menu over the label and puts it just above. For example, a 100 px menu
          // over a 40 px label gives an offset of -30.
          final int xOffset = (int) -((popup.getWidth() - getWidth()) / 2.0);
          final int yOffset = -popup.getHeight();
          popup.show(ClickAndMenuLabelButton.this, xOffset, yOffset);
        }

      }

    };

    /*
     * An annoying hack to guarantee that all submenu icons are placed well
     * relative to each other
     */
    if (popup != null) {
      for (final Component component : popup.getComponents()) {
        if (component instanceof JMenuItem) {
          final JMenuItem item = (JMenuItem) component;
          item.setIconTextGap(0);
          item.setMargin(new Insets(0, 0, 0, 0));
          item.setBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, new Color(0, 0, 0, 0)));
        }
      }
      // A bit ugly hack to make the menu fit its contents
      // without this the popup is bad visible the first time it's shown.
      popup.setVisible(true);
      popup.setVisible(false);
    }

    addMouseListener(popupListener);

  }

  /**
   * Called on left-button release.
   */
  protected abstract void buttonClicked();

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void paintComponent(final Graphics graphics) {

    final int width = getWidth();
    final int height = getHeight();

    if (isHighlighted || isMouseOver) {
      // Mouse-over colour wins when the label is both highlighted and hovered.
      graphics.setColor(isMouseOver ? MOUSEOVER_BACKGROUND_COLOR : HIGHLIGHT_BACKGROUND_COLOR);
      graphics.fillRect(0, 0, width, height);
    }

    // The background is filled first so the icon and text paint over it.
    super.paintComponent(graphics);

    if (popup != null) {
      graphics.setColor(POPUP_OVERLAY_COLOR);
      // A top-right triangle marks a label that has a menu. For example, a 20 px wide label gets a
      // 4 px triangle.
      final int triangleSize = width / 5;
      graphics.fillPolygon(new int[] {width - triangleSize, width, width}, new int[] {0, 0, triangleSize}, 3);
    }

  }

}
