/*
 * Shared registry base for variant track types. It supplies a default height model and a
 * granularity threshold, and builds each track type's default view models with their colors and
 * fonts linked. The constructor registers a widget under the features id with its title and
 * description. It also hands the superclass the widget factory and three view-model classes.
 * createDefaultViewModels asks the session registry for each model, binds properties across them
 * and returns the models the track keeps.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

/**
 * <code>AbstractVariantViewModelRegistryEntry</code> provides default values and a default widget for all subtypes of VariantTrackSession
 */
public abstract class AbstractVariantViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

    protected AbstractVariantViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        // FeatureFontModel, HeightModel and BarPlotColorModel are the view-model classes passed to
        // the superclass, together with the features widget id.
        super(WidgetId.of("features", "Annotations", "Annotation properties"), widgetFactory, FeatureFontModel.class, HeightModel.class, BarPlotColorModel.class);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        return new DefaultHeightModel();
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        // The variant default is TEN, whereas unresolved tracks use ONE.
        return Granularity.TEN;
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        // The plain FontModel serves only as the target of the font binding below. It is left out
        // of the returned list.
        FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
        BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
        // The binding below calls getProperties on this model, and AbstractVariantColorModel
        // throws there. The registry must therefore return a subclass that overrides
        // getProperties, such as DefaultVariantColorModel with its base color property.
        VariantColorModel fcm = sessionRegistry.createDefaultViewModel(trackType, VariantColorModel.class);
        FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
        VariantFilterModeModel fmm = sessionRegistry.createDefaultViewModel(trackType, VariantFilterModeModel.class);

        // magic to have consistent colors for a number of feature models like annotations, domains, etc.
        Binder.bind(bpcm.getProperties(), "fillColor", fcm.getProperties(), "base color", Color.class); //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-3$
        // Links the feature font to the plain font model's font, in the same way the line above
        // links the bar plot fillColor to the variant base color.
        Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class); //$NON-NLS-1$ //$NON-NLS-2$, //$NON-NLS-3$

        // The list order is bar plot colors, feature fonts, filter mode, then variant colors.
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(bpcm, ffm, fmm, fcm);
    }
}
