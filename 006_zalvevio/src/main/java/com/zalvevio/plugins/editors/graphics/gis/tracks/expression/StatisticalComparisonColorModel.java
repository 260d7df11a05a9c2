/*
 * Declares the view model that colors statistical comparison items, with a color gradient and a
 * selection of a tag property, plus string constants naming the model and its two properties.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

public interface StatisticalComparisonColorModel extends TrackSessionViewModel {
    String ID = "StatisticalComparisonColorModel";
    String STATISTICAL_COMPARISON_VALUE_PROPERTY = "statisticalComparisonValueColors";
    String STATISTICAL_COMPARISON_VALUE_SELECTION_PROPERTY = "statisticalComparisonValueSelection";

    /**
     * Gets the statistical comparison value color gradient.
     *
     * @return the statistical comparison value color gradient
     */
    ColorGradientModel getStatisticalComparisonValueColorGradient();

    /**
     * The selection is typed to tag properties holding Double values.
     */
    TagPropertyEnum<Double> getStatisticalComparisonValueSelection();
}
