package com.zalvevio.api.free.gui.icon;

/**
 * <p>
 * The various sizes supported by {@link ClcIcon}s.
 * </p>
 */
public enum ClcIconSize {

  /** Size 16 */
  size16(16),

  /** Size 24 */
  size24(24),

  /** Size 32 */
  size32(32),

  /** Size 48 */
  size48(48);


  /**
   * Size of the {@link ClcIcon}. 16, 24, 32 or 48.
   */
  private int size;


  /**
   * Constructs a new instance of type {@link ClcIconSize} with the given size.
   *
   * @param size The size of the icon.
   */
  private ClcIconSize(int size) {
    this.size = size;
  }


  /**
   * Get the size of this {@link ClcIcon}.
   *
   * @return The size of the underlying {@link ClcIcon}.
   */
  public int getSize() {
    // Edge length in pixels. It sizes the painted images and forms the size part of resource
    // names, for example "_24_".
    return this.size;
  }
}
