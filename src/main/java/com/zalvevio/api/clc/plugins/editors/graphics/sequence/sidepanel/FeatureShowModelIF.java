package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

/**
 * Decides which feature types are shown.
 */
public interface FeatureShowModelIF {

    boolean shouldShow(String type);
}
