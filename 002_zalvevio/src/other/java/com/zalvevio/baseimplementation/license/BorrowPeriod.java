/*
 * Holds a borrow duration in hours together with a readable label that is built once in the
 * constructor and returned by toString. describeHours can also be called directly.
 */
package com.zalvevio.baseimplementation.license;

public class BorrowPeriod {

  private int hours;
  private String description = "undefined";

  public int getHours() {
    return hours;
  }

  @Override
  public String toString() {
    return description;
  }

  public BorrowPeriod(int hours) {
    super();
    this.hours = hours;
    description = describeHours(hours);
  }


  /**
   * Counts under 24 hours read as 'N hours', with the singular form at exactly 1. Larger counts
   * give whole days, then any remaining hours. For example, 50 gives '2 days, 2 hours', 25 gives
   * '1 day, 1 hour' and 48 gives '2 days'. Zero falls in the first branch and reads '0 hours'.
   */
  public static String describeHours(int hours) {
    String description = "";

    if (hours == 1) {
      description = "1 hour";
    } else if (hours < 24) {
      description = hours + " hours";
    } else {
      if (hours / 24 == 1) {
        description = "1 day";
      } else {
        description = (hours / 24) + " days";
      }
      if (hours % 24 == 1) {
        description = description + ", 1 hour";
      } else if ((hours % 24) != 0) {
        description = description + ", " + (hours % 24) + " hours";
      }
    }
    return description;
  }


}
