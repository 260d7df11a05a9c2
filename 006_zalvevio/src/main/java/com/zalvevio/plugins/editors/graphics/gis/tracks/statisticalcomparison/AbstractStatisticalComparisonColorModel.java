/*
 * Base color model for statistical comparison tracks, with a fixed id and no editable properties.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonColorModel;

public abstract class AbstractStatisticalComparisonColorModel extends AbstractTrackSessionViewModel implements StatisticalComparisonColorModel{

    @Override
    public final String getId() {
        return "StatisticalComparisonColorModel";
    }

    @Override
    public Properties getProperties() {
        return Properties.create();
    }

    /**
     * Throws for every property, so a subclass that exposes properties must override this, as
     * DefaultStatisticalComparisonColorModel does.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }
}
