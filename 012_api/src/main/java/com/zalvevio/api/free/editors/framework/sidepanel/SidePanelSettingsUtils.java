/*
 * Holds one shared string constant naming the factory side panel settings.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

/**
 * SCOPE: Free
 *
 *
 */
public class SidePanelSettingsUtils {

    public static final String FACTORY_SETTINGS = "CLC Standard Settings";
}
