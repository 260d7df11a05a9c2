/*
 * Empty abstract base for RasterDataModel implementations; it declares no members.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

public abstract class AbstractRasterDataModel implements RasterDataModel {
}
