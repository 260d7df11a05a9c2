package com.zalvevio.api.free.gui.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * <p>
 * A class encapsulating Icons in CLC. Variants of different sizes and types (normal, hot spot, disabled, animated) may be derived from it to suit the needs of
 * the user interfaces.
 * </p>
 */
public abstract class ClcIcon implements Icon {

  /**
   * Derives an {@link Icon} (e.g. normalized) from this {@link ClcIcon}.
   *
   * @param target The target size of the derived icon.
   * @param type The type of the {@link Icon} to be derived.
   * @return The derived {@link Icon}.
   */
  public abstract Icon deriveIconVariant(ClcIconSize target, ClcIconType type);


  /**
   * Derives an {@link Icon} with default parameters (size 16, normal type).
   *
   * @deprecated Use {@link ClcIcon#deriveIconVariant(ClcIconSize, ClcIconType)}; for buttons use {@link ClcIconButton}s.
   * @return The newly derived icon.
   *
   * @see ClcIcon#deriveIconVariant(ClcIconSize, ClcIconType)
   */
  @Deprecated
  public final Icon deriveDefaultVariant() {
    // Equivalent to deriveIconVariant(size16, NORMAL).
    return ClcIcon.this.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
  }


  @Override
  public int getIconHeight() {
    // The size is always 16 by 16, matching the variant that paintIcon draws. A subclass painting
    // another size must override all three methods.
    return 16;
  }


  @Override
  public int getIconWidth() {
    return 16;
  }


  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // A variant is derived on every paint. DefaultClcIcon caches its variants, so repeated paints
    // reuse them.
    this.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL).paintIcon(c, g, x, y);
  }
}
