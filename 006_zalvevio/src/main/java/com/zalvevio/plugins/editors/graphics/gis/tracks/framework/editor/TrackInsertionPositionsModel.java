/*
 * Wraps a caller-supplied property holding the insertion position provider and exposes it as a
 * session view model with the id "Insertion position". The getter and setter read and write that
 * property directly, so whoever passed it in sees the same provider. Every property change is
 * reported as needing revalidation.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;

/**
 * Session view model holding the insertion position provider used when displaying insertions.
 * 
 */
public class TrackInsertionPositionsModel extends AbstractTrackSessionViewModel implements InsertionPositionsModel {
    private final Property<InsertionPositionProvider> insPoser;

    public TrackInsertionPositionsModel(Property<InsertionPositionProvider> insPoser) {
        this.insPoser = insPoser;
    }

    @Override
    public String getId() {
        return "Insertion position";
    }

    @Override
    public Properties getProperties() {
        return Properties.create(insPoser);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // The property argument is not inspected; any change here leads to a revalidate.
        return EffectOfChange.REVALIDATE;
    }

    @Override
    public InsertionPositionProvider getInsertionPositionProvider() {
        return insPoser.getValue();
    }

    public void setInsertionPositionProvider(InsertionPositionProvider insPos) {
        insPoser.setValue(insPos);
    }
    
    /**
     * The provider is left as it is, so the shared property keeps its current value.
     */
    public void setToFactory() {
        // Nothing to reset.
    }  
}
