/*
 * Fills three kinds of registry for the track display toolkit: renderer factories keyed by
 * track-session class, session view-model entries keyed by view-model class, and track view-model
 * entries keyed by track class. Every method is static, keeps no state and only calls register on
 * the registry it is handed, so nothing happens until a caller passes registries in. Each renderer
 * factory builds a presentation model from the two rendering contexts, the session cast to its
 * concrete type and the view-model provider, then wraps that model in a node with the renderer
 * configuration. Registrations come as a common set and a NonInteractive set whose keys do not
 * overlap, so calling both on one registry never registers the same key twice from this class.
 */
package com.zalvevio.main.tracks;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionRendererRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionRendererRegistry.RendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.MultiBarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.BaseGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet.GraphletColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AminoAcidTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BandTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.CountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.DistributionCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ExpressionTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.FeatureTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.GraphletTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.LineTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatisticalComparisonTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatsGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.SymbolTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.UnresolvedTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.VariantTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidColorModeModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidHighlightGroupInfoNonInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.band.BandTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.band.BandTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.band.BandTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.band.DefaultBandViewModelRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.BarPlotColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.BarPlotTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.BarPlotTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.BarPlotTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.MultiBarPlotColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.MultiBarPlotTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.MultiBarPlotTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.barplot.MultiBarPlotTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.LineTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.LineTrackSessionPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.LineTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.ExpressionTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.ExpressionTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.ExpressionViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonColorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expressioncomparison.ExpressionComparisonViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureFontModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureInfoNonInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureLayoutModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.BaseGraphColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.BaseGraphTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.GraphTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.GraphTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.GraphViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.GraphYBoundsNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.StatsGraphColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.StatsGraphTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet.GraphletColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet.GraphletTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet.GraphletTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet.GraphletTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet.GraphletViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.ExpressionColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchStackModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison.StatisticalComparisonColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison.StatisticalComparisonTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison.StatisticalComparisonViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolFontModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.symbols.SymbolViewModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved.UnresolvedTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved.UnresolvedTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved.UnresolvedTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved.UnresolvedViewModelRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantColorModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantFilterModeModelNonInteractiveRegistryEntry;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantInfoNonInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.variants.VariantViewModelNonInteractiveRegistryEntry;

/**
 * Holder for static registration methods only; no fields and no instance behaviour, so the methods
 * can be called in any order and repeated calls depend only on how each registry treats a second
 * register for the same key.
 */
public class TrackRenderingToolkitRegistration {

