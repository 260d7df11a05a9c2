package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;

/**
 * A simple "round" grouping.
 */
class SingleRoundGrouping implements InputGrouping {
    /**
     * Equality and hash use only the round, so groupings with the same round but different files
     * are equal.
     */
    private final int round;
    private final ClcFileUrl file;

    public SingleRoundGrouping(int round, ClcFileUrl file) {
        this.round = round;
        this.file = file;
    }

    /**
     * @return some label to identify this grouping in the (same) channel
     */
    @Override
    public String getLabel() {
        // Round 2 gives "Round 2".
        return "Round "+round;
    }

    /**
     * @return the name of a representative file
     */
    public String getFileName() {
        // Names the single-level unit built by GroupingConnectionInjector.
        return file.getName();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(round);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SingleRoundGrouping) {
            SingleRoundGrouping other = (SingleRoundGrouping)o;
            return round == other.round;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
