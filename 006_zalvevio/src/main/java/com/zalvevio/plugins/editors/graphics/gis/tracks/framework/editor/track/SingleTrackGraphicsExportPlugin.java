/*
 * Renders one track into a NonInteractiveTrackCanvas for graphics export. getParameters must run
 * before createCanvas, because createCanvas reads the parameters it stores. createCanvas looks up
 * the registered single-track renderer context and builds a track editor model. It then loads
 * saved side-panel settings, switches to the region-selection chromosome if one is set, and
 * attaches a root drawing node at the requested scale. Requests to open a track list are ignored
 * during export.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveTrackCanvas;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.NonInteractiveTrackRenderingToolkitInstanceProvider;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractTrackGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.NonInteractiveActiveRenderingContextFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.NonInteractiveBackgroundRenderingContextFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackGraphicsExportAlgoParameters;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModelNonInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model.DefaultSingleTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model.SingleTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes.SingleTrackChromosomeRootNode;

import java.util.List;
import java.util.Optional;

public class SingleTrackGraphicsExportPlugin extends AbstractTrackGraphicsExportPlugin {

    public static final String PLUGIN_GROUP = "free";

    /**
     * Set only by getParameters, so it stays null until the framework asks for parameters.
     */
    private TrackGraphicsExportAlgoParameters graphicsExportAlgoParameters;

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean canExport(Class<?> cls) {
        // True for Track and any of its subtypes, such as FeatureTrack.
        return Track.class.isAssignableFrom(cls);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription("Track", "Track", Track.class, "track-graphics");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters algoParameters) {
        // Each call replaces the stored parameters, so createCanvas uses the ones from the latest
        // call.
        graphicsExportAlgoParameters = new TrackGraphicsExportAlgoParameters(algoParameters, "com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.FreeSingleTrackEditor");
        return graphicsExportAlgoParameters;
    }

    @Override
    protected TrackGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {
        // This guard covers callers of the getter only; createCanvas reads the field directly.
        if(graphicsExportAlgoParameters == null) {
            throw new IllegalStateException("The GraphicsExportAlgoParameters cannot be requested before they have been created by the export framework");
        }
        return graphicsExportAlgoParameters;
    }

    @Override
    protected NonInteractiveTrackCanvas createCanvas(ClcObject clcObject, State viewSettings, double scaleX, double scaleY, ExportAlgoState exportAlgoState) {

        // The cast relies on the framework passing only objects that canExport accepted.
        Track<?> track = (Track<?>) clcObject;
        ActiveRenderingContext activeRenderingContext = NonInteractiveActiveRenderingContextFactory.create();
        BackgroundRenderingContext backgroundRenderingContext =  NonInteractiveBackgroundRenderingContextFactory.create();

        SingleTrackNonInteractiveCanvasRendererContext canvasRendererContext = getCanvasRendererContext();
        // The shared renderer context is initialised with this track before the model and canvas
        // are built around it.
        canvasRendererContext.init(track);

        SingleTrackEditorModel singleTrackEditorModel = new DefaultSingleTrackEditorModel(
                track, activeRenderingContext, backgroundRenderingContext, new TrackTypeViewModelNonInteractiveFactory(),
                NonInteractiveTrackRenderingToolkitInstanceProvider.getTrackRenderingToolkit());

        NonInteractiveTrackCanvas canvas = new NonInteractiveTrackCanvas(
                canvasRendererContext, singleTrackEditorModel.getLinePositionProvider(), singleTrackEditorModel.getInsertionPositionProvider());

        // Lets the canvas follow size changes that the model reports.
        singleTrackEditorModel.addListener(createCanvasResizedTrackEditorListener(canvas));

        // Settings load before the region-selection chromosome is set below, so setChromosome runs
        // after whatever state the side panels restore.
        loadViewSettings(viewSettings, singleTrackEditorModel);

        // Only runs when a region selection track was chosen; the chromosome is resolved through
        // the application context.
        if(graphicsExportAlgoParameters.regionSelectionTrack.get() != null) {
            Chromosome regionSelectionChromosome = graphicsExportAlgoParameters.getChromosomeSelection(getApplicationContext()).get();
            try {
                singleTrackEditorModel.setChromosome(regionSelectionChromosome);
            } catch(IllegalArgumentException e) {
                // Rethrows the model's rejection with both the chromosome and the genome named,
                // noting that parameter validation should have caught the mismatch.
                throw new IllegalArgumentException(String.format("The chromosome for region selection [%s] is incompatible with the genome of the exported track(s) [%s]. This implies that insufficient pre-execution parameter validation has been performed for the region selection track", regionSelectionChromosome, singleTrackEditorModel.getGenome()));
            }
        }

        SingleTrackChromosomeRootNode rootDrawingNode = new SingleTrackChromosomeRootNode(canvasRendererContext,
                singleTrackEditorModel,
                activeRenderingContext, backgroundRenderingContext, new SingleTrackNonInteractiveCanvasRendererFactory());

        rootDrawingNode.init();
        // The horizontal scale limits run from 1/100000 up to 1.0 and are set before the requested
        // scale is applied.
        rootDrawingNode.setMinScaleX(1/100000.);
        rootDrawingNode.setMaxScaleX(1.0);
        rootDrawingNode.setScale(scaleX, scaleY);

        // Without this root node the canvas has nothing to draw.
        canvas.addChild(rootDrawingNode);

        return canvas;
    }

    private SingleTrackNonInteractiveCanvasRendererContext getCanvasRendererContext() {
        // Looked up by the ID that SingleTrackNonInteractiveCanvasRendererContext declares, and
        // the cast below assumes the registered object is of that class.
        Optional<NonInteractiveCanvasRendererContext> canvasRendererContext = NonInteractiveCanvasRendererContextManager.INSTANCE.getCanvasRendererContextByClassKey(SingleTrackNonInteractiveCanvasRendererContext.ID);
        if(canvasRendererContext.isEmpty()) {
            throw new UnsupportedOperationException("No canvas implementation is available to perform rendering for graphics export");
        }
        return (SingleTrackNonInteractiveCanvasRendererContext) canvasRendererContext.get();
    }

    private static void loadViewSettings(State viewSettings, SingleTrackEditorModel singleTrackEditorModel) {
        // A null state leaves each side panel model as the editor model built it.
        if(viewSettings == null) {
            return;
        }
        // List.of rejects null elements, so each of these five getters must return a model.
        List<SidePanelModel> sidePanelModels = List.of(singleTrackEditorModel.getNavigationSidePanelModel(),
                singleTrackEditorModel.getSearchSidePanelModel(),
                singleTrackEditorModel.getLayoutSidePanelModel(),
                singleTrackEditorModel.getInsertionPositionsSidePanelModel(),
                singleTrackEditorModel.getSidePanelModel());
        for(SidePanelModel sidePanelModel : sidePanelModels) {
            // Each model reads the child state stored under its own id.
            sidePanelModel.load(viewSettings.getChild(sidePanelModel.getId()));
        }
    }

    /**
     * These constants are returned by getVersion, getClassKey, getName and getDescription.
     */
    private static final double VERSION = 1.0;
    private static final String ID = "track_graphics";
    private static final String NAME = "Track graphics";
    private static final String DESCRIPTION = "Export tracks as graphics";

    /**
     * Passed to the root drawing node. The handler it creates ignores the selected tracks, because
     * export has no track list to open.
     */
    private class SingleTrackNonInteractiveCanvasRendererFactory implements SingleTrackCanvasRendererFactory {

        @Override
        public SingleTrackCanvasRendererFactory.OpenTrackListHandler createOpenTrackListHandler() {
            return new NonInteractiveOpenTrackListHandler();
        }

        private class NonInteractiveOpenTrackListHandler implements SingleTrackCanvasRendererFactory.OpenTrackListHandler {

            @Override
            public void createAndOpenTrackList(Track<?>[] tracks) {
                // Do nothing
            }
        }
    }
}
