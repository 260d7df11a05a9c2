package com.zalvevio.api.clc.localization;

/**
 * An interface for classes that are localizable.
 */
public interface ClcLocalizable {
  /**
   * Gets the localized string associated with a specific key.
   * @param key The key to get the string for
   * @return The localized string associated with this key.
   * If nothing is associated with the key, the key will be returned.
   */
  String getString(String key);

  /**
   * Gets the localized string associated with a specific key.
   * @param key The key to get the string for
   * @param defTxt The default text to return if the key is not defined
   * @return The localized string associated with this key.
   * If nothing is associated with the key, the default text will be returned.
   */
  String getString(String key, String defTxt);
}
