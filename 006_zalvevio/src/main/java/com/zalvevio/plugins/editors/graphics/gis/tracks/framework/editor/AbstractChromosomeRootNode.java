/*
 * Builds and lays out the drawing tree for one chromosome of a track editor. init discards
 * existing children and adds, in order, a subclass-made chromosome node, a tick node, a selection
 * node and a vertical ruler; each track node is built on demand by a factory wired to the shared
 * editor model. doLayout needs the children from init: it offsets ticks, ruler and selection, and
 * records minX, minY and maxY, which setSize and the label-section width read. Revalidation
 * through the active rendering context always relayouts first.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.DelegatingActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.SelectionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.SelectionNodePresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.TickNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.VerticalRulerNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.failure.FailedTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.failure.FailedTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.DefaultTrackMetadataRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.DefaultTrackRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNodeFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererPresentationModel;

/**
 * Root node for a chromosome in the GIS editor.
 *
 * Structure of children:
 * <ol>
 *   <li>A set of {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track track}
 *       nodes implementation.</li>
 *   <li>A {@link TickNode}.</li>
 *   <li>A {@link SelectionNode}.</li>
 *   <li>A {@link VerticalRulerNode}.</li>
 * </ol>
 */
public abstract class AbstractChromosomeRootNode extends RootDrawingNode implements TrackChromosomeRootRenderer {

  /**
   * Gap in drawing units used three ways: between the ticks and y = 0, added to the label-section
   * width, and added beyond minY in setSize.
   */
  protected static final double MARGIN = 5.0;

  private final ChromosomeCanvasRendererContext canvasRendererContext;
  private final TrackEditorModel editorModel;

  private final ActiveRenderingContext activeRenderingContext;
  protected final BackgroundRenderingContext backgroundRenderingContext;
  protected final RendererConfiguration rendererConfiguration;

  private AbstractChromosomeNode chromosomeNode;

  private TickNode ticks;
  private SelectionNode selection;
  private VerticalRulerNode verticalRuler;

  /**
   * These bounds stay NaN until the first doLayout; setSize does nothing while minY is NaN.
   */
  private double minX = Double.NaN;
  private double minY = Double.NaN;
  private double maxY = Double.NaN;

  /**
   * @param canvasRendererContext The {@link ChromosomeCanvasRendererContext}
   * @param editorModel The {@link TrackEditorModel} used to present the tracks in this editing canvas
   * @param activeRenderingContext The {@link ActiveRenderingContext}
   * @param backgroundRenderingContext The {@link BackgroundRenderingContext}
   */
  protected AbstractChromosomeRootNode(final ChromosomeCanvasRendererContext canvasRendererContext,
                                       final TrackEditorModel editorModel,
                                       final ActiveRenderingContext activeRenderingContext,
                                       final BackgroundRenderingContext backgroundRenderingContext) {
    this.canvasRendererContext = canvasRendererContext;
    this.editorModel = editorModel;

    this.backgroundRenderingContext = backgroundRenderingContext;

    // Any revalidate on this context first runs doLayout on this node, then forwards to the given
    // context. The subclass may wrap it further, and the result is what every child node receives.
    this.activeRenderingContext = createDelegatingActiveRenderingContext(new DelegatingActiveRenderingContext(activeRenderingContext) {
      @Override
      public void revalidate() {
        AbstractChromosomeRootNode.this.doLayout();
        super.revalidate();
      }
    });

    // Each provider is read from editorModel at call time instead of being captured here, so nodes
    // always get whatever the model currently returns.
    this.rendererConfiguration = new RendererConfiguration() {
      @Override
      public PositionProvider getLinePositionProvider() {
        return editorModel.getLinePositionProvider();
      }

      @Override
      public PositionProvider getLetterPositionProvider() {
        return editorModel.getLetterPositionProvider();
      }

      @Override
      public InsertionPositionProvider getInsertionPositionProvider() {
        return editorModel.getInsertionPositionProvider();
      }
    };
  }

  protected abstract ActiveRenderingContext createDelegatingActiveRenderingContext(final ActiveRenderingContext activeRenderingContext);

