/*
 * The two values a ThinPluginDescriptor's classification can hold: CLC or workflow plugin.
 */
package com.zalvevio.client.thin.model.admin;

public enum ThinPluginClassification {
    CLC_PLUGIN, WORKFLOW_PLUGIN;
}
