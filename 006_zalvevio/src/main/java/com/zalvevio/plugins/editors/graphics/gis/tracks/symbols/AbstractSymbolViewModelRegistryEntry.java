/*
 * Base registry entry for symbol tracks. It registers under the "symbols" widget id with the
 * symbol font model class, using the widget factory that a subclass supplies. Tracks get a default
 * height of 25, with a minimum of 20 and no upper limit. createDefaultViewModels asks the session
 * registry for a general font model, a symbol font model and a symbol color model, links their
 * font properties, and returns only the symbol models.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolFontModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Font;
import java.util.List;

public abstract class AbstractSymbolViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {
    
    protected AbstractSymbolViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        super(WidgetId.of("symbols", "Sequence", "Sequence properties"), widgetFactory, SymbolFontModel.class);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // Each call returns a new anonymous height model with fixed values, so no height state is
        // shared between tracks.
        return new AbstractHeightModel() {

            @Override
            public double getMinHeight() {
                return 20;
            }

            @Override
            public double getMaxHeight() {
                return Double.POSITIVE_INFINITY;
            }

            @Override
            public double getHeight() {
                return 25;
            }
        };
    }
    
    

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
        SymbolFontModel sfm = sessionRegistry.createDefaultViewModel(trackType, SymbolFontModel.class);
        SymbolColorModel scm = sessionRegistry.createDefaultViewModel(trackType, SymbolColorModel.class);

        // Links the symbol font model's "font" property with the general font model's "font"
        // property, typed as Font.
        Binder.bind(sfm.getProperties(), "font", 
            fm.getProperties(), "font", Font.class);
        // The general font model is not in the returned list; here it only serves as the other end
        // of the font binding.
        return CreateList.of(sfm, scm);
    }
    
}
