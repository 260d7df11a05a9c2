/*
 * Exports read mappings as images. canExport accepts sequence clusters that are not BLAST output,
 * and accepts cluster sources. getRenderedObjects turns the input into at most 100 clusters, and
 * createCanvas builds one non-interactive canvas per cluster. getParameters must run before
 * createCanvas, because loadViewSettings reads the parameters that getParameters stores, and
 * otherwise fails with IllegalStateException. createCanvas initialises a renderer context from the
 * context manager with the cluster, loads saved side-panel settings into that context's editor
 * model, and attaches a scaled root drawing node to the canvas. Above 100 reads, the saved
 * compactness is forced to packed.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;
import com.zalvevio.api.clc.graphics.framework.SequenceTypeNonInteractiveCanvas;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportAlgoParameters;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.SequenceClusterRootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Plugin to export read mappings as graphics.
 */
public class AssemblyGraphicsExportPlugin extends SequenceTypeGraphicsExportPlugin {

  public static final String PLUGIN_GROUP = "free";

  private static final double VERSION = 1.0;
  private static final String ID = "mapping_graphics";
  private static final String NAME = "Read mapping graphics";
  private static final String DESCRIPTION = "Export read mappings as graphics";

  /**
   * Null until the export framework calls getParameters, which replaces it on each call.
   * getGraphicsExportAlgoParameters reads it, and loadViewSettings reads it through that method.
   */
  private SequenceTypeGraphicsExportAlgoParameters graphicsExportAlgoParameters;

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
    // BlastOutput types are excluded even when they are SequenceCluster subtypes. A type that is
    // also an AssemblySequenceClusterSource is still accepted through the second branch.
    return (SequenceCluster.class.isAssignableFrom(type) && !(BlastOutput.class.isAssignableFrom(type))) ||
        AssemblySequenceClusterSource.class.isAssignableFrom(type);
  }

  @Override
  public ChannelDescription<?> canExport() {
    return new ChannelDescription(
        "Read mapping",
        "Read mapping",
        AssemblySequenceClusterSource.class,
        "read-mapping-graphics");
  }

  @Override
  public ExportAlgoParameters getParameters(AlgoParameters parameters) {
    // Builds new parameters on every call, keyed by the assembly editor's fully qualified class
    // name, and keeps them for the later canvas setup.
    graphicsExportAlgoParameters = new SequenceTypeGraphicsExportAlgoParameters(parameters,
        "com.zalvevio.plugins.editors.graphics.sequencecluster.AssemblyEditor");
    return graphicsExportAlgoParameters;
  }

  @Override
  protected SequenceTypeGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {
    if (graphicsExportAlgoParameters == null) {
      // Reached when createCanvas runs before getParameters has stored parameters for this plugin
      // instance.
      throw new IllegalStateException("The GraphicsExportAlgoParameters cannot be requested before " +
          "they have been created by the export framework");
    }

    return graphicsExportAlgoParameters;
  }

  @Override
  protected List<SequenceCluster> getRenderedObjects(ClcObject objectToRender) {
    if (objectToRender instanceof SequenceCluster) {
      // A single cluster is exported as itself, in an immutable one-element list.
      return List.of((SequenceCluster) objectToRender);
    } else if (objectToRender instanceof AssemblySequenceClusterSource) {
      final List<SequenceCluster> result = new ArrayList<>();
      // The counter is checked after each add, so the loop stops right after the 100th cluster. A
      // source of 250 clusters yields its first 100 in iteration order; a source of 30 yields all
      // 30; an empty source yields an empty list.
      int counter = 0;
      for (SequenceCluster sequenceCluster : ((AssemblySequenceClusterSource) objectToRender).getClusters()) {
        result.add(sequenceCluster);

        counter++;
        if (counter >= 100) {
          // Render at most 100 read mappings
          break;
        }
      }

      return result;
    } else {
      throw new IllegalArgumentException("Attempted graphics export with unsupported object type");
    }
  }

  @Override
  protected NonInteractiveCanvas createCanvas(ClcObject objectToExport,
                                              State viewSettings,
                                              double width,
                                              double height,
                                              ExportAlgoState exportAlgoState) {
    // Cluster sources are rejected here. Only single clusters, such as the elements returned by
    // getRenderedObjects, can be drawn.
    if (!(objectToExport instanceof SequenceCluster)) {
      throw new IllegalArgumentException("Attempted graphics export with unsupported object type");
    }

    final SequenceCluster asSequenceCluster = (SequenceCluster) objectToExport;

    final FreeAssemblyNonInteractiveCanvasRendererContext canvasRendererContext = getCanvasRendererContext();
    // The context must be initialised with the cluster before its editor model is used, because
    // the view settings are loaded into that model.
    canvasRendererContext.init(asSequenceCluster);

    loadViewSettings(viewSettings, canvasRendererContext.getEditorModel(), exportAlgoState);

    final SequenceClusterCanvasRendererFactory canvasRendererFactory =
        new SequenceClusterNonInteractiveCanvasRendererFactory();
    final SequenceClusterRootNode rootDrawingNode = new SequenceClusterRootNode(
        canvasRendererContext,
        canvasRendererFactory);

    // The horizontal scale bounds of 0.00001 and 1.0 are set before setScale, so they are in place
    // when the node is sized to the requested width and height.
    rootDrawingNode.setMinScaleX(0.00001);
    rootDrawingNode.setMaxScaleX(1.0);
    rootDrawingNode.setScale(width, height);

    final SequenceTypeNonInteractiveCanvas canvas = new SequenceTypeNonInteractiveCanvas(
        canvasRendererContext,
        rootDrawingNode);
    // The root node is given to the canvas constructor and is also added as its child.
    canvas.addChild(rootDrawingNode);

    return canvas;
  }

  private FreeAssemblyNonInteractiveCanvasRendererContext getCanvasRendererContext() {
    // The context is looked up by class key. An empty result means no renderer is registered, and
    // the export fails with UnsupportedOperationException.
    final Optional<NonInteractiveCanvasRendererContext> canvasRendererContextByClassKey = NonInteractiveCanvasRendererContextManager.INSTANCE.getCanvasRendererContextByClassKey("AssemblyNonInteractiveCanvasRendererContext");
    if (canvasRendererContextByClassKey.isEmpty()) {
      throw new UnsupportedOperationException("No canvas implementation is available to perform rendering for graphics export");
    }

    // The cast throws ClassCastException if the context registered under that key is of another
    // type.
    final FreeAssemblyNonInteractiveCanvasRendererContext canvasRendererContext = (FreeAssemblyNonInteractiveCanvasRendererContext) canvasRendererContextByClassKey.get();
    return canvasRendererContext;
  }

  private void loadViewSettings(State viewSettings, SequenceClusterEditorModel editorModel,
                                ExportAlgoState exportAlgoState) {
    // Without saved settings, the editor model keeps its current state. No compactness check or
    // status message happens in that case.
    if (viewSettings == null) {
      return;
    }

    // Each side-panel model is loaded from the child state stored under its own id. This includes
    // every sub-sequence info model the editor model reports.
    final List<SidePanelModel> sidePanelModels = new ArrayList<>();

    final AssemblySidePanelModel assemblyModel = editorModel.getAssemblyModel();
    sidePanelModels.add(assemblyModel);
    sidePanelModels.add(editorModel.getFeatureLayoutModel());
    sidePanelModels.add(editorModel.getFeatureShowModel());
    sidePanelModels.add(editorModel.getLayoutModel());
    sidePanelModels.add(editorModel.getTextLayoutModel());
    sidePanelModels.add(editorModel.getSequenceInfoModel());
    sidePanelModels.addAll(editorModel.getSubSequenceInfoModels());

    for (SidePanelModel sidePanelModel : sidePanelModels) {
      sidePanelModel.load(viewSettings.getChild(sidePanelModel.getId()));
    }

    // Runs after the saved settings are loaded, so the adjustment works on the restored layout. It
    // needs the parameters from getParameters.
    conditionallyAdjustSequenceLayoutMode(getGraphicsExportAlgoParameters(),
                                          editorModel);

    final SequenceCluster sequenceCluster = editorModel.getCluster();

    final AssemblySidePanelModel assemblySidePanelModel = editorModel.getAssemblyModel();
    final int readCount = sequenceCluster.getReadCount();
    // With 101 reads and a non-packed compactness, the compactness is switched to PACKED and a
    // status naming both modes is posted. With exactly 100 reads, or with PACKED already set,
    // nothing changes and no message is sent.
    if (readCount > 100 && CompactnessMode.PACKED != assemblySidePanelModel.getCompactness()) {
      // Above 100 reads the read mapping is always rendered packed
      final CompactnessMode requestedCompactness = assemblySidePanelModel.getCompactness();
      assemblySidePanelModel.setCompactness(CompactnessMode.PACKED);
      exportAlgoState.postStatus(String.format(
        "Rendering of the read mapping [%s] was requested with compactness [%s] but it has been switched to [%s] since the number of reads [%d] exceeds a preset limit of of [%d]",
        sequenceCluster.getName(),
        requestedCompactness.toString(),
        CompactnessMode.PACKED.toString(),
        readCount,
        100));
    }
  }
}
