/*
 * Base contract for track renderers: lay out, report whether they have scales, and draw a failure
 * message such as TOO_MUCH_DATA in place of data; implementations also support cleanup.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

/**
 * Super interface for track data renderers.
 */
public interface TrackSessionRenderer<R extends TrackSessionRenderer<R>> extends Cleanupable {

    final static public String TOO_MUCH_DATA = "Too much data for rendering. Either zoom in to view data, or adjust data aggregation threshold.";

    void doLayout();

    boolean hasScales();

    DrawingResult renderSessionFailure(String msg);
}
