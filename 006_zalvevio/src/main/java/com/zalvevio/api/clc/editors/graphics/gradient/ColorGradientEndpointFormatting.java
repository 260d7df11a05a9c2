/*
 * Turns a gradient model's start and end into label text according to its value type. UNSET gives
 * fixed words, PERCENTAGE gives fixed percentages, STRING gives the stored strings, and INTEGER
 * and DECIMAL go through the number format. The two methods compute the same low and high bounds
 * and differ only in which endpoint they format.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

public class ColorGradientEndpointFormatting {

    public static String getFormattedStart(ColorGradientModel model, GradientNumberFormat numberFormat) {
        ColorGradientValueType valueType = model.getValueType();
        switch (valueType) {
            case UNSET:
                return "min";
            case DECIMAL:
                double  start = model.getStartDecimal();
                double  end = model.getEndDecimal();
                // The endpoints may be reversed, so the format is given the ordered range; with
                // start 10 and end 2 this calls formatDecimal(10, 2, 10).
                double min = Math.min(start, end);
                double max = Math.max(start, end);
                return numberFormat.formatDecimal(start, min, max);
            case INTEGER:
                long  lstart = model.getStartInteger();
                long  lend = model.getEndInteger();
                long lmin = Math.min(lstart, lend);
                long lmax = Math.max(lstart, lend);
                return numberFormat.formatInteger(lstart, lmin, lmax);
            case PERCENTAGE:
                return "0%";
            case STRING:
                return model.getStartString();
            // Every constant the enum declares is handled above, so this branch is reached only by
            // a value type outside that list.
            default:
                throw new IllegalArgumentException("Unexpected valueType " + valueType);
        }
    }

    public static String getFormattedEnd(ColorGradientModel model, GradientNumberFormat numberFormat) {
        ColorGradientValueType valueType = model.getValueType();
        switch (valueType) {
            case UNSET:
                return "max";
            case DECIMAL:
                double  start = model.getStartDecimal();
                double  end = model.getEndDecimal();
                double min = Math.min(start, end);
                double max = Math.max(start, end);
                return numberFormat.formatDecimal(end, min, max);
            case INTEGER:
                long  lstart = model.getStartInteger();
                long  lend = model.getEndInteger();
                long lmin = Math.min(lstart, lend);
                long lmax = Math.max(lstart, lend);
                // Integer endpoints get the same ordered range; start 3 and end 8 give
                // formatInteger(8, 3, 8).
                return numberFormat.formatInteger(lend, lmin, lmax);
            case PERCENTAGE:
                return "100%";
            case STRING:
                return model.getEndString();
            default:
                throw new IllegalArgumentException("Unexpected valueType " + valueType);
       }
    }

}
