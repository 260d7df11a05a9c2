/*
 * Lists alignment stringency levels, each with a display name and a numeric index.
 */
package com.zalvevio.api.base.algo.assemblesequences.enums;

import com.zalvevio.api.base.util.Named;

/**
 * Enum representing the possible alignment stringency levels
 */
public enum StringencyMode implements Named {
    /**
     * Indexes rise with stringency from 0 to 2 and match each constant's declaration position.
     */
    LOW("Low", 0),
    MEDIUM("Medium", 1),
    HIGH("High", 2);

    private int index;
    private String name;
    StringencyMode(String name, int index) {
        this.index = index;
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public int getIndex() {
        return index;
    }
}
