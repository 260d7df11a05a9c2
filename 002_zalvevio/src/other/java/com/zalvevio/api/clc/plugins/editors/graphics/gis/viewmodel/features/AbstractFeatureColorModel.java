/*
 * Base for feature color models: getId is final and returns FeatureColorModel.ID, while
 * getProperties and getEffectOfChange both throw javax.help.UnsupportedOperationException unless a
 * subclass overrides them.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractFeatureColorModel extends AbstractTrackSessionViewModel implements FeatureColorModel {
    public final String getId() {
        return ID;
    }

    public Properties getProperties() {
        throw new javax.help.UnsupportedOperationException();
    }

    /**
     * Throws for any property, including null, because the argument is never read.
     */
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new javax.help.UnsupportedOperationException();
    }
}
