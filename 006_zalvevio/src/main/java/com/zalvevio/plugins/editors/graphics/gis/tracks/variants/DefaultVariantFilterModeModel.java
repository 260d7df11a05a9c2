/*
 * Filter mode model in which only reference variants follow a configurable mode, held as a
 * bindable property named filter mode. Every other variant is reported as Visible. A change to the
 * property reports REVALIDATE rather than REPAINT.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * <code>DefaultVariantFilterModeModel</code> applies a configurable filter mode to reference variants.
 */
public class DefaultVariantFilterModeModel extends AbstractVariantFilterModeModel {

    private final Property<VariantFilterModeModel.FilterMode> referenceFilterMode;

    /**
     * Create new filter mode model with the given mode for reference variants
     */
    public DefaultVariantFilterModeModel(VariantFilterModeModel.FilterMode mode) {
        this.referenceFilterMode = new DefaultProperty<VariantFilterModeModel.FilterMode>(
                "filter mode", FilterMode.class, mode);
    }

    /**
     * Returns the configured mode, which is the same value filterMode returns for reference
     * variants.
     */
    public VariantFilterModeModel.FilterMode getNameMode() {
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
    public VariantFilterModeModel.FilterMode filterMode(Variant v) {
        // A variant counts as a reference variant only when its sequence alteration is a
        // ReferenceSequenceAlteration. A Replacement alteration, for example, falls through to
        // Visible whatever mode is configured.
        if (v.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
            return referenceFilterMode.getValue();
        } else {
            return VariantFilterModeModel.FilterMode.Visible;
        }
    }
}