  @Override
  protected void drawingDone() {
    // Completion of a drawing pass is reported straight to the editor model.
    editorModel.drawingDone();
  }

  @Override
  public void init() {
    // Children from an earlier init are cleaned up and removed first, so calling init again
    // rebuilds the tree instead of adding duplicates.
    for (ChildDrawingNode child : getChildren()) {
      child.cleanup();
    }
    removeAllChildren();

    final TrackRendererFactory trackRendererFactory = new TrackRendererFactory() {
      @Override
      public TrackRenderer createRenderer(final Tracklet<?> tracklet) {
        // Evaluated on every get, so a track node counts as selected only while the editor's
        // selection refers to the very same Track instance, compared by identity.
        final Source<Boolean> selection = new Source<Boolean>() {
          @Override
          public Boolean get() {
            return editorModel.getSelection().getTrack() == tracklet.getTrack();
          }
        };

        // One metadata model per tracklet is shared by the metadata node, every session renderer
        // and the track presentation model built below.
        final TrackMetadataRendererPresentationModel metadataModel =
            new DefaultTrackMetadataRendererPresentationModel(tracklet, editorModel.getTrackletDescriptor(),
                activeRenderingContext, backgroundRenderingContext, editorModel.getTrackMetadataFontModel());

        TrackMetadataRendererFactory metadataRendererFactory = new TrackMetadataRendererFactory() {
          @Override
          public TrackMetadataRenderer createRenderer() {
            // Each request creates a new TrackMetadataNode, but all of them read the one shared
            // metadata model.
            return new TrackMetadataNode(metadataModel);
          }
        };

        final TrackActionButtonsNodeFactory actionButtonNodeFactory = canvasRendererContext.createTrackActionButtonsNodeFactory(tracklet);

        final TrackSessionRendererFactory srf = new TrackSessionRendererFactory() {
          @Override
          public TrackSessionRenderer<?> createRenderer(final TrackSession<?> session) {
            return
                canvasRendererContext.getTrackRenderingToolkit().getSessionRendererRegistry().createRenderer(
                    activeRenderingContext, metadataModel, session, editorModel, rendererConfiguration);
          }

          // When a session's data cannot be accessed, the tracklet and exception are shown in a
          // FailedTrackSessionNode, so the track still gets a node.
          @Override
          public TrackSessionRenderer<?> createSessionFailedRenderer(final Tracklet<?> tracklet, final TrackDataAccessException e) {
            final FailedTrackSessionRendererPresentationModel model = new FailedTrackSessionRendererPresentationModel(tracklet, e);

            return new FailedTrackSessionNode(model, rendererConfiguration);
          }
        };

        // The scale granularity model is looked up by the track's type, so tracks of the same type
        // share one.
        TrackRendererPresentationModel pm = new DefaultTrackRendererPresentationModel(metadataRendererFactory, actionButtonNodeFactory, srf, activeRenderingContext,
            metadataModel, tracklet, editorModel.getTrackletDescriptor(),
            editorModel.getScaleGranularityModel(tracklet.getTrack().getTrackType()), selection);

        TrackRenderer renderer = new TrackNode(pm, rendererConfiguration);
        return renderer;
      }
    };

    // Children are added in the order tracks, ticks, selection, ruler, matching the structure in
    // the class comment.
    this.chromosomeNode = createChromosomeNode(activeRenderingContext, backgroundRenderingContext, trackRendererFactory);
    addChild(chromosomeNode);

    this.ticks = new TickNode(backgroundRenderingContext, rendererConfiguration, editorModel.getTickFontModel(), editorModel);
    addChild(ticks);

    final SelectionNodePresentationModel selectionModel =
        new SelectionNodePresentationModel(editorModel.getSelection(),
            editorModel.getGenome(), editorModel.getChromosome(),
            activeRenderingContext, backgroundRenderingContext,
            editorModel.getTickFontModel(), editorModel.getInsertionPositionProvider());
    selection = new SelectionNode(selectionModel, rendererConfiguration);
    addChild(selection);

    this.verticalRuler = new VerticalRulerNode(backgroundRenderingContext, rendererConfiguration, editorModel.getTickFontModel(), editorModel);
    addChild(verticalRuler);
  }

