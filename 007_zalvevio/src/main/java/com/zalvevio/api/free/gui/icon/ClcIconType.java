package com.zalvevio.api.free.gui.icon;

/**
 * The type of {@link ClcIcon}s.
 */
public enum ClcIconType {

  /**
   * Normal mode.
   */
  NORMAL("n"),
  /**
   * Hot spot mode.
   */
  HOT("h"),
  /**
   * Disabled mode.
   */
  DISABLED("d"),
  /**
   * Animated icon.
   */
  ANIMATED("a");


  /**
   * Type name.
   */
  private final String type;


  /**
   * Construct an instance of the enum with the given type name.
   *
   * @param type Type of icon to store.
   */
  private ClcIconType(String type) {
    this.type = type;
  }


  /**
   * Get the type of icon.
   *
   * @return Type of icon.
   */
  public String getType() {
    // The letter forms the type part of resource names and follows the size, for example "_16_h"
    // for the hot variant of size 16.
    return this.type;
  }
}
