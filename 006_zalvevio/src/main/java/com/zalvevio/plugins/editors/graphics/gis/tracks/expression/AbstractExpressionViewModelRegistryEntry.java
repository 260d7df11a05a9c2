/*
 * Registers expression tracks with the track view model registry. It extends the shared base entry
 * with a widget id, a fixed default height model and a default granularity threshold. Subclasses
 * supply only the widget factory that builds the presentation and editor, as the non-interactive
 * entry does through its shared instance. When a session is set up, createDefaultViewModels asks
 * the session registry for six default view models and links the font of the feature font model to
 * the general font model. It then hands back five of them, so the general font model stays
 * reachable only through that binding.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.DefaultHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;

/**
 * Expression tracks support feature font and height properties in addition to the default properties of {@link
 * AbstractTrackViewModelRegistryEntry}.
 *
 */
public abstract class AbstractExpressionViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry {

    /**
     * Default constructor.
     *
     * @param widgetFactory The widget factory to use to construct the presentation and editor for the track view models
     * created by this entry.
     */
    protected AbstractExpressionViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory) {
        // The widget id is built from three fixed strings, and the two classes after the factory
        // name the extra view model types this entry handles.
        super(WidgetId.of("expression", "Expression", "Expression properties"), widgetFactory, FeatureFontModel.class,
                HeightModel.class);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType) {
        // A new height model is returned on each call, whatever the track type.
        return new DefaultHeightModel();
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType) {
        return Granularity.HUNDRED_THOUSAND;
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType,
            TrackSessionViewModelRegistry sessionRegistry) {
        FontModel fm = sessionRegistry.createDefaultViewModel(trackType, FontModel.class);
        FeatureFontModel ffm = sessionRegistry.createDefaultViewModel(trackType, FeatureFontModel.class);
        FeatureLayoutModel flm = sessionRegistry.createDefaultViewModel(trackType, FeatureLayoutModel.class);
        StatsGraphColorModel sgcm = sessionRegistry.createDefaultViewModel(trackType, StatsGraphColorModel.class);
        GraphYBoundsModel sgybm = sessionRegistry.createDefaultViewModel(trackType, GraphYBoundsModel.class);
        ExpressionColorModel msm = sessionRegistry.createDefaultViewModel(trackType, ExpressionColorModel.class);
        // Links the "font" property of the feature font model with the one on the font model, both
        // typed as Font, so the font model takes part even though it is not returned.
        Binder.bind(ffm.getProperties(), "font", fm.getProperties(), "font", Font.class);
        // The list leaves out the font model and holds the feature font, feature layout, graph
        // color, graph y-bounds and expression color models, in this order.
        return Arrays.asList(ffm, flm, sgcm, sgybm, msm);
    }
}
