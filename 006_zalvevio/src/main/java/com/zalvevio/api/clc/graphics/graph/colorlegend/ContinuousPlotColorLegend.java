package com.zalvevio.api.clc.graphics.graph.colorlegend;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;

public interface ContinuousPlotColorLegend extends PlotColorLegend {
    @Override
    default PlotColorLegend.LegendType getType() {
        return PlotColorLegend.LegendType.CONTINUOUS;
    }
    /**
     * Builders of DefaultContinuousPlotColorLegend refuse to finish without this model, so it is
     * never null there.
     */
    ColorGradientModel getColorGradientModel();

    /**
     * If not null, overrides the number format otherwise used for the gradient endpoints.
     * @return the overridden number format
     */
    default GradientNumberFormat getOverrideNumberFormat() {
        return null;
    }
}
