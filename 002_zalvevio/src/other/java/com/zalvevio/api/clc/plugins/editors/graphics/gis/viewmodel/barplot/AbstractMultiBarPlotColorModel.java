/*
 * Base for multi-bar plot color models: getId is final and returns MultiBarPlotColorModel.ID,
 * while getProperties and getEffectOfChange both throw javax.help.UnsupportedOperationException,
 * so a subclass must override them before either is called.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractMultiBarPlotColorModel extends AbstractTrackSessionViewModel implements
        MultiBarPlotColorModel {
    public final String getId() {
        return ID;
    }

    public Properties getProperties() {
        throw new javax.help.UnsupportedOperationException();
    }

    /**
     * Throws whatever property is passed, including null, because the argument is never read.
     */
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new javax.help.UnsupportedOperationException();
    }
}
