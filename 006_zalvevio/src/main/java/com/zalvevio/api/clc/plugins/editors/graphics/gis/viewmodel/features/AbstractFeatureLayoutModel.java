/*
 * Base for feature layout models. It pins the identifier to "FeatureLayout" and leaves properties
 * and change effects to subclasses, which must override both accessors or callers get
 * UnsupportedOperationException.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractFeatureLayoutModel extends AbstractTrackSessionViewModel implements
    FeatureLayoutModel
{

    @Override
    public final String getId() {
        return "FeatureLayout";
    }

    /**
     * The base has no layout settings to offer, so a subclass that exposes any must override this.
     */
    @Override
    public Properties getProperties() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }

}
