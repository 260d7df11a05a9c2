/*
 * Holds fixed choices for graph-based info providers: a closed set of graph heights, each with a
 * stable index, kept in unmodifiable lists; the three display modes with their labels; the color
 * gradients read once when the class loads; and the window lengths offered for protein and
 * nucleotide data.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InfoProviderConstants {

    /**
     * A closed set of heights built like an enum. Instances are created only by the constants
     * below, and each index is its order of creation, so intValue() equals the constant's position
     * in VALUES.
     */
    public final static class GraphHeight {

        /**
         * This must stay above the constants. Static initializers run in text order, so if it were
         * declared after them it would reset to 0 after FLAT to UNLIMITED had already taken
         * indexes 0 to 5.
         */
        private static int instanceCount = 0;

        public static final GraphHeight FLAT = new GraphHeight("flat", 15.0F);

        public static final GraphHeight LOW = new GraphHeight("low", 30.0F);

        public static final GraphHeight MEDIUM = new GraphHeight("medium", 60.0F);

        public static final GraphHeight TALL = new GraphHeight("tall", 120.0F);

        public static final GraphHeight VERY_TALL = new GraphHeight("very tall", 240.0F);

        public static final GraphHeight UNLIMITED = new GraphHeight("unlimited", Float.POSITIVE_INFINITY);

        public static final List<GraphHeight> VALUES;

        public static final List<GraphHeight> FINITE_VALUES;

        static {

            // The capacity is 6 here, because all six constants are built before this block runs.
            final List<GraphHeight> t_HEIGHTS = new ArrayList<GraphHeight>(GraphHeight.instanceCount);

            t_HEIGHTS.add(GraphHeight.FLAT);
            t_HEIGHTS.add(GraphHeight.LOW);
            t_HEIGHTS.add(GraphHeight.MEDIUM);
            t_HEIGHTS.add(GraphHeight.TALL);
            t_HEIGHTS.add(GraphHeight.VERY_TALL);
            t_HEIGHTS.add(GraphHeight.UNLIMITED);

            VALUES = Collections.unmodifiableList(t_HEIGHTS);
            // Drops the last entry, UNLIMITED, whose height is infinite. This works only while
            // UNLIMITED is added last.
            FINITE_VALUES = Collections.unmodifiableList(VALUES.subList(0, VALUES.size() - 1));
        }

        private final String name;

        private final float height;

        private final int index;

        private GraphHeight(final String name, final float graphHeight) {

            this.name = name;
            this.height = graphHeight;
            this.index = GraphHeight.instanceCount++;
        }

        public float getHeight() {

            return this.height;
        }

        @Override
        public String toString() {

            return this.name;
        }

        public int intValue() {

            return this.index;
        }
    }

    public static enum ShowMode {

        MODE_LINE_PLOT("Line plot"),
        MODE_BOX_PLOT("Bar plot"),
        MODE_COLORS("Colors");

        private final String label;

        private ShowMode(final String label) {

            this.label = label;
        }

        @Override
        public String toString() {

            // The label is what the mode shows as text; the constant names are not used for
            // display.
            return this.label;
        }
    };

    public static final ColorGradient[] GRADIENTS = ColorGradientManager.getGradients();

    /**
     * Both arrays are in ascending order and hold only odd lengths.
     */
    public final static int[] PROTEIN_WINDOW_LENGTHS = new int[] {1, 5, 9, 15, 25, 51, 101};

    public final static int[] NUCLEOTIDE_WINDOW_LENGTHS = new int[] {1, 5, 9, 15, 25, 45, 75, 125, 175, 225, 275, 325, 501, 751, 1001};

    /** Prevent from being instantiated. */
    private InfoProviderConstants() {

        super();
    }
}
