/*
 * Holds how feature names are shown in a single "nameMode" property. getNameMode reads the
 * property's current value, so edits made through the property are seen at once.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.AbstractFeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;

public class DefaultFeatureLayoutModel extends AbstractFeatureLayoutModel {

    private final Property<FeatureNameMode> nameMode;

    public DefaultFeatureLayoutModel(final FeatureNameMode nameMode) {
        // The property is named "nameMode" while the color and font models use spaced or plain
        // words; binders must use this exact string.
        this.nameMode = new DefaultProperty<FeatureNameMode>("nameMode", FeatureNameMode.class, nameMode);
    }

    @Override
    public FeatureNameMode getNameMode() {
        return this.nameMode.getValue();
    }

    @Override
    public Properties getProperties() {
        return Properties.create(this.nameMode);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // Changing the name mode can change feature layout, so every change requests REVALIDATE.
        return EffectOfChange.REVALIDATE;
    }
}
