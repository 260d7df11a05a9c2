/*
 * Raster model that can also resample a source rectangle, given in double coordinates, into a
 * destination byte grid of a chosen size.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

public interface ScalableRasterDataModel extends RasterDataModel {
    void getValues(byte[][] dst,
                   int dstWidth,
                   int dstHeight,
                   double srcUpperLeftX,
                   double srcLowerRightX,
                   double srcUpperLeftY,
                   double srcLowerRightY);
}
