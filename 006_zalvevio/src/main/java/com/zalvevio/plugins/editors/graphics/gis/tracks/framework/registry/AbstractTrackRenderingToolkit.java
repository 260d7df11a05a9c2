package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.registry;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.DefaultTrackSessionRendererRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.DefaultTrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.DefaultTrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionRendererRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AggregationModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.AbstractMatchTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.DefaultAggregationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchTrackSessionRendererPresentationModel;

/**
 * Common baseclass for most <code>TrackRenderingToolkit</code> implementations providing the basic registry objects.
 * <p>A <code>TrackRenderingToolkit</code> contains information on the <code>Renderer</code>s to use for each
 * <code>TrackSession</code> implementation type it supports (via a <code>TrackSessionRendererRegistry</code>), as well
 * as the associated <code>PresentationModels</code> (using a <code>TrackSessionViewModelRegistry</code> for the
 * <code>TrackSession</code> level and a <code>TrackViewModelRegistry</code> for the <code>Track</code> level).
 *
 */
public abstract class AbstractTrackRenderingToolkit implements TrackRenderingToolkit {

    /**
     * The <code>TrackSessionRendererRegistry</code>.
     */
    protected final TrackSessionRendererRegistry rendererRegistry = new DefaultTrackSessionRendererRegistry();

    /**
     * The <code>TrackSessionViewModelRegistry</code>.
     */
    protected final TrackSessionViewModelRegistry sessionViewModelRegistry = new DefaultTrackSessionViewModelRegistry();

    /**
     * The <code>TrackViewModelRegistry</code>.
     */
    protected final TrackViewModelRegistry viewModelRegistry = new DefaultTrackViewModelRegistry();

    /**
     * Sole constructor.
     * <p>Registers the renderer for <code>MatchTrackSession</code> and the <code>PresentationModel</code> for
     * <code>AggregationModel</code> that are common to the standard interactive and
     * non-interactive renderers. The particular <code>PresentationModels</code> for <code>MatchStackModel</code> and
     * <code>MatchColorModel</code> as well as the <code>MatchViewModel</code> must be set by the actual subclass
     */
    public AbstractTrackRenderingToolkit() {

        // track session level
        rendererRegistry.register(MatchTrackSession.class, new TrackSessionRendererRegistry.RendererFactory<MatchTrackSessionRenderer, AbstractMatchTrackSessionRendererPresentationModel>() {
            // Called through the registry for sessions registered under MatchTrackSession.class,
            // so the cast below expects that type; any other session type throws
            // ClassCastException.
            @Override
            public MatchTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context, TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider, RendererConfiguration rendererConfiguration) {
                MatchTrackSessionRendererPresentationModel pm = new MatchTrackSessionRendererPresentationModel(activeContext, context, (MatchTrackSession)session, viewModelProvider);
                return new MatchTrackSessionNode(pm, rendererConfiguration);
            }
        });
        // This runs in the base constructor, before any subclass constructor body, so the
        // AggregationModel entry exists before subclasses add their match-specific entries.
        sessionViewModelRegistry.register(AggregationModel.class, new AbstractTrackSessionViewModelRegistryEntry<AggregationModel>() {
            @Override
            public AggregationModel createDefaultViewModel(TrackType<?> trackType) {
                AggregationModel model = new DefaultAggregationModel();
                return model;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackSessionRendererRegistry getSessionRendererRegistry() {
        // Returns the field itself, so registrations made by callers through this reference change
        // this toolkit.
        return rendererRegistry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackSessionViewModelRegistry getSessionViewModelRegistry() {
        // Returns the live session view model registry that the constructors fill.
        return sessionViewModelRegistry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackViewModelRegistry getViewModelRegistry() {
        // Returns the live track-level registry; only subclasses register into it here.
        return viewModelRegistry;
    }
}
