/*
 * Builds plain VariantInfo objects from a variant, its background colour and its filter mode,
 * adding nothing beyond the constructor.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;

public class VariantInfoNonInteractiveFactory implements VariantInfoFactory {

    @Override
    public VariantInfo create(final Variant v, final Color backgroundColor,
                              final VariantFilterModeModel.FilterMode filterMode) {
        return new VariantInfo(v, backgroundColor, filterMode);
    }
}