  protected abstract AbstractChromosomeNode createChromosomeNode(
      final ActiveRenderingContext activeRenderingContext, final BackgroundRenderingContext backgroundRenderingContext,
      final TrackRendererFactory trackRendererFactory);

  @Override
  public void setScale(final double scaleX, final double scaleY) {
    // Layout depends on the scale, so bounds and offsets are recomputed right after every scale
    // change.
    super.setScale(scaleX, scaleY);
    doLayout();
  }

  @Override
  public void doLayout() {
    // Pending non-dragging mouse activities are cancelled before any positions move.
    activeRenderingContext.cancelActivities(DrawingContext.MouseActivity.NON_DRAGGING);

    chromosomeNode.doLayout();

    minX = chromosomeNode.getMinX();
    // minY restarts at 0, the top of the track content; everything placed above the tracks takes
    // negative y.
    minY = 0d;
    maxY = chromosomeNode.getMaxY();

    ticks.setVisible(editorModel.isShowTicks());
    if (editorModel.isShowTicks()) {
      // Puts the tick node's bottom MARGIN units above y = 0: if ticks.getMaxY() is 12, the offset
      // is -17 and its bottom edge lands at -5. minY then grows to cover the tick node's top.
      ticks.setOffset(0, -MARGIN - ticks.getMaxY());
      minY = Math.min(minY, ticks.getMinY() + ticks.getOffsetY());
    }

    // Reserves at least 15 units above the tracks even with ticks hidden; a tick top at -10 still
    // gives minY = -15.
    minY = Math.min(minY, -15.0);

    // The offset changes only when the ruler is shown, while its visibility and ranges are updated
    // in every case.
    if (editorModel.isShowVerticalRuler()) {
      verticalRuler.setOffset(0, -10.0);
    }

    verticalRuler.setVisible(editorModel.isShowVerticalRuler());
    // The ruler works in its own coordinates, so the offset is subtracted: with maxY 200 and
    // offset -10, its maximum is 210 and its mouse range runs from minY + 10 to 210.
    verticalRuler.setMaxY(maxY - verticalRuler.getOffsetY());
    verticalRuler.setMouseRange(minY - verticalRuler.getOffsetY(), maxY - verticalRuler.getOffsetY());

    // The selection node is offset the same way and spans the whole height from minY to maxY in
    // its local coordinates.
    selection.setOffset(0, -10.0);
    selection.setMinY(minY - selection.getOffsetY());
    selection.setMaxY(maxY - selection.getOffsetY());

    // Sizing runs last, after all three bounds have been updated.
    setSize();
  }

  @Override
  public double getCoordinateOf(final int position) {
    // Before init there is no tick node, so each position gets 10 units; position 7 maps to 70.0.
    if (ticks == null) {
      // The tick node has not yet been created, so assume a fixed width per position
      return 10.0 * position;
    } else {
      return ticks.getCurrentPositionProvider().getCoordinate(position, getScaleX());
    }
  }

  @Override
  public double getNonScalableWidthInMainSection() {
    return 15.0;
  }

  @Override
  public double getNonScalableWidthInLabelSection() {
    // Grows with the label content left of zero: minX -120 gives a width of 125.
    return MARGIN - minX;
  }

  @Override
  protected void setSize() {
    // Returns without sizing until a layout has set minY.
    if (editorModel == null || Double.isNaN(minY)) {
      return; // We do not know anything about children sizes yet
    }

    // Horizontally from minX to the last line coordinate at the current scale plus 10; vertically
    // from MARGIN beyond minY down to maxY, so minY -15 gives a top of -20.
    setSize(minX, rendererConfiguration.getLinePositionProvider().getEndCoordinate(scaleX) + 10.0, minY - MARGIN, maxY);
  }

  @Override
  public void cleanup() {
    // Every child is cleaned up before this node's own cleanup.
    for (final ChildDrawingNode child : getChildren()) {
      child.cleanup();
    }
    super.cleanup();
  }

  public double[] getVerticalPositionRanges(final double start, final double end, final double maxHeight) {
    // Delegates to the chromosome node, so init must have run first.
    return chromosomeNode.getVerticalPositionRanges(start, end, maxHeight);
  }
}
