/*
 * Holds the feature label font in a single property named "font". The registry entry binds this
 * property by that name, and any change to it asks for a rescale.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.AbstractFeatureFontModel;

import java.awt.Font;

public class DefaultFeatureFontModel extends AbstractFeatureFontModel {


    private final Property<Font> font;

    public DefaultFeatureFontModel(Font font) {
        // The initial font may be null, as the non-interactive registry entry passes, until a
        // value arrives through the binding.
        this.font = new DefaultProperty<Font>("font", Font.class, font);
    }

    @Override
    public Font getFont() {
        return this.font.getValue();
    }

    @Override
    public Properties getProperties() {
        return Properties.create(this.font);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // A font change alters text size, so every property change requests RESCALE rather than a
        // plain repaint.
        return EffectOfChange.RESCALE;
    }
}
