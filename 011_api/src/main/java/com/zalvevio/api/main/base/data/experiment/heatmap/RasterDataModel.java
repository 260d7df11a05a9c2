/*
 * Grid of byte values addressed by x and y, with text descriptions for each cell and an overall
 * minimum and maximum.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

public interface RasterDataModel {
    int getWidth();
    int getHeight();
    byte getValue(int x, int y);
    String getShortDescription(int x, int y);
    String getLongDescription(int x, int y);
    byte getMinValue();
    byte getMaxValue();
}
