/*
 * Keys for the strings a HeatMapSource returns from getHeatMapSourceMetaData.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

public enum HeatMapSourceMetaData {
    NO_HEAT_MAPS_DESCRIPTION, SELECTOR_UI_CLASS_KEY
}
