/*
 * Two summary severity levels, each with a pale background colour. Declaration order runs from
 * mildest to worst, so getDefault returns the mildest and getWorstFirst reverses that order. The
 * string form is the constant name, which getFromString turns back into a constant.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum SampleReportSummarySeverity {

    YELLOW {
        @Override
        public Color getColor() {
            return YELLOW_COLOR;
        }
    },
    RED {
        @Override
        public Color getColor() {
            return RED_COLOR;
        }
    };

    private static final Color YELLOW_COLOR = new Color(253, 255, 143); // #fdff8f
    private static final Color RED_COLOR = new Color(255, 180, 180); // #ffb4b4

    public abstract Color getColor();


    public String getAsString() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null.
     */
    public static SampleReportSummarySeverity getFromString(String s) throws IllegalArgumentException {
        return valueOf(s);
    }

    public static SampleReportSummarySeverity getDefault() {
        return YELLOW;
    }

    public static Collection<? extends SampleReportSummarySeverity> getAll() {
        // List.of returns an unmodifiable list.
        return List.of(SampleReportSummarySeverity.values());
    }

    public static List<? extends SampleReportSummarySeverity> getWorstFirst() {
        // Copies into an ArrayList because the List.of result cannot be reversed in place. The
        // result is RED, YELLOW.
        List<SampleReportSummarySeverity> result = new ArrayList<>(List.of(SampleReportSummarySeverity.values()));
        Collections.reverse(result);
        return result;
    }
}
