/*
 * Shows one JToolTip in a Popup at a screen point for a component supplied by a subclass, hiding
 * any popup shown before. The tooltip is created once from the owner component and reused. Each
 * call sets its text, places it 20 pixels below the point inside the usable screen area, and opens
 * a new popup. If no graphics configuration is available, nothing new is shown. clearTooltip hides
 * the current popup and forgets it.
 */
package com.zalvevio.api.clc.gui.components.tooltip;

import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.slf4j.Logger;

/** Handling tooltip popup for some component. */
public abstract class TooltipHandler {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TooltipHandler.class);

  private JToolTip  tooltipObject;

  private Popup     currentPopup;

  /** Will be called to find the component that should own the popup. */
  protected abstract JComponent getOwnerComponent();

  public void showTooltip(final String tooltip, final MouseEvent e ) {
    final Point onScreen = e.getLocationOnScreen();
    showTooltip(tooltip, onScreen);
  }

  public void showTooltip(final String tooltip, final Point point ) {
    // Hiding the previous popup first keeps at most one tooltip popup from this handler visible.
    if (currentPopup != null) {
      currentPopup.hide();
    }

    final JComponent ownerComponent = getOwnerComponent();
    final PopupFactory popupFactory = PopupFactory.getSharedInstance();
    if (tooltipObject == null) {
      // Created from the first owner component returned, then reused on later calls.
      tooltipObject = ownerComponent.createToolTip();
    }
    tooltipObject.setTipText(tooltip);
    // Computed after setting the text, because placement uses the tooltip's preferred size for
    // that text.
    final Point popupLocation = getPopupLocation(point, ownerComponent);
    if (popupLocation != null) {
      currentPopup = popupFactory.getPopup(ownerComponent, tooltipObject, popupLocation.x, popupLocation.y);
      currentPopup.show();
    }
  }

  private Point getPopupLocation(final Point point, final JComponent ownerComponent) {
    final Dimension tooltipSize = tooltipObject.getPreferredSize();

    final GraphicsConfiguration graphicsConfiguration = ownerComponent.getGraphicsConfiguration();
    if (graphicsConfiguration == null) {
      LOGGER.warn("Got null graphics configuration on " + ownerComponent + ", not showing tooltip");
      // With no graphics configuration, no popup is made, and any earlier popup stays hidden.
      return null;
    }
    final Rectangle bounds = graphicsConfiguration.getBounds();
    final Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
    // Usable area is the screen bounds minus insets such as a taskbar.
    final Rectangle boundsWithInsets = new Rectangle(
        bounds.x + screenInsets.left,
        bounds.y + screenInsets.top,
        bounds.width - (screenInsets.left + screenInsets.right),
        bounds.height - (screenInsets.top + screenInsets.bottom));

    final int yDistance = 20;
    final Point tryLocation = new Point(point.x, point.y + yDistance);
    //the location is set such that the popup is shown fully if possible otherwise in the opposite direction
    if (tryLocation.x < boundsWithInsets.x) {
      tryLocation.x = boundsWithInsets.x;
    } else if (tryLocation.x - boundsWithInsets.x + tooltipSize.width > boundsWithInsets.width) {
      // Shifts left so the right edge fits. For example, with usable x 0, width 1920, tooltip
      // width 300 and point x 1800, 1800 + 300 > 1920 gives x 1620. A tooltip wider than the
      // screen is pinned to the left edge.
      tryLocation.x = boundsWithInsets.x + Math.max(0, boundsWithInsets.width - tooltipSize.width);
    }
    if (tryLocation.y < boundsWithInsets.y) {
      tryLocation.y = boundsWithInsets.y;
    } else if (tryLocation.y - boundsWithInsets.y + tooltipSize.height > boundsWithInsets.height) {
      // Flips above the point instead. For example, point y 1000 and tooltip height 30 give 1000 -
      // 50 = 950, but never above the usable top edge.
      tryLocation.y = Math.max(boundsWithInsets.y, point.y - (yDistance + tooltipSize.height));
    }
    return tryLocation;
  }

  /**
   * Safe to call repeatedly; after the first call, currentPopup is null and nothing happens.
   */
  public void clearTooltip() {
    if (currentPopup != null) {
      currentPopup.hide();
      currentPopup = null;
    }
  }
}
