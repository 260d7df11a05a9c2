/*
 * Base for graph y-bounds models. Unlike the other base models, it reports an empty property set,
 * so listing properties succeeds, while the change-effect lookup still throws
 * UnsupportedOperationException.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractGraphYBoundsModel extends AbstractTrackSessionViewModel implements
    GraphYBoundsModel
{

    /**
     * The id is "MatchTrackYBounds", not the class name, and it is final for every subclass.
     */
    @Override
    public final String getId() {
        return "MatchTrackYBounds";
    }

    @Override
    public Properties getProperties() {
        return Properties.create();
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        throw new UnsupportedOperationException();
    }

}
