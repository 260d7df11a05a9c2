/*
 * Holds the heat map color gradient and a raster data model built from the heat map accessor. The
 * gradient is saved and loaded under its own child key inside the editor State. ensureUpToDate
 * rebuilds the raster model only when the accessor reports that the recorded state is stale, and
 * resets the gradient to the range's default only on the first build, so later data changes keep
 * the gradient that was already set.
 */
package com.zalvevio.api.main.editors.heatmap;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapRange;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapUpToDateState;
import com.zalvevio.api.gene.base.graphics.heatmap.RasterModelUtils;
import com.zalvevio.api.main.base.data.experiment.heatmap.ScalableRasterDataModel;

public class HeatMapColorSidePanelModel extends SidePanelModel {
    
    public static final String ID = "HeatMapColorSidePanelModel";
    /**
     * getId returns this key, which has the same text as ID.
     */
    private static final String UKEY = "HeatMapColorSidePanelModel";
    public static final String TITLE = "Colors";

    private static final String COLOR_GRADIENT_UKEY = "colorGradient";
    
    protected final HeatMapAccessorSource heatMapAccessorSource;
    protected final ColorGradientModel colorGradientModel = RasterModelUtils.createColorGradientModel();
    /**
     * Null until the first ensureUpToDate, so getRasterDataModel can return null before that.
     */
    protected ScalableRasterDataModel rasterDataModel;
    /**
     * Null means nothing has been built yet; otherwise it is passed to the accessor's isUpToDate.
     */
    protected HeatMapUpToDateState appliesToUpToDateState;
    /**
     * Set only on the first build, so it keeps the range the default gradient came from.
     */
    protected HeatMapRange appliesToHeatMapRange;
    
    public HeatMapColorSidePanelModel(HeatMapAccessorSource heatMapAccessorSource) {
        super(TITLE);
        this.heatMapAccessorSource = heatMapAccessorSource;
    }

    public void loadFrom(State editorState) {
        final State state = editorState.getChild(UKEY);
        load(state);
    }

    protected void loadModel(State state) {
        final State colorGradientState = state.getChild(COLOR_GRADIENT_UKEY);
        colorGradientModel.setState(colorGradientState);
    }

    public void saveTo(State editorState) {
        final State state = save();
        editorState.putChild(UKEY, state);
    }

    protected State saveModel() {
        final State state = new State();
        state.putChild(COLOR_GRADIENT_UKEY, colorGradientModel.getState());
        return state;
    }

    public void setToFactory() {
        colorGradientModel.setToFactory();
    }

    public String getId() {
        return UKEY;
    }

    public void ensureUpToDate() {
        // The accessor is fetched from the source on every call, never cached.
        final HeatMapAccessor heatMapAccessor = heatMapAccessorSource.getHeatMapAccessor();
        if ( appliesToUpToDateState == null || !heatMapAccessor.isUpToDate(appliesToUpToDateState) ) {
            final HeatMapUpToDateState upToDateState = heatMapAccessor.getUpToDateState();
            final HeatMapRange heatMapRange = heatMapAccessor.getRange();
            if (rasterDataModel == null) {
                rasterDataModel = RasterModelUtils.createRasterDataModel(heatMapAccessor);
                RasterModelUtils.setColorGradientToDefault(rasterDataModel, heatMapRange, colorGradientModel);
                appliesToHeatMapRange = heatMapRange;
            } else {
                rasterDataModel = RasterModelUtils.createRasterDataModel(heatMapAccessor);
            }
            appliesToUpToDateState = upToDateState;
        }
    }
    
    public ScalableRasterDataModel getRasterDataModel() {
        return rasterDataModel;
    }

    public ColorGradientModel getColorGradientModel() {
        return colorGradientModel;
    }

}
