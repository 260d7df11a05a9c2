/*
 * Holds one track's height as a bound property. The bounds and default height come from the
 * registry's default height model for the track's type when that type is registered; otherwise the
 * fallbacks are a minimum of 20, no upper bound and a height of 60. The bounds are fixed at
 * construction, while the height can be set directly or reset through setToFactory. Each change to
 * the height property fires a layout change on the listener support passed in.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Track height model. This model keeps track of the preferred height of track. Since heights may look
 * more simple if they are invariant with zoom level (especially when it comes to SNP tracks vs coverage or QC tracks),
 * this model should be the same across different view models.
 * 
 */
public class TrackHeightModel extends AbstractHeightModel {
    private final Track<?> track;
    private final TrackViewModelRegistry trackRegistry;

    private final Property<Double> height;
    private final double minHeight;
    private final double maxHeight;

    public TrackHeightModel(final Track<?> track, TrackViewModelRegistry trackRegistry, final TrackEditorListenerSupport listenerSupport) {
        this.track = track;
        this.trackRegistry = trackRegistry;

        height  = new DefaultProperty<Double>("height", Double.class);
        
        if (trackRegistry.isRegistered(track.getTrackType())) {
            final HeightModel defaults = trackRegistry.getDefaultHeightModel(track.getTrackType());
            minHeight = defaults.getMinHeight();
            maxHeight = defaults.getMaxHeight();
        } else {
            minHeight = 20.0;
            maxHeight = Double.POSITIVE_INFINITY;
        }

        // The initial height is set before the change listener is attached, so constructing the
        // model fires no layout change.
        setToFactory();

        height.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                listenerSupport.fireLayoutChanged();
            }
        });
    }

    @Override
    public double getHeight() {
        return height.getValue();
    }

    public void setHeight(double height) {
        // The value is stored as passed, without being checked against minHeight or maxHeight, and
        // a change reaches fireLayoutChanged through the listener.
        this.height.setValue(height);
    }

    @Override
    public double getMinHeight() {
        return minHeight;
    }

    @Override
    public double getMaxHeight() {
        return maxHeight;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(height);
    }

    /**
     * Resets only the height. The minimum and maximum keep the values read at construction, even
     * if the registry's defaults differ now.
     */
    public void setToFactory() {
        if (trackRegistry.isRegistered(track.getTrackType())) {
            final HeightModel defaults = trackRegistry.getDefaultHeightModel(track.getTrackType());
            height.setValue(defaults.getHeight());
        } else {
            height.setValue(60.0);
        }
    }
}
