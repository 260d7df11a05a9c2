/*
 * Provides a heat map root node environment that lazily builds and caches its raster data model
 * and its colour gradient model from the subclass's HeatMapAccessor.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.legend.MultipleCategoryLegendNode;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScalableRasterDataModel;

public abstract class AbstractHeatMapRootNodeEnvironment implements HeatMapRootNode.Environment {

    private ColorGradientModel colorGradientModel;

    @Override
    public ColorGradientModel getColorGradientModel() {
        // Created once. Building it calls getRasterDataModel first, so the raster model is also
        // created here if it did not exist yet. The gradient is then set to its default for that
        // model and the accessor's range.
        if (colorGradientModel == null) {
            ColorGradientModel newColorGradientModel = RasterModelUtils.createColorGradientModel();
            ScalableRasterDataModel rdm = getRasterDataModel();
            HeatMapRange heatMapRange = getHeatMapAccessor().getRange();
            RasterModelUtils.setColorGradientToDefault(rdm, heatMapRange, newColorGradientModel);
            colorGradientModel = newColorGradientModel;
        }
        return colorGradientModel;
    }

    private ScalableRasterDataModel rasterDataModel;

    @Override
    public ScalableRasterDataModel getRasterDataModel() {
        // Cached after the first call; later changes behind the accessor do not rebuild it.
        if (rasterDataModel == null) {
            HeatMapAccessor heatMapAccessor = getHeatMapAccessor();
            rasterDataModel = RasterModelUtils.createRasterDataModel(heatMapAccessor);
        }
        return rasterDataModel;
    }

    @Override
    public MultipleCategoryLegendNode.Environment getMetadataLegendEnvironment() {
        // Delegates to the interface's default implementation.
        return HeatMapRootNode.Environment.super.getMetadataLegendEnvironment();
    }
}
