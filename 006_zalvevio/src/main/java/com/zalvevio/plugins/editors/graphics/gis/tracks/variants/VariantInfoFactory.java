package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;

/**
 * Creates the VariantInfo objects used by the variant track renderers.
 */
public interface VariantInfoFactory {

    /**
     * Create a new VariantInfo for the provided values.
     *
     * @return a new variant info
     */
    VariantInfo create(Variant v, Color backgroundColor, VariantFilterModeModel.FilterMode filterMode);

}
