/*
 * Variant color model that holds one base color as a bindable property named base color. Every
 * variant gets that color as its background. Variants with partial data get a more transparent
 * version of the same color. A change to the property reports only REPAINT.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;

/**
 * <code>DefaultVariantColorModel</code> colors all variants with a single base color.
 */
public class DefaultVariantColorModel extends AbstractVariantColorModel {

    public static VariantColorModel createSingleColorModel(Color baseColor) {
        return new DefaultVariantColorModel(baseColor);
    }

    /**
     * Builds exactly the same model as createSingleColorModel. Nothing here differs between the
     * single-color and multi-color factories.
     */
    public static VariantColorModel createMultiColorModel(Color baseColor) {
        return new DefaultVariantColorModel(baseColor);
    }

    private final Property<Color> baseColor;

    /**
     * Create new color model with the given base color
     */
    private DefaultVariantColorModel(Color baseColor) {
        // The property name base color is the key that AbstractVariantViewModelRegistryEntry binds
        // the bar plot fillColor to, so renaming it breaks that link.
        this.baseColor = new DefaultProperty<Color>("base color", Color.class, baseColor);
    }

    @Override
    public Color background(Variant feature) {
        return baseColor.getValue();
    }

    @Override
    public Color backgroundPartialData(Variant feature) {
        // The partial-data color is derived from background on every call, so changing the base
        // color changes this color too.
        return tr(background(feature));
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(baseColor);
    }

    private static Color tr(Color c) {
        // A null base color stays null instead of being passed to ColorTools.
        if (c == null) {
            return null;
        }
        return ColorTools.getMoreTransparent(c);
    }
}
