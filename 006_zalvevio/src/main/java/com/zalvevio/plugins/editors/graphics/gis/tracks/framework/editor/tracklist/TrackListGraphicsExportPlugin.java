/*
 * Exports a track list as a graphic by building an off-screen track canvas from the list and the
 * export parameters. The export framework calls getParameters first, which stores the parameter
 * object that createCanvas later reads for the region selection. createCanvas builds a model over
 * the track list and attaches a canvas to it. It then applies saved side panel settings and an
 * optional chromosome, and adds a root drawing node with the requested scales under the canvas.
 * The renderer context comes from a shared registry, looked up by class key.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist;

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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractTrackGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.NonInteractiveActiveRenderingContextFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.NonInteractiveBackgroundRenderingContextFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackGraphicsExportAlgoParameters;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModelNonInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model.DefaultTrackListEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model.TrackListEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes.TrackListChromosomeRootNode;

import java.util.List;
import java.util.Optional;

public class TrackListGraphicsExportPlugin extends AbstractTrackGraphicsExportPlugin {
   public static final String PLUGIN_GROUP = "free";
   private static final double VERSION = 1.0D;
   private static final String ID = "track_list_graphics";
   private static final String NAME = "Track list graphics";
   private static final String DESCRIPTION = "Export track lists as graphics";
   /**
    * Set by getParameters and read by createCanvas; it stays null until the framework has
    * requested parameters.
    */
   private TrackGraphicsExportAlgoParameters graphicsExportAlgoParameters;

   public double getVersion() {
      return 1.0D;
   }

   public String getClassKey() {
      return "track_list_graphics";
   }

   public String getName() {
      return "Track list graphics";
   }

   public String getDescription() {
      return "Export track lists as graphics";
   }

   /**
    * Accepts TrackList and any subtype of it.
    */
   protected boolean canExport(Class<?> type) {
      return TrackList.class.isAssignableFrom(type);
   }

   public ChannelDescription<?> canExport() {
      return new ChannelDescription("Track list", "Track list", TrackList.class, "track-list-graphics");
   }

   public ExportAlgoParameters getParameters(AlgoParameters parameters) {
      // Each call replaces the stored parameters, so the most recent call is the one createCanvas
      // sees.
      this.graphicsExportAlgoParameters = new TrackGraphicsExportAlgoParameters(parameters, "com.zalvevio.plugins.editors.graphics.gis.tracks.FreeTrackContainerEditor");
      return this.graphicsExportAlgoParameters;
   }

   protected TrackGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {
      // Fails fast instead of returning null when getParameters has not yet run.
      if (this.graphicsExportAlgoParameters == null) {
         throw new IllegalStateException("The GraphicsExportAlgoParameters cannot be requested before they have been created by the export framework");
      } else {
         return this.graphicsExportAlgoParameters;
      }
   }

   /**
    * Requires clcObject to be a TrackList, otherwise the cast throws ClassCastException. It also
    * requires getParameters to have run, since the region selection check reads the stored
    * parameters directly.
    */
   protected NonInteractiveTrackCanvas createCanvas(ClcObject clcObject, State viewSettings, double scaleX, double scaleY, ExportAlgoState exportAlgoState) {
      TrackList trackList = (TrackList)clcObject;
      ActiveRenderingContext activeRenderingContext = NonInteractiveActiveRenderingContextFactory.create();
      BackgroundRenderingContext backgroundRenderingContext = NonInteractiveBackgroundRenderingContextFactory.create();
      TrackListNonInteractiveCanvasRendererContext canvasRendererContext = this.getCanvasRendererContext();
      // The context is initialised with this track list before the canvas is built on it.
      canvasRendererContext.init(trackList);
      TrackListEditorModel trackListEditorModel = new DefaultTrackListEditorModel(trackList, activeRenderingContext, backgroundRenderingContext, new TrackTypeViewModelNonInteractiveFactory(), NonInteractiveTrackRenderingToolkitInstanceProvider.getTrackRenderingToolkit());
      // The canvas takes its line and insertion positions from providers owned by the model.
      NonInteractiveTrackCanvas canvas = new NonInteractiveTrackCanvas(canvasRendererContext, trackListEditorModel.getLinePositionProvider(), trackListEditorModel.getInsertionPositionProvider());
      // Registered before view settings and the chromosome are applied, so any model events those
      // steps raise reach the canvas.
      trackListEditorModel.addListener(createCanvasResizedTrackEditorListener(canvas));
      // A null viewSettings leaves the model at the defaults set in its constructor.
      loadViewSettings(viewSettings, trackListEditorModel);
      // The chromosome is changed only when a region selection track was chosen; otherwise the
      // model's chromosome is left as constructed.
      if (this.graphicsExportAlgoParameters.regionSelectionTrack.get() != null) {
         Chromosome chromosome = (Chromosome)this.graphicsExportAlgoParameters.getChromosomeSelection(this.getApplicationContext()).get();

         try {
            trackListEditorModel.setChromosome(chromosome);
         } catch (IllegalArgumentException e) {
            // A genome mismatch is rethrown with both the chromosome and the model's genome in the
            // message, and the original exception is kept as the cause.
            throw new IllegalArgumentException(String.format("The chromosome for region selection [%s] is incompatible with the genome of the exported track(s) [%s]. This implies that insufficient pre-execution parameter validation has been performed for the region selection track", chromosome, trackListEditorModel.getGenome()), e);
         }
      }

      // The root node is built after the model is fully configured, and it is initialised before
      // its scale bounds and scale are set.
      TrackListChromosomeRootNode rootDrawingNode = new TrackListChromosomeRootNode(canvasRendererContext, backgroundRenderingContext, trackListEditorModel);
      rootDrawingNode.init();
      // Horizontal scale is bounded between these two values before the requested scaleX and
      // scaleY are applied.
      rootDrawingNode.setMinScaleX(1.0E-5D);
      rootDrawingNode.setMaxScaleX(1.0D);
      rootDrawingNode.setScale(scaleX, scaleY);
      canvas.addChild(rootDrawingNode);
      return canvas;
   }

   private TrackListNonInteractiveCanvasRendererContext getCanvasRendererContext() {
      // This key equals the class key returned by TrackListNonInteractiveCanvasRendererContext,
      // and the cast below relies on the entry under it being of that class.
      Optional<NonInteractiveCanvasRendererContext> canvasRendererContextByClassKey = NonInteractiveCanvasRendererContextManager.INSTANCE.getCanvasRendererContextByClassKey("TrackListNonInteractiveCanvasRendererContext");
      if (canvasRendererContextByClassKey.isEmpty()) {
         // Without a registered context no canvas can be rendered, so export stops here.
         throw new UnsupportedOperationException("No canvas implementation is available to perform rendering for graphics export");
      } else {
         return (TrackListNonInteractiveCanvasRendererContext)canvasRendererContextByClassKey.get();
      }
   }

   /**
    * Restores five side panel models from viewSettings, each from the child state stored under
    * that panel's id.
    */
   private static void loadViewSettings(State viewSettings, TrackListEditorModel trackListEditorModel) {
      if (viewSettings != null) {
         List<SidePanelModel> sidePanelModels = List.of(trackListEditorModel.getNavigationSidePanelModel(), trackListEditorModel.getSearchSidePanelModel(), trackListEditorModel.getLayoutSidePanelModel(), trackListEditorModel.getInsertionPositionsSidePanelModel(), trackListEditorModel.getTracksSidePanelModel());

         for (SidePanelModel sidePanelModel : sidePanelModels) {
            sidePanelModel.load(viewSettings.getChild(sidePanelModel.getId()));
         }
      }
   }
}
