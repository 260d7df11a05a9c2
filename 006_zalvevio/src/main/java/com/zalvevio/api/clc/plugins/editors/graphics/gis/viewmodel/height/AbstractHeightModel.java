/*
 * Base for height models. The identifier and the change effect are both final, so every height
 * model shares the "Height" id and reports revalidation for any property change; only the property
 * list is left to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Abstract implementation for the HeightModel
 */
public abstract class AbstractHeightModel extends AbstractTrackSessionViewModel implements HeightModel
{

    @Override
    public final String getId() {
        return "Height";
    }

    /**
     * The argument is never read, so any property, even null, yields REVALIDATE.
     */
    @Override
    public final EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REVALIDATE;
    }

    @Override
    public Properties getProperties() {
        throw new UnsupportedOperationException();
    }
}
