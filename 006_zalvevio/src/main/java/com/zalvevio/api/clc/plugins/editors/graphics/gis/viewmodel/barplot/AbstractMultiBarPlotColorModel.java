/*
 * Base for multi-bar-plot color models. The identifier is fixed and final, while property listing
 * and change-effect lookup throw UnsupportedOperationException until a subclass overrides them.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Abstract implementation for the MultiBarPlotColorModel.
 */
public abstract class AbstractMultiBarPlotColorModel extends AbstractTrackSessionViewModel implements
        MultiBarPlotColorModel {

    /**
     * Final, so subclasses share this id and cannot rename it.
     */
    @Override
    public final String getId() {
        return "MultiBarPlotColor";
    }

    @Override
    public Properties getProperties() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws for any argument, null included, because the parameter is never read.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }
}
