/*
 * Callbacks a feature track forwards mouse activity to: hovering over a feature with its residue
 * position, clicking it, invoking a popup on it, and moving off features.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;

import java.awt.event.MouseEvent;

public interface FeatureTrackMouseEventHandler {

    public void handleMouseOverFeature(MouseEvent e, FeatureInfo f, int pos);

    public void handleMouseClickedOnFeature(MouseEvent e, FeatureInfo f);

    public void handlePopupInvokedOnFeature(MouseEvent e, FeatureInfo f);

    public void handleMouseLeavingFeature();

}
