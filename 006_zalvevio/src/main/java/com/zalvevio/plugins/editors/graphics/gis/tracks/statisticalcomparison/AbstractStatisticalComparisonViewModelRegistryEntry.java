/*
 * Registry entry for statistical comparison tracks. It names their property widget and supplies
 * defaults: a DefaultHeightModel, a granularity threshold of HUNDRED_THOUSAND, and a fixed set of
 * five session view models. Subclasses supply only the widget factory.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonColorModel;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractStatisticalComparisonViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

    /**
     * Passes the widget id, its label and description, the factory, and the FeatureFontModel and
     * HeightModel classes to the base entry.
     */
    protected AbstractStatisticalComparisonViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        super(
                WidgetId.of("statistical_comparison", "Statistical comparison", "Statistical comparison properties"),
                widgetFactory,
                FeatureFontModel.class,
                HeightModel.class
        );
    }

    /**
     * Returns a new instance on each call, whatever the track type.
     */
    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        return new DefaultHeightModel();
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        return Granularity.HUNDRED_THOUSAND;
    }

    /**
     * Each model comes from the session registry's default for this track type, so the registered
     * entries decide the concrete classes.
     */
    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry sessionRegistry) {
        FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
        BarPlotColorModel bpcm = sessionRegistry.createDefaultViewModel(trackType, BarPlotColorModel.class);
        FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
        FeatureLayoutModel flm = sessionRegistry.createDefaultViewModel(trackType, FeatureLayoutModel.class);
        StatisticalComparisonColorModel msm = sessionRegistry.createDefaultViewModel(trackType, StatisticalComparisonColorModel.class);
        // Links the feature font model's "font" property to the general font model's "font"
        // property. Both models must exist before this call, so the binding comes after all five
        // are created.
        Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class);
        // The returned list holds all five models in creation order, including the statistical
        // comparison color model that the track uses for coloring.
        return Arrays.asList(fm, bpcm, ffm, flm, msm);
    }
}
