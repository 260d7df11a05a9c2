/*
 * Implements CellList.Resources by forwarding both requests to the default bundle that GWT.create
 * builds for that interface. The bundle is created on first use and kept in a static field shared
 * by every instance.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.cellview.client.CellList;

/**
 * The resources of the selector's list of selected items: GWT's default ones.
 */
public class CellListResources implements CellList.Resources {

    /**
     * Null until the first call to defaults(); then reused for every later request.
     */
    private static CellList.Resources defaults;

    private static CellList.Resources defaults() {
        if (defaults == null) {
            defaults = GWT.create(CellList.Resources.class);
        }
        return defaults;
    }

    @Override
    public ImageResource cellListSelectedBackground() {
        return defaults().cellListSelectedBackground();
    }

    @Override
    public CellList.Style cellListStyle() {
        return defaults().cellListStyle();
    }
}
