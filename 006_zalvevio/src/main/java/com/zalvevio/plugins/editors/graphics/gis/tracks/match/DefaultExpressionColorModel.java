/*
 * Supplies the colour gradient for expression values through one property named
 * "expressionValueColors". Its default gradient is built from ColorGradientManager's
 * BLUE_WHITE_RED. The getter reads the property's current value, so changes made through the
 * listed properties show up in later calls.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientModelProperty;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractExpressionColorModel;

public class DefaultExpressionColorModel extends AbstractExpressionColorModel {

    private final ColorGradientModelProperty expressionValue;

    public DefaultExpressionColorModel() {
        ColorGradientModel expressionValueDefault = ColorGradientModel.begin().defaultGradient(ColorGradientManager.BLUE_WHITE_RED).finish();
        expressionValue = new ColorGradientModelProperty("expressionValueColors", expressionValueDefault);
    }
    
    @Override
    public ColorGradientModel getExpressionColorGradient() {
        return expressionValue.getValue();
    }

    @Override
    public Properties getProperties() {
        return Properties.create(expressionValue);
    }

    /**
     * Every property change, whichever property is passed, is reported as REVALIDATE.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REVALIDATE;
    }

}
