/*
 * Holds the color mode setting of an amino acid track as a bindable property named "color mode",
 * initialised from the constructor argument. getColorMode and colorMode both read that same
 * property value, and getProperties exposes it as the model's only property.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;

public class DefaultAminoAcidColorModeModel extends AbstractAminoAcidColorModeModel {
    private final Property<AminoAcidColorModeModel.ColorMode> referenceFilterMode;

    public DefaultAminoAcidColorModeModel(AminoAcidColorModeModel.ColorMode colorMode) {
        this.referenceFilterMode = new DefaultProperty<>("color mode", AminoAcidColorModeModel.ColorMode.class, colorMode);
    }

    public AminoAcidColorModeModel.ColorMode getColorMode() {
        return referenceFilterMode.getValue();
    }

    @Override
    public Properties getProperties() {
        return Properties.create(referenceFilterMode);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REVALIDATE;
    }

    @Override
    public AminoAcidColorModeModel.ColorMode colorMode() {
        return referenceFilterMode.getValue();
    }
}
