/*
 * Base for feature font models; its final getId returns FeatureFontModel.ID, so every subclass
 * reports the same identifier.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractFeatureFontModel extends AbstractTrackSessionViewModel implements FeatureFontModel {
    public final String getId() {
        return ID;
    }
}
