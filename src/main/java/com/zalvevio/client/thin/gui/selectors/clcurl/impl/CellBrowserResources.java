/*
 * Implements CellBrowser.Resources by forwarding each image and style request to the default
 * bundle that GWT.create builds for that interface. The bundle is created on the first request and
 * kept in a static field, so every instance hands out the same resources.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.cellview.client.CellBrowser;

/**
 * The resources of the selector's cell browser: GWT's default ones.
 */
public class CellBrowserResources implements CellBrowser.Resources {

    /**
     * Null until the first call to defaults(); shared by all instances of the class.
     */
    private static CellBrowser.Resources defaults;

    private static CellBrowser.Resources defaults() {
        if (defaults == null) {
            // GWT.create binds the interface to its generated default implementation.
            defaults = GWT.create(CellBrowser.Resources.class);
        }
        return defaults;
    }

    @Override
    public ImageResource cellBrowserClosed() {
        return defaults().cellBrowserClosed();
    }

    @Override
    public ImageResource cellBrowserOpen() {
        return defaults().cellBrowserOpen();
    }

    @Override
    public ImageResource cellBrowserOpenBackground() {
        return defaults().cellBrowserOpenBackground();
    }

    @Override
    public ImageResource cellBrowserSelectedBackground() {
        return defaults().cellBrowserSelectedBackground();
    }

    @Override
    public CellBrowser.Style cellBrowserStyle() {
        return defaults().cellBrowserStyle();
    }
}
