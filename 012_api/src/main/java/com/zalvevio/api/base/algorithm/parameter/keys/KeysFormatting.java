package com.zalvevio.api.base.algorithm.parameter.keys;

import java.text.NumberFormat;

public class KeysFormatting {

  /**
   * Formats the given double with grouping and between 1 and 20 fraction digits; infinite and NaN values use "%f".
   */
  public static String formatDouble(double d) {
    // "%f" prints these as Infinity or NaN instead of passing them to NumberFormat.
    if (Double.isInfinite(d) || Double.isNaN(d)) {
      return String.format("%f", d);
    } else {
      // Uses the default locale. In an English locale 1234.5 gives "1,234.5" and 2 gives "2.0",
      // because at least one fraction digit is shown.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setGroupingUsed(true);
      nf.setMinimumFractionDigits(1);
      nf.setMaximumFractionDigits(20);
      return nf.format(d);
    }
  }

  public static String formatInteger(int i) {
    // Grouping follows the default locale: 1234567 gives "1,234,567" in English.
    return String.format("%,d", i);
  }

  public static String formatLong(long l) {
    return String.format("%,d", l);
  }

}
