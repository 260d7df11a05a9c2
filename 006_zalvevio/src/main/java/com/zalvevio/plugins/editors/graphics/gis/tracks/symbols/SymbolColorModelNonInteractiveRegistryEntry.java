/*
 * A single-instance registry entry that creates and restores symbol color models. A new model gets
 * the default provider for the track's alphabet; a track that has no alphabet passes null, which
 * getDefaultProvider maps to the protein Rasmol scheme.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AlphabetTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class SymbolColorModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<SymbolColorModel> {
    
    public static final SymbolColorModelNonInteractiveRegistryEntry INSTANCE = new SymbolColorModelNonInteractiveRegistryEntry();

    protected SymbolColorModelNonInteractiveRegistryEntry() {
    }

    @Override
    public SymbolColorModel createDefaultViewModel(TrackType<?> trackType) {
        Alphabet alphabet = trackType instanceof AlphabetTrackType ? ((AlphabetTrackType)trackType).getAlphabet() : null;
        return new DefaultSymbolColorModel(SymbolColorProviders.getDefaultProvider(alphabet));
    }

    @Override
    public void load(TrackType<?> trackType, SymbolColorModel viewModel, State state) {
        // A saved built-in provider is set through the model's "colorProvider" property; otherwise
        // the model's own load reads the state.
        SymbolColorProviders provider = state.getChild("colorProvider").get("value", SymbolColorProviders.class);
        if (provider != null) {
            viewModel.getProperties().getProperty("colorProvider", SymbolColorProvider.class).setValue(provider);
        } else {
            viewModel.load(state);
        }
    }
}
