/*
 * Holds one shared SLF4J logger for the cloud persistence code, obtained once from ClcLogger under
 * its Persistence category when the class is first initialized.
 */
package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class CloudLogger {

  public static final Logger LOG;

  static {
    LOG = ClcLogger.getLogger(ClcLogger.Persistence, decode(""));
  }

  /**
   * Decodes an encoded string constant.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 71;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 6;
          break;
        default:
          key = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

}
