package com.zalvevio.api.clc.gui.color;

/**
 * A colorable with a name that can be deterministically translated to a color.
 */
public interface DeterministicByNameColorable extends Colorable {

    /**
     * DefaultColorProvider passes this to FeatureColorMap.getColor instead of assigning a
     * round-robin color.
     */
    String getNameForGeneratingColor();
}