	/**
	 * Registers renderer factories for ten session classes: Symbol, Line, DistributionCount,
	 * Count, BaseGraph, StatsGraph, Unresolved, Band, Graphlet and StatisticalComparison. None of
	 * these factories takes an info or highlight factory, unlike the four in
	 * registerNonInteractiveTrackSessionRenderers, which registers only session classes that are
	 * absent from this list.
	 */
	public static void registerCommonTrackSessionRenderers(TrackSessionRendererRegistry rendererRegistry) {
		// Symbol
		rendererRegistry.register(SymbolTrackSession.class,
		    new RendererFactory<SymbolTrackSessionRenderer, SymbolTrackSessionRendererPresentationModel>() {
			    // Called by the registry with a generic TrackSession, so the factory itself must
			    // narrow it to the class it was registered under.
			    @Override
			    public SymbolTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // The cast to SymbolTrackSession holds only when this factory receives a
				    // session of the key class it was registered with; any other session type
				    // fails here with a ClassCastException before a model exists.
				    SymbolTrackSessionRendererPresentationModel presentationModel = new SymbolTrackSessionRendererPresentationModel(activeContext,
				        context, (SymbolTrackSession) session, viewModelProvider);
				    // The node is returned where a SymbolTrackSessionRenderer is declared, so the
				    // node type must stay assignable to that renderer type or this factory stops
				    // compiling; the renderer configuration goes to the node, not to the
				    // presentation model.
				    return new SymbolTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Line
		rendererRegistry.register(LineTrackSession.class,
		    new RendererFactory<LineTrackSessionRenderer, LineTrackSessionPresentationModel>() {
			    // Same contract as the other factories; the context, provider and configuration
			    // arguments are passed through unchanged.
			    @Override
			    public LineTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Unlike its neighbours, the Line model class is named
				    // LineTrackSessionPresentationModel, without "Renderer"; the argument order is
				    // still active context, background context, session, provider.
				    LineTrackSessionPresentationModel presentationModel = new LineTrackSessionPresentationModel(activeContext,
				        context, (LineTrackSession) session, viewModelProvider);
				    return new LineTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		//MultiBar
		rendererRegistry.register(DistributionCountTrackSession.class,
		    new RendererFactory<MultiBarPlotTrackSessionRenderer, MultiBarPlotTrackSessionRendererPresentationModel>() {
			    // DistributionCountTrackSession is paired with the MultiBarPlot renderer and
			    // model, not with a type of a similar name.
			    @Override
			    public MultiBarPlotTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to DistributionCountTrackSession; a session of another class reaching
				    // this factory throws ClassCastException.
				    MultiBarPlotTrackSessionRendererPresentationModel presentationModel = new MultiBarPlotTrackSessionRendererPresentationModel(activeContext,
				        context, (DistributionCountTrackSession) session, viewModelProvider);
				    return new MultiBarPlotTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Bar
		rendererRegistry.register(CountTrackSession.class,
		    new RendererFactory<BarPlotTrackSessionRenderer, BarPlotTrackSessionRendererPresentationModel>() {
			    // CountTrackSession is paired with the single BarPlot renderer; the distribution
			    // variant is handled by the MultiBarPlot factory registered just above.
			    @Override
			    public BarPlotTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    BarPlotTrackSessionRendererPresentationModel presentationModel = new BarPlotTrackSessionRendererPresentationModel(activeContext,
				        context, (CountTrackSession) session, viewModelProvider);
				    return new BarPlotTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Graph
		rendererRegistry.register(BaseGraphTrackSession.class,
		    new RendererFactory<GraphTrackSessionRenderer, BaseGraphTrackSessionRendererPresentationModel>() {
			    // Keyed on BaseGraphTrackSession exactly, so a StatsGraphTrackSession gets its own
			    // entry below rather than relying on this one.
			    @Override
			    public GraphTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // The base-graph presentation model feeds the same GraphTrackSessionNode type
				    // that the stats-graph factory uses; only the model class differs between the
				    // two.
				    BaseGraphTrackSessionRendererPresentationModel presentationModel = new BaseGraphTrackSessionRendererPresentationModel(activeContext,
				        context, (BaseGraphTrackSession) session, viewModelProvider);
				    return new GraphTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Stats Graph
		rendererRegistry.register(StatsGraphTrackSession.class,
		    new RendererFactory<GraphTrackSessionRenderer, StatsGraphTrackSessionRendererPresentationModel>() {
			    // Shares the GraphTrackSessionRenderer result type with the base-graph factory,
			    // while its presentation model type parameter is the stats-graph model.
			    @Override
			    public GraphTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to StatsGraphTrackSession; the stats model, not the node, is the only
				    // part that differs from the base-graph path.
				    StatsGraphTrackSessionRendererPresentationModel presentationModel = new StatsGraphTrackSessionRendererPresentationModel(activeContext,
				        context, (StatsGraphTrackSession) session, viewModelProvider);
				    // Reuses GraphTrackSessionNode, so changes to that node affect both graph
				    // session kinds registered in this method.
				    return new GraphTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Unresolved
		rendererRegistry.register(UnresolvedTrackSession.class,
		    new RendererFactory<UnresolvedTrackSessionRenderer, UnresolvedTrackSessionRendererPresentationModel>() {
			    // The provider parameter is named sessionViewModels here but is the same
			    // TrackSessionViewModelProvider the other factories receive.
			    @Override
			    public UnresolvedTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider sessionViewModels,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to UnresolvedTrackSession; the matching track-level view model for
				    // UnresolvedTrack is registered in registerCommonTrackViewModels.
				    UnresolvedTrackSessionRendererPresentationModel presentationModel = new UnresolvedTrackSessionRendererPresentationModel(activeContext,
				        context, (UnresolvedTrackSession) session, sessionViewModels);
				    return new UnresolvedTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Band
		rendererRegistry.register(BandTrackSession.class,
		    new RendererFactory<BandTrackSessionRenderer, BandTrackSessionRendererPresentationModel>() {
			    // Band sessions render through the common path; their track-level view model,
			    // DefaultBandViewModelRegistryEntry, is also registered in the common track
			    // view-model method.
			    @Override
			    public BandTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    BandTrackSessionRendererPresentationModel presentationModel = new BandTrackSessionRendererPresentationModel(activeContext,
				        context, (BandTrackSession) session, viewModelProvider);
				    return new BandTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Graphlet
		rendererRegistry.register(GraphletTrackSession.class,
		    new RendererFactory<GraphletTrackSessionRenderer, GraphletTrackSessionRendererPresentationModel>() {
			    // Graphlet rendering is common, but its color model and track view model are
			    // registered only by the NonInteractive methods.
			    @Override
			    public GraphletTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    GraphletTrackSessionRendererPresentationModel presentationModel = new GraphletTrackSessionRendererPresentationModel(activeContext,
				        context, (GraphletTrackSession) session, viewModelProvider);
				    return new GraphletTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Statistical comparison
		rendererRegistry.register(StatisticalComparisonTrackSession.class,
		    new RendererFactory<StatisticalComparisonTrackSessionRenderer, StatisticalComparisonTrackSessionRendererPresentationModel>() {
			    // The parameter list is wrapped differently from the other factories, but the
			    // arguments and their order are the same.
			    @Override
			    public StatisticalComparisonTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext,
			        BackgroundRenderingContext context, TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to StatisticalComparisonTrackSession before building its model; the
				    // matching color model entry is registered in
				    // registerNonInteractiveTrackSessionViewModels.
				    StatisticalComparisonTrackSessionRendererPresentationModel presentationModel = new StatisticalComparisonTrackSessionRendererPresentationModel(activeContext,
				        context, (StatisticalComparisonTrackSession) session, viewModelProvider);
				    // Returned as a StatisticalComparisonTrackSessionRenderer, so the node from
				    // the statisticalcomparison package must be assignable to that renderer type
				    // from the expression package.
				    return new StatisticalComparisonTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
	}

	/**
	 * Registers renderer factories for four session classes: AminoAcid, Feature, Expression and
	 * Variant. Each one creates a fresh NonInteractive info or highlight factory per renderer, so
	 * no such factory is shared between renderers built here.
	 */
	public static void registerNonInteractiveTrackSessionRenderers(TrackSessionRendererRegistry rendererRegistry) {
		
		//Aminoacid
		rendererRegistry.register(AminoAcidTrackSession.class,
		    new RendererFactory<AminoAcidTrackSessionRenderer, AminoAcidTrackSessionRendererPresentationModel>() {
			    // The background context parameter is named backgroundContext here instead of
			    // context; it is passed in the same position as elsewhere.
			    @Override
			    public AminoAcidTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to AminoAcidTrackSession; the presentation model takes no extra factory
				    // in this path.
				    AminoAcidTrackSessionRendererPresentationModel presentationModel = new AminoAcidTrackSessionRendererPresentationModel(activeContext,
				        backgroundContext, (AminoAcidTrackSession) session, viewModelProvider);
				    // The highlight-group factory goes to the node rather than to the presentation
				    // model, the reverse of the Feature, Expression and Variant factories below,
				    // which hand their info factory to the model.
				    return new AminoAcidTrackSessionNode(presentationModel, rendererConfiguration, new AminoAcidHighlightGroupInfoNonInteractiveFactory());
			    }
		    });
		// Feature
		rendererRegistry.register(FeatureTrackSession.class,
		    new RendererFactory<FeatureTrackSessionRenderer, FeatureTrackSessionRendererPresentationModel>() {
			    // Feature sessions are only registered by this method, so a registry filled only
			    // with the common set has no renderer for FeatureTrackSession.
			    @Override
			    public FeatureTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // A new FeatureInfoNonInteractiveFactory is made for each renderer and given
				    // to the presentation model as a fifth argument.
				    FeatureTrackSessionRendererPresentationModel presentationModel = new FeatureTrackSessionRendererPresentationModel(activeContext,
				        context, (FeatureTrackSession) session, viewModelProvider, new FeatureInfoNonInteractiveFactory());
				    return new FeatureTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// Expression
		rendererRegistry.register(ExpressionTrackSession.class,
		    new RendererFactory<FeatureTrackSessionRenderer, ExpressionTrackSessionRendererPresentationModel>() {
			    // ExpressionTrackSession reuses the FeatureTrackSessionRenderer result type while
			    // supplying its own presentation model type.
			    @Override
			    public FeatureTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Builds the expression model with the same FeatureInfoNonInteractiveFactory
				    // type that the feature path uses, again one new instance per renderer.
				    ExpressionTrackSessionRendererPresentationModel presentationModel = new ExpressionTrackSessionRendererPresentationModel(activeContext,
				        context, (ExpressionTrackSession) session, viewModelProvider, new FeatureInfoNonInteractiveFactory());
				    // Returns an ExpressionTrackSessionNode where a FeatureTrackSessionRenderer is
				    // declared, so that node must remain assignable to the feature renderer type.
				    return new ExpressionTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
		// VariantTrack
		rendererRegistry.register(VariantTrackSession.class,
		    new RendererFactory<VariantTrackSessionRenderer, VariantTrackSessionRendererPresentationModel>() {
			    // Variant rendering, like Feature and Expression, is only available after this
			    // method has run on the registry.
			    @Override
			    public VariantTrackSessionRenderer createRenderer(ActiveRenderingContext activeContext, BackgroundRenderingContext context,
			        TrackSession<?> session, TrackSessionViewModelProvider viewModelProvider,
			        RendererConfiguration rendererConfiguration) {
				    // Cast to VariantTrackSession, then given a fresh
				    // VariantInfoNonInteractiveFactory as the model's fifth argument.
				    VariantTrackSessionRendererPresentationModel presentationModel = new VariantTrackSessionRendererPresentationModel(activeContext,
				        context, (VariantTrackSession) session, viewModelProvider, new VariantInfoNonInteractiveFactory());
				    return new VariantTrackSessionNode(presentationModel, rendererConfiguration);
			    }
		    });
	}

	/**
	 * Maps seventeen view-model classes to NonInteractive registry entries, each a shared
	 * INSTANCE, so every registry filled here refers to the same entry objects.
	 */
	public static void registerNonInteractiveTrackSessionViewModels(TrackSessionViewModelRegistry sessionViewModelRegistry) {
		// Bar and multi-bar color models get separate entries, matching the separate Count and
		// DistributionCount renderer factories.
		sessionViewModelRegistry.register(BarPlotColorModel.class, BarPlotColorModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(MultiBarPlotColorModel.class, MultiBarPlotColorModelNonInteractiveRegistryEntry.INSTANCE);
		// Base-graph and stats-graph color models are registered separately even though both
		// sessions render through GraphTrackSessionNode.
		sessionViewModelRegistry.register(BaseGraphColorModel.class, BaseGraphColorModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(StatsGraphColorModel.class, StatsGraphColorModelNonInteractiveRegistryEntry.INSTANCE);
		// Symbol sessions need both a font model and a color model entry; these two lines supply
		// them.
		sessionViewModelRegistry.register(SymbolFontModel.class, SymbolFontModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(SymbolColorModel.class, SymbolColorModelNonInteractiveRegistryEntry.INSTANCE);
		// Feature sessions get three entries here: layout, color and font.
		sessionViewModelRegistry.register(FeatureLayoutModel.class, FeatureLayoutModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(FeatureColorModel.class, FeatureColorModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(FeatureFontModel.class, FeatureFontModelNonInteractiveRegistryEntry.INSTANCE);
		// MatchStackModel and ExpressionColorModel both come from the match view-model package and
		// are registered independently of each other.
		sessionViewModelRegistry.register(MatchStackModel.class, MatchStackModelNonInteractiveRegistryEntry.INSTANCE);
		// The y-bounds entry is registered once and is not tied to either graph color model entry
		// above.
		sessionViewModelRegistry.register(GraphYBoundsModel.class, GraphYBoundsNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(ExpressionColorModel.class, ExpressionColorModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(GraphletColorModel.class, GraphletColorModelNonInteractiveRegistryEntry.INSTANCE);
		// Variant sessions get a color model and a filter-mode model entry, one per line.
		sessionViewModelRegistry.register(VariantColorModel.class, VariantColorModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(VariantFilterModeModel.class, VariantFilterModeModelNonInteractiveRegistryEntry.INSTANCE);
		sessionViewModelRegistry.register(AminoAcidColorModeModel.class, AminoAcidColorModeModelNonInteractiveRegistryEntry.INSTANCE);
		// The statistical-comparison color model class comes from the expression tracks package
		// rather than the api view-model packages used by the other sixteen keys.
		sessionViewModelRegistry.register(StatisticalComparisonColorModel.class, StatisticalComparisonColorModelNonInteractiveRegistryEntry.INSTANCE);
	}

	/**
	 * Registers track-level view models for the two track classes, Band and Unresolved, whose
	 * sessions the common renderer method also covers.
	 */
	public static void registerCommonTrackViewModels(TrackViewModelRegistry viewModelRegistry) {
		// Both entries are shared INSTANCE objects, and unlike the other track entries in this
		// class their names carry no NonInteractive suffix.
		viewModelRegistry.register(BandTrack.class, DefaultBandViewModelRegistryEntry.INSTANCE);
		viewModelRegistry.register(UnresolvedTrack.class, UnresolvedViewModelRegistryEntry.INSTANCE);
	}

	/**
	 * Maps nine track classes to NonInteractive view-model entries; none of these keys appears in
	 * registerCommonTrackViewModels, so filling one registry with both methods gives eleven
	 * distinct track keys from this class.
	 */
	public static void registerNonInteractiveTrackViewModels(TrackViewModelRegistry viewModelRegistry) {
		// Registered on GraphTrack, while the renderer side splits graphs into BaseGraph and
		// StatsGraph session classes.
		viewModelRegistry.register(GraphTrack.class, GraphViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(ExpressionTrack.class, ExpressionViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(SymbolTrack.class, SymbolViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(FeatureTrack.class, FeatureViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(VariantTrack.class, VariantViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(GraphletTrack.class, GraphletViewModelNonInteractiveRegistryEntry.INSTANCE);
		// ExpressionComparisonTrack has a track view model here, but no renderer factory in this
		// class is keyed on a matching session class.
		viewModelRegistry.register(ExpressionComparisonTrack.class, ExpressionComparisonViewModelNonInteractiveRegistryEntry.INSTANCE);
		viewModelRegistry.register(AminoAcidTrack.class, AminoAcidViewModelNonInteractiveRegistryEntry.INSTANCE);
		// StatisticalComparisonTrack is registered here and its session renderer in the common
		// method, so both methods must run for that track to have a view model and a renderer.
		viewModelRegistry.register(StatisticalComparisonTrack.class, StatisticalComparisonViewModelNonInteractiveRegistryEntry.INSTANCE);
	}
}
