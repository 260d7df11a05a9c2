/*
 * Keeps one boolean property named "aggregation", true by default. That property is both the
 * model's only listed property and the backing value of isAggregated and setAggregated, so a
 * change through either route is seen by the other.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractAggregationModel;

public class DefaultAggregationModel extends AbstractAggregationModel {
    private final Property<Boolean> isAggregated = new DefaultProperty<Boolean>("aggregation", Boolean.class, true);

    @Override
    public Properties getProperties() {
        return Properties.create(isAggregated);
    }

    @Override
    public boolean isAggregated() {
        return isAggregated.getValue();
    }

    @Override
    public void setAggregated(boolean aggregated) {
        isAggregated.setValue(aggregated);
    }

}
