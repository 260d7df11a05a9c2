/*
 * Presents one series' DotSingleSeriesSidePanelModel as dot plot settings, reading the model on
 * each call.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.editors.graph.DotSingleSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;

import java.awt.Color;

public class SingleSeriesSidePanelModelAsSinglePlotSetting implements SinglePlotSettingWithDot {

    private final DotSingleSeriesSidePanelModel singleSeriesModel;

    public SingleSeriesSidePanelModelAsSinglePlotSetting(DotSingleSeriesSidePanelModel singleSeriesModel) {
        this.singleSeriesModel = singleSeriesModel;
    }

    /**
     * Reports the model's dot colour as the series colour.
     */
    public Color getColor() {
        return singleSeriesModel.getDotColor();
    }

    public DotType getDotType() {
        return singleSeriesModel.getDotType();
    }
}
