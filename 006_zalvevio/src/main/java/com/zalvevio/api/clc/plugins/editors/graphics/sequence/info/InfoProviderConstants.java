/*
 * Holds shared constants for info providers: window-length choices for protein and nucleotide
 * sequences, the plot display modes with their labels, and a fixed set of graph heights.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InfoProviderConstants {

    /**
     * Every listed window length is odd.
     */
    public static final int[] PROTEIN_WINDOW_LENGTHS = new int[] {1, 5, 9, 15, 25, 51, 101};
    public static final int[] NUCLEOTIDE_WINDOW_LENGTHS = new int[] {1, 5, 9, 15, 25, 45, 75, 125, 175, 225, 275, 325,
        501, 751, 1001};

    private InfoProviderConstants() {
    }

    public enum ShowMode {

        MODE_LINE_PLOT("Line plot"), MODE_BOX_PLOT("Bar plot"), MODE_COLORS("Colors");

        private final String label;


        ShowMode(String text) {
            this.label = text;
        }


        @Override
        public String toString() {
            return label;
        }

    }

    /** Transfer object which represent available heights for the Graph. */
    public static final class GraphHeight {

        /**
         * Declared before the constants, so the counter starts at 0 while they are built. Each
         * constructor call takes the next index, so FLAT is 0 and UNLIMITED is 5.
         */
        private static int instanceCount = 0;

        public static final GraphHeight FLAT = new GraphHeight("flat", 15);
        public static final GraphHeight LOW = new GraphHeight("low", 30);
        public static final GraphHeight MEDIUM = new GraphHeight("medium", 60);
        public static final GraphHeight TALL = new GraphHeight("tall", 120);
        public static final GraphHeight VERY_TALL = new GraphHeight("very tall", 240);
        /**
         * Infinite height, so it is left out of FINITE_VALUES.
         */
        public static final GraphHeight UNLIMITED = new GraphHeight("unlimited", Float.POSITIVE_INFINITY);

        //** Used to enumerate the possible GraphHeight values */
        public static final List<GraphHeight> VALUES;

        //** Subset of @see #VALUES without the UNLIMITED option */
        public static final List<GraphHeight> FINITE_VALUES;

        static {
            // instanceCount is 6 here, after the six constants above.
            List<GraphHeight> values = new ArrayList<GraphHeight>(instanceCount);
            values.add(FLAT);
            values.add(LOW);
            values.add(MEDIUM);
            values.add(TALL);
            values.add(VERY_TALL);
            values.add(UNLIMITED);
            VALUES = Collections.unmodifiableList(values);
            // Drops the last element, which relies on UNLIMITED being added last.
            FINITE_VALUES = Collections.unmodifiableList(VALUES.subList(0, VALUES.size()-1));
        }

        private final String name;
        private final float height;
        private final int index;


        private GraphHeight(final String name, final float height) {
            this.name = name;
            this.height = height;
            this.index = instanceCount++;
        }


        public float getHeight() {
            return height;
        }


        @Override
        public String toString() {
            return name;
        }


        /**
         * Equals the constant's position in VALUES, because the constants are created and added in
         * the same order.
         */
        public int intValue() {
            return index;
        }
    }
}
