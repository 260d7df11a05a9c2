/*
 * Provides two fixed special sequence locators, MAIN and CONSENSUS, which are compared by
 * reference and named only for display.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;

public final class ClusterSpecialLocator implements SequenceLocator {

    public static final ClusterSpecialLocator MAIN = new ClusterSpecialLocator("MAIN");
    public static final ClusterSpecialLocator CONSENSUS = new ClusterSpecialLocator("CONSENSUS");

    private final String name;;

    private ClusterSpecialLocator(final String name) {
        this.name = name;
    }

    public boolean isSpecial() {
        return true;
    }

    /**
     * MAIN sorts before CONSENSUS, and both sort before any SequenceLocator of another class;
     * equality means the same instance.
     */
    public int compareTo(final SequenceLocator o) {
        if(o instanceof ClusterSpecialLocator) {
            return this == o ? 0 : this == MAIN ? -1 : 1;
        } else {
            return -1;
        }
    }

    public String toString() {
        return name;
    }
}
