/*
 * A single-instance registry entry for symbol font models; each default model it creates starts
 * with a null font, so the font has to be set later through the model's font property.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolFontModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class SymbolFontModelNonInteractiveRegistryEntry
	extends AbstractTrackSessionViewModelRegistryEntry<SymbolFontModel> {

    public static final SymbolFontModelNonInteractiveRegistryEntry INSTANCE = new SymbolFontModelNonInteractiveRegistryEntry();

    protected SymbolFontModelNonInteractiveRegistryEntry() {
    }

    @Override
    public SymbolFontModel createDefaultViewModel(TrackType<?> trackType) {
	return new DefaultSymbolFontModel(null);
    }
}
