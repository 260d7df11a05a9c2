/*
 * Legend text as one or more lines, checked for null lines when it is built and then exposed as
 * the stored list.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.util.Collections;
import java.util.List;

public class LegendText {
    private final List<? extends String> lines;

    /**
     * Every line is checked. The list is stored as given, not copied.
     */
    private LegendText(List<? extends String> lines) {
        for(String line : lines) {
            if(line == null) {
                throw new IllegalArgumentException("Nulls are not allowed");
            }
        }
        this.lines = lines;
    }

    public List<? extends String> getLines() {
        return lines;
    }

    /**
     * of(null) throws IllegalArgumentException, because the singleton list holds null.
     */
    public static LegendText of(String line) {
        return new LegendText(Collections.singletonList(line));
    }

    public static LegendText ofMultipleLines(String... lines) {
        return ofMultipleLines(List.of(lines));
    }

    public static LegendText ofMultipleLines(List<? extends String> lines) {
        return new LegendText(lines);
    }
}
