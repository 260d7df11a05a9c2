/*
 * Supplies the defaults for a match track: a granularity threshold, a height model and the list of
 * session view models to create. Granularity is HUNDRED only for the MatchTrackType singleton; for
 * any other track type the base class decides. The view models are each requested from the
 * TrackSessionViewModelRegistry passed in, one per model class. A single instance is exposed
 * through INSTANCE.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.ArrayList;
import java.util.List;

public class MatchTrackRegistryEntry extends AbstractTrackViewModelRegistryEntry
{
    public static final MatchTrackRegistryEntry INSTANCE = new MatchTrackRegistryEntry();

    private MatchTrackRegistryEntry()
    {
        super(WidgetId.of("matches", "Matches", "Matches properties"));
    }

    @Override
    public Granularity getDefaultGranularityThreshold(TrackType<?> trackType)
    {
        // The comparison is by identity, so only the shared MatchTrackType instance gets HUNDRED.
        // Any other track type, null included, goes to the superclass.
        if (trackType == MatchTrackType.INSTANCE)
        {
            return Granularity.HUNDRED;
        }

        return super.getDefaultGranularityThreshold(trackType);
    }

    @Override
    public HeightModel getDefaultHeightModel(TrackType<?> trackType)
    {
        // A new anonymous model is made on every call, with fixed values: a height of 180 within a
        // range from 60 upward with no bound.
        return new AbstractHeightModel()
        {
            @Override
            public double getMinHeight()
            {
                return 60;
            }

            @Override
            public double getMaxHeight()
            {
                // Positive infinity leaves the track height with no upper limit.
                return Double.POSITIVE_INFINITY;
            }

            @Override
            public double getHeight()
            {
                return 180;
            }
        };
    }

    @Override
    public List<TrackSessionViewModel> createDefaultViewModels(TrackType<?> trackType, TrackSessionViewModelRegistry trackSessionViewModelRegistry)
    {
        // A fresh list is built on every call. Each entry is requested from the registry with this
        // trackType and a model class, and whatever the registry returns is added as it is, null
        // included.
        final List<TrackSessionViewModel> viewModels = new ArrayList<TrackSessionViewModel>();
        // Graph color model
        viewModels.add(trackSessionViewModelRegistry.createDefaultViewModel(trackType, StatsGraphColorModel.class));
        // Graph y bounds model
        viewModels.add(trackSessionViewModelRegistry.createDefaultViewModel(trackType, GraphYBoundsModel.class));
        // MatchColorModel
        viewModels.add(trackSessionViewModelRegistry.createDefaultViewModel(trackType, MatchColorModel.class));
        // MatchStackModel
        viewModels.add(trackSessionViewModelRegistry.createDefaultViewModel(trackType, MatchStackModel.class));
        // Font model
        viewModels.add(trackSessionViewModelRegistry.createDefaultViewModel(trackType, FontModel.class));
        return viewModels;
    }
}
