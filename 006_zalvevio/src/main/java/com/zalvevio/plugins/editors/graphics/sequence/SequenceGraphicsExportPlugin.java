/*
 * Exports sequence objects as graphics. It accepts any Sequence type except protein sequences and
 * advertises a nucleotide-sequence channel. The export framework must call getParameters first,
 * because that call creates and stores the parameters that are needed later when view settings are
 * loaded. createCanvas fetches the registered non-interactive sequence context from the manager
 * and initializes it on the sequence. It then loads any saved side-panel settings into its editor
 * model and builds a scaled root drawing node inside a non-interactive canvas.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;
import com.zalvevio.api.clc.graphics.framework.SequenceTypeNonInteractiveCanvas;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportAlgoParameters;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.newsequence.drawing.SequenceRootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SequenceGraphicsExportPlugin
    extends SequenceTypeGraphicsExportPlugin {

  /* ===========START OF METADATA=========== */
  public static final String PLUGIN_GROUP = "free";
  private static final double VERSION = 1.0;
  private static final String ID = "sequence_graphics";
  private static final String NAME = "Sequence graphics";
  private static final String DESCRIPTION = "Export sequences as graphics";
  /* ===========END OF METADATA=========== */

  /**
   * {@link ExportAlgoParameters} instance created by {@link #getParameters(AlgoParameters)}.
   */
  private  SequenceTypeGraphicsExportAlgoParameters graphicsExportAlgoParameters;

  public SequenceGraphicsExportPlugin() {

  }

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
  public boolean canExport(Class<?> type) {

    // For NucleotideSequence.class this returns true, and for ProteinSequence.class or any subtype
    // of it, false. Sequence.class itself passes, since it is assignable to itself and not to
    // ProteinSequence.
    return Sequence.class.isAssignableFrom(type) && !ProteinSequence.class.isAssignableFrom(type);
  }

  @Override
  public ChannelDescription<?> canExport() {

    return new ChannelDescription("Sequence", "Sequence", NucleotideSequence.class,
        "sequence-graphics");
  }

  @Override
  public ExportAlgoParameters getParameters(AlgoParameters parameters) {

    // The string names the editor class these export parameters are tied to.
    graphicsExportAlgoParameters = new SequenceTypeGraphicsExportAlgoParameters(parameters,
        "com.zalvevio.plugins.editors.graphics.sequence.SequenceEditor");
    return graphicsExportAlgoParameters;
  }

  @Override
  protected SequenceTypeGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {

    // Guards the order of calls: asking for the parameters before getParameters has created them
    // is an error, not a null return.
    if (graphicsExportAlgoParameters == null) {
      throw new IllegalStateException(
          "The GraphicsExportAlgoParameters cannot be requested before they have been created by the export framework");
    }
    return graphicsExportAlgoParameters;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected NonInteractiveCanvas createCanvas(ClcObject clcObject, State viewSettings,
      double scaleX, double scaleY, ExportAlgoState exportAlgoState) {

    // The framework is expected to pass only objects accepted by canExport; anything that is not a
    // Sequence throws ClassCastException here.
    final Sequence sequence = (Sequence) clcObject;
    final FreeSequenceNonInteractiveCanvasRendererContext canvasRendererContext =
        getCanvasRendererContext();

    // Initialize the renderer context (and hence the editor model) on the sequence
    canvasRendererContext.init(sequence);

    // The context is initialized on the sequence before its editor model is read and loaded with
    // the view settings.
    loadViewSettings(viewSettings, canvasRendererContext.getEditorModel());

    // Create and initialize root node for painting
    final SequenceCanvasRendererFactory canvasRendererFactory =
        new SequenceNonInteractiveCanvasRendererFactory();

    // The root node indexes the sequence and creates its helpers through the non-interactive
    // renderer factory.
    final SequenceRootNode rootDrawingNode = new SequenceRootNode(canvasRendererContext,
        new SequenceIndexer(sequence), SequencePart.valueOf(0, 0), canvasRendererFactory);
    // The horizontal scale limits of 0.00001 and 1.0 are set before the requested scale is applied
    // to the node.
    rootDrawingNode.setMinScaleX(0.00001);
    rootDrawingNode.setMaxScaleX(1.0);
    rootDrawingNode.setScale(scaleX, scaleY);

    final SequenceTypeNonInteractiveCanvas canvas =
        new SequenceTypeNonInteractiveCanvas(canvasRendererContext, rootDrawingNode);
    // The root node is passed to the canvas constructor and is also added as the canvas's child.
    canvas.addChild(rootDrawingNode);

    return canvas;
  }

  private FreeSequenceNonInteractiveCanvasRendererContext getCanvasRendererContext() {

    // Looks the context up in the shared manager by the ID of the free sequence context.
    final Optional<NonInteractiveCanvasRendererContext> canvasRendererContextByClassKey =
        NonInteractiveCanvasRendererContextManager.INSTANCE
            .getCanvasRendererContextByClassKey(FreeSequenceNonInteractiveCanvasRendererContext.ID);

    if (canvasRendererContextByClassKey.isEmpty()) {
      throw new UnsupportedOperationException(
          "No canvas implementation is available to perform rendering for graphics export");
    }

    // The cast relies on the object registered under that ID being a
    // FreeSequenceNonInteractiveCanvasRendererContext.
    return (FreeSequenceNonInteractiveCanvasRendererContext) canvasRendererContextByClassKey.get();
  }

  private void loadViewSettings(final State viewSettings,
      final SequenceEditorModel editorModel) {

    // With no view settings the model keeps its defaults, and the export parameters are not read
    // at all.
    if (viewSettings == null) {
      return;
    }

    // Collects the feature layout, feature show, layout, text layout and sequence info models,
    // followed by every sub-sequence info model.
    final List<SidePanelModel> sidePanelModels = new ArrayList<>();
    sidePanelModels.add(editorModel.getFeatureLayoutModel());
    sidePanelModels.add(editorModel.getFeatureShowModel());
    sidePanelModels.add(editorModel.getLayoutModel());
    sidePanelModels.add(editorModel.getTextLayoutModel());
    sidePanelModels.add(editorModel.getSequenceInfoModel());
    sidePanelModels.addAll(editorModel.getSubSequenceInfoModels());

    for (final SidePanelModel sidePanelModel : sidePanelModels) {
      // Each model loads the child state stored under its own ID.
      sidePanelModel.load(viewSettings.getChild(sidePanelModel.getId()));
    }

    // Runs after all the models are loaded, so the layout adjustment sees the saved settings.
    conditionallyAdjustSequenceLayoutMode(getGraphicsExportAlgoParameters(), editorModel);
  }
}
