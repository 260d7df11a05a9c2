package com.zalvevio.api.clc.graphics.framework;

/**
 * Told when the position of view bounds changes (the view is scrolled).
 */
public interface BoundsListener {

    void positionChanged();
}
