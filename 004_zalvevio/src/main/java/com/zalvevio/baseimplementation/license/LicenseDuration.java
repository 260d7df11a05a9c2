/*
 * Pairs a number of hours with readable text built once by describeHours, which toString returns.
 */
package com.zalvevio.baseimplementation.license;

public class LicenseDuration {
    private int hours;
    private String description = "undefined";

    public int getHours() {
        return hours;
    }

    @Override
    public String toString() {
        return this.description;
    }

    public LicenseDuration(int hours) {
        this.hours = hours;
        this.description = describeHours(hours);
    }

    /**
     * Below 24 the text is plain hours; from 24 on it is whole days plus any remaining hours, with
     * singular words for one. For example 1 gives "1 hour", 5 gives "5 hours", 48 gives "2 days",
     * 49 gives "2 days, 1 hour" and 50 gives "2 days, 2 hours"; zero and negatives fall in the
     * hours branch, so 0 gives "0 hours".
     */
    public static String describeHours(int hours) {
        String result = "";

        if (hours == 1) {
            result = "1 hour";
        } else {
            if (hours < 24) {
                result = hours + " hours";
            } else {
                if (hours / 24 == 1) {
                    result = "1 day";
                } else {
                    result = hours / 24 + " days";
                }

                if (hours % 24 == 1) {
                    result = result + ", 1 hour";
                } else {
                    if (hours % 24 == 0) {
                        return result;
                    }
                    result = result + ", " + hours % 24 + " hours";
                }
            }
        }

        return result;
    }
}
