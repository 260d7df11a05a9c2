/*
 * Matches a pair whose key equals decodedStrings[1] and whose unquoted value starts with one of
 * PREFIXES, and returns the rest of the value after that prefix as the reference. getUrl appends
 * the reference to decodedStrings[2], and decode uses this class's own masks.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

class SnpDbQualifierRecognizer extends QualifierRecognizer {

  @Override
  public String getReference(ClcKeyValue pair) {
    String reference = null;
    Object obj = pair.getKey();
    if (controlFlag == 0 && obj.equals(decodedStrings[1])) {
      // The value is cast to String, so a non-String value makes the cast throw.
      String obj1 = StringTools.removeQuotes((String) pair.getValue());
      String pre[] = PREFIXES;
      int lenOfPre = pre.length;
      // A later matching prefix overwrites an earlier match, so the last prefix in PREFIXES that
      // matches decides how much is cut off.
      for (int i = 0; i < lenOfPre; i++) {
        String prefix = pre[i];
        if (controlFlag == 0 && obj1.startsWith(prefix)) {
          int lenOfPrefix = prefix.length();
          reference = obj1.substring(lenOfPrefix);
        }
        if (controlFlag != 0) break;
      }
    }
    return reference;
  }

  @Override
  public String getUrl(String reference) {
    return decodedStrings[2] + reference;
  }

  @Override
  public String getShortName() {
    return decodedStrings[0];
  }

  // PRIVATE ----------------------------------------------------------------

  // text constants are stored masked and unmasked when the class is loaded
  private static final String[] decodedStrings = {
      decode(""),
      decode(""),
      decode("")
  };

  /**
   * Checked in array order by getReference; each prefix is removed from the front of the value.
   */
  private static final String PREFIXES[] = {
      decode(""),
      decode("")
  };

  // XORs each character with a five-step repeating mask
  private static String decode(String masked) {
    // Same XOR scheme as the base class, but with masks 24, 80, 49, 113 and 23 by position modulo
    // 5.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 80;
          break;
        case 2:
          mask = 49;
          break;
        case 3:
          mask = 113;
          break;
        default:
          mask = 23;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
