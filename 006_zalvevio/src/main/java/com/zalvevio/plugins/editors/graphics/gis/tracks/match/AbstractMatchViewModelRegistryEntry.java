/*
 * Supplies default view settings for read-match tracks. It sets a granularity threshold and a
 * fixed height range for the match track type, and builds a set of session view models for each
 * track. createDefaultViewModels creates the aggregation model first. It then links the
 * aggregation flag of each dependent model to that model, and links two pair-display flags between
 * the stack and color models. As a result, these models stay in step once the session holds them.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistryEntryWidgetFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AggregationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of {@link TrackViewModelRegistryEntry} for aligned reads tracks.
 *
 */
public abstract class AbstractMatchViewModelRegistryEntry extends AbstractTrackViewModelRegistryEntry
{
    /**
     * Create a new track view model entry for a widget
     *
     * @param widgetFactory the widget factory.
     */
    protected AbstractMatchViewModelRegistryEntry(TrackViewModelRegistryEntryWidgetFactory widgetFactory)
    {
        // Every entry built from this base shares the widget id created here, so subclasses supply
        // only the widget factory.
        super(WidgetId.of("matches", "Matches", "Matches properties"),
                widgetFactory);
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType)
    {
        // Only the MatchTrackType singleton, matched by identity, gets HUNDRED; every other track
        // type falls through to the inherited default.
        if (trackType == MatchTrackType.INSTANCE)
        {
            return Granularity.HUNDRED;
        }
        return super.getDefaultGranularityThreshold(trackType);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType)
    {
        // Ignores trackType and builds a new anonymous model on each call. The height starts at
        // 180, may shrink to 60, and has no upper limit.
        return new AbstractHeightModel()
        {
            @Override
            public double getMinHeight()
            {
                return 60.0;
            }

            @Override
            public double getMaxHeight()
            {
                return Double.POSITIVE_INFINITY;
            }

            @Override
            public double getHeight()
            {
                return 180.0;
            }
        };
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry
            sessionRegistry)
    {
        List<TrackSessionViewModel> result = new ArrayList<>();

        // The aggregation model must exist before the others, because each following model links
        // its "aggregation" property to this one's.
        AggregationModel aggregationModel = sessionRegistry.createDefaultViewModel(trackType,
                AggregationModel.class);

        GraphYBoundsModel graphYBoundsModel = sessionRegistry.createDefaultViewModel(trackType, GraphYBoundsModel.class);
        // bindOneWay links the two properties in one direction only, so a change on the other side
        // is not carried back.
        Binder.bindOneWay(graphYBoundsModel.getProperties().getProperty("aggregation", Boolean.class),
                aggregationModel.getProperties().getProperty("aggregation", Boolean.class));

        MatchStackModel matchStackModel = sessionRegistry.createDefaultViewModel(trackType,
                MatchStackModel.class);
        Binder.bindOneWay(matchStackModel.getProperties().getProperty("aggregation", Boolean.class),
                aggregationModel.getProperties().getProperty("aggregation", Boolean.class));

        StatsGraphColorModel statsGraphColorModel = sessionRegistry.createDefaultViewModel(trackType
                , StatsGraphColorModel.class);
        Binder.bindOneWay(statsGraphColorModel.getProperties().getProperty("aggregation", Boolean.class),
                aggregationModel.getProperties().getProperty("aggregation", Boolean.class));

        // The match stack model is created before this one, because the color model's
        // pairsDisconnected and highlightPairedReverseReads flags are bound to the stack model's
        // flags.
        MatchColorModel matchColorModel = sessionRegistry.createDefaultViewModel(trackType
                , MatchColorModel.class);
        Binder.bindOneWay(matchColorModel.getProperties().getProperty("aggregation", Boolean.class),
                aggregationModel.getProperties().getProperty("aggregation", Boolean.class));
        Binder.bindOneWay(matchColorModel.getProperties().getProperty("pairsDisconnected", Boolean.class),
                matchStackModel.getProperties().getProperty("pairsDisconnected", Boolean.class));
        Binder.bindOneWay(matchColorModel.getProperties().getProperty("highlightPairedReverseReads", Boolean.class),
                matchStackModel.getProperties().getProperty("highlightPairedReverseReads", Boolean.class));

        // The list order differs from the creation order. The font model is added last and is not
        // bound to any other model.
        result.add(aggregationModel);
        result.add(statsGraphColorModel);
        result.add(graphYBoundsModel);
        result.add(matchStackModel);
        result.add(matchColorModel);
        result.add(sessionRegistry.createDefaultViewModel(trackType, FontModel.class));

        return result;
    }

}
