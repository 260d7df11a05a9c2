/*
 * Holds one bindable property with the color gradient for expression values, starting from a new
 * gradient model with selection 4. The getter reads the property's current value, so changes made
 * through bindings are seen at once. Every property change is reported as needing revalidation.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractExpressionColorModel;

public class DefaultExpressionColorModel extends AbstractExpressionColorModel
{

    private final Property<ColorGradientModel> expressionValueColorsProperty;

    public DefaultExpressionColorModel()
    {
        final ColorGradientModel colorGradientModel = new ColorGradientModel();
        colorGradientModel.setSelected(4);
        final Class<? extends ColorGradientModel> aClass = colorGradientModel.getClass();
        // The property is typed by the gradient's runtime class, and it gets its value in the next
        // step rather than here.
        expressionValueColorsProperty = new DefaultProperty<ColorGradientModel>("expressionValueColors", aClass);
        expressionValueColorsProperty.setValue(colorGradientModel);
    }

    @Override
    public ColorGradientModel getExpressionColorGradient()
    {
        return expressionValueColorsProperty.getValue();
    }

    @Override
    public Properties getProperties()
    {
        return Properties.create(expressionValueColorsProperty);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property)
    {
        // The answer is the same whatever property is passed, so no change is handled more cheaply
        // than another.
        return EffectOfChange.REVALIDATE;
    }
}
