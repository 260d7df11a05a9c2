/*
 * Callbacks that draw circular-sequence start and end markers at a position.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

public interface CircularEndTrackSessionRenderer {
    void drawCircularStartPosition(int other);
    void drawCircularEndPosition(int other);
}
