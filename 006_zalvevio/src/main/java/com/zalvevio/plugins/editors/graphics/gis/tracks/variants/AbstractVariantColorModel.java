/*
 * Base for variant color models. It fixes the view-model identifier to VariantColor and leaves
 * getProperties and getEffectOfChange throwing UnsupportedOperationException until a subclass
 * overrides them, as DefaultVariantColorModel does.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;

public abstract class AbstractVariantColorModel extends AbstractTrackSessionViewModel implements VariantColorModel {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getId() {
        // This method is final, so every subclass reports the same identifier.
        return "VariantColor";
    }

    /**
     * {@inheritDoc}
     * @throws UnsupportedOperationException
     */
    @Override
    public Properties getProperties() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     * @throws UnsupportedOperationException
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }
}
