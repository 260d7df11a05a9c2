package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;

/**
 * Settings for how a track session is shown (colors, heights, fonts, ...), kept as properties so
 * they can be bound to widgets and saved with the view.
 */
public interface TrackSessionViewModel {

    /**
     * The id under which the model's state is saved.
     */
    String getId();

    Properties getProperties();

    /**
     * What a renderer must do when the given property of this model changes.
     */
    EffectOfChange getEffectOfChange(Property<?> property);

    void load(State state);

    State save();
}
