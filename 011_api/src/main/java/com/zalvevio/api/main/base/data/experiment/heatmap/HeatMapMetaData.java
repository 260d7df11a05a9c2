/*
 * Keys for the descriptive strings a HeatMap returns from getMetadata.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

public enum HeatMapMetaData {
    ROW_TITLE, COL_TITLE, DESCRIPTION, DEFAULT_METADATA_COLUMN, DEFAULT_HIDE_COLUMN_LABELS, DEFAULT_HIDE_ROW_LABELS, HELP_ID, HELP_SET_NAME
}
