/*
 * Rejects values a log-scale plot cannot take: negatives and zero throw IllegalArgumentException,
 * while NaN and infinities pass both checks.
 */
package com.zalvevio.api.clc.datatypes.graph;

public class LogScaleCommons {

    public static void checkValidForLogScalePlot(double v) {
        if(v < 0) {throw new IllegalArgumentException("Values cannot be negative in log scale: "+v);}
        if(v == 0) {throw new IllegalArgumentException("Values cannot be zero in log scale: "+v);}
    }
}
