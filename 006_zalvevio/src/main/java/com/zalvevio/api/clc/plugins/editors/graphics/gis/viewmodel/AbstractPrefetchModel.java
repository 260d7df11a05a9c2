/*
 * Base for prefetch view models. It fixes the identifier to a constant string, and both property
 * accessors throw UnsupportedOperationException unless a subclass overrides them.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;

/**
 * Abstract implementation for the PrefetchModel.
 */
public abstract class AbstractPrefetchModel extends AbstractTrackSessionViewModel implements PrefetchModel {

    /**
     * Final, so every subclass reports the same "Prefetch" id.
     */
    @Override
    public final String getId() {
        return "Prefetch";
    }

    @Override
    public Properties getProperties() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }
}
