package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;

import java.awt.event.MouseEvent;

/**
 * Interface for object that will listen to mouse activities on restriction
 * sites.
 */
interface RestrictionSiteListener {

    /**
     * Implementations pair highlightSite and clearHighlight through the same handle.
     */
    public void highlightSite(Object handle, RestrictionSite site, MouseEvent evt);
    public void clearHighlight(Object handle);
    public void showSiteMenu(RestrictionSite site, MouseEvent evt);
}
