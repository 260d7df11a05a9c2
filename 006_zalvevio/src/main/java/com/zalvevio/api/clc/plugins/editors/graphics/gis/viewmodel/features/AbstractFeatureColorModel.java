/*
 * Base for feature color models. It pins the identifier to "FeatureColor" and leaves properties
 * and change effects to subclasses, which must override both accessors or callers get
 * UnsupportedOperationException.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractFeatureColorModel extends AbstractTrackSessionViewModel implements
    FeatureColorModel
{

    /**
     * Final, so no subclass can replace this id.
     */
    @Override
    public final String getId() {
        return "FeatureColor";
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
