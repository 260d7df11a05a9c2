/*
 * Default color model for statistical comparison tracks. It has two properties: a color gradient,
 * and the name of the statistic to color by. The stored name is resolved to a value enum on each
 * read, with log2 fold change used when the name is unknown.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.StatisticalComparisonTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientModelProperty;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

public class DefaultStatisticalComparisonColorModel extends AbstractStatisticalComparisonColorModel {

    private static final EffectSizeTagPropertyEnum DEFAULT_VALUE = EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE;

    private final ColorGradientModelProperty colorValueProperty;
    private final Property<String> valueSelectionProperty;

    public DefaultStatisticalComparisonColorModel() {
        ColorGradientModel colorDefault = ColorGradientModel.begin().finish();
        // The gradient starts from a builder finished without further settings, under the property
        // key statisticalComparisonValueColors.
        colorValueProperty = new ColorGradientModelProperty("statisticalComparisonValueColors", colorDefault);
        
        String selectionDefault = DEFAULT_VALUE.getName();
        // The selection is held as a name string rather than an enum and starts as the default
        // statistic's name.
        valueSelectionProperty = new DefaultProperty<>("statisticalComparisonValueSelection", String.class);
        valueSelectionProperty.setValue(selectionDefault);
    }

    @Override
    public ColorGradientModel getStatisticalComparisonValueColorGradient() {
        return colorValueProperty.getValue();
    }

    @Override
    public TagPropertyEnum<Double> getStatisticalComparisonValueSelection() {
        String selection = valueSelectionProperty.getValue();
        // A stored name that StatisticalComparisonTools cannot resolve gives null, so the getter
        // falls back to DEFAULT_VALUE.
        TagPropertyEnum<Double> value = StatisticalComparisonTools.valueOf(selection);
        if (value != null) {
            return value;
        } else {
            return DEFAULT_VALUE;
        }
    }

    @Override
    public Properties getProperties() {
        return Properties.create(colorValueProperty, valueSelectionProperty);
    }

    /**
     * Any change to either property asks for revalidation.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REVALIDATE;
    }
}
