package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Registry entry for the default expression color model.
 * 
 * The default expression color model is the internal {@link DefaultExpressionColorModel}. 
 * 
 * <p>
 * See also the {@link ExpressionColorModelInteractiveRegistryEntry}, which adds
 * interactivity.
 * 
 */
public class ExpressionColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<ExpressionColorModel> {

    /**
     * Singleton instance.
     */
    public static final ExpressionColorModelNonInteractiveRegistryEntry INSTANCE = new ExpressionColorModelNonInteractiveRegistryEntry();

    /**
     * Protected so the interactive entry can subclass it. Other callers use INSTANCE.
     */
    protected ExpressionColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public ExpressionColorModel createDefaultViewModel(final TrackType<?> trackType) {
        // Each call returns a new model, so tracks never share one. trackType is ignored.
        return new DefaultExpressionColorModel();
    }
}
