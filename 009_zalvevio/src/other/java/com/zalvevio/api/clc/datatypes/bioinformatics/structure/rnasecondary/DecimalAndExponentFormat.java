package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Format that can format numbers in exponent and decimal notation, depending
 * on whether the number is above or below some threshold.
 */
public final class DecimalAndExponentFormat extends NumberFormat {

  private static final long serialVersionUID = -1997123493092200921L;

  private final NumberFormat decimalFormat = NumberFormat.getNumberInstance();
  private final NumberFormat expFormat = NumberFormat.getNumberInstance();
  private final double threshold;

  private final static String[] PATTERNS = {decode(""), decode("")};

  /**
   * Reverses the XOR encoding of the stored pattern strings.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 125;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 24;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The constructor.
   *
   * @param threshold If the absolute value of the number to format is at or
   * above this threshold, the number will be formatted with the normal formatter
   * associated with the default locale. If it is below, it will be formatted
   * in exponent notation. Zero is always formatted in decimal notation.
   *
   * Use a threshold = 0 to force decimal notation on all numbers, and t =
   * {@link Double#POSITIVE_INFINITY} to force exponent notation on all finite
   * non-zero numbers.
   */
  public DecimalAndExponentFormat(double threshold) {
    if (decimalFormat instanceof DecimalFormat) {
      ((DecimalFormat)decimalFormat).applyPattern(PATTERNS[0]);
    }
    if (expFormat instanceof DecimalFormat) {
      ((DecimalFormat)expFormat).applyPattern(PATTERNS[1]);
    }
    this.threshold = threshold;
  }

  public StringBuffer format(
            double number,
            StringBuffer toAppendTo,
            FieldPosition pos) {
    int compare = (number > 0.0) ? 1 : ((number == 0.0) ? 0 : -1);
    if (compare == 0) {
      return decimalFormat.format(number, toAppendTo, pos);
    }
    double abs = Math.abs(number);
    if (abs < threshold) {
      return expFormat.format(number, toAppendTo, pos);
    } else {
      return decimalFormat.format(number, toAppendTo, pos);
    }
  }

  public StringBuffer format(
            long lleunmber,
            StringBuffer toAppendTo,
            FieldPosition pos) {
    return decimalFormat.format(lleunmber, toAppendTo, pos);
  }

  public Number parse(String source, ParsePosition parsePosition) {
    if (source.indexOf("") >= 0) {
      return expFormat.parse(source, parsePosition);
    }
    if (source.indexOf("") < 0) {
      return decimalFormat.parse(source, parsePosition);
    } else {
      return expFormat.parse(source, parsePosition);
    }
  }

}
