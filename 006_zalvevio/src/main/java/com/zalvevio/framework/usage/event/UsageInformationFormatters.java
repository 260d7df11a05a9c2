/*
 * Holds a per-thread number formatter for version numbers, so each thread uses its own
 * DecimalFormat instance.
 */
package com.zalvevio.framework.usage.event;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class UsageInformationFormatters {
  /**
   * Pattern 0.0# with root-locale symbols writes 3 as "3.0" and 2.5 as "2.5", always with a dot.
   */
  public static final ThreadLocal<NumberFormat> VERSION_FORMATTER = ThreadLocal.withInitial(() -> new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT)));

  private UsageInformationFormatters() {
  }
}
