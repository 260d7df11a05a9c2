/*
 * Registry entry that gives multi bar plot tracks a color model built on the default color
 * provider. Loading saved state first looks for a provider stored under the colorProvider child
 * and sets it directly on the property; when none is found, the view model loads the whole state
 * itself.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.MultiBarPlotColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class MultiBarPlotColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<MultiBarPlotColorModel> {

    public static final MultiBarPlotColorModelNonInteractiveRegistryEntry INSTANCE = new MultiBarPlotColorModelNonInteractiveRegistryEntry();

    protected MultiBarPlotColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public MultiBarPlotColorModel createDefaultViewModel(TrackType<?> trackType) {
        return new DefaultMultiBarPlotColorModel(MultiBarPlotColorProviders.DEFAULT);
    }

    @Override
    public void load(TrackType<?> trackType, MultiBarPlotColorModel viewModel, State state) {
        // The stored value is read as a MultiBarPlotColorProviders constant and cast, so this path
        // restores only providers of that type.
        MultiBarPlotColorProviders provider = (MultiBarPlotColorProviders) state.getChild("colorProvider").get("value", MultiBarPlotColorProviders.class);
        if (provider != null) {
            viewModel.getProperties().getProperty("colorProvider", MultiBarPlotColorProvider.class).setValue(provider);
        } else {
            viewModel.load(state);
        }
    }

}
