/*
 * Exports a single alignment as an image through the export framework. getParameters stores the
 * parameters in a field, and getGraphicsExportAlgoParameters throws until that has happened.
 * checkParametersAndInput rejects more than one input object and alignments with more than 100
 * sequences. createCanvas looks up a registered non-interactive renderer context, initialises it
 * with the alignment, applies saved side-panel view settings to its editor model, and wraps a root
 * drawing node built with the non-interactive factory in a canvas.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;
import com.zalvevio.api.clc.graphics.framework.SequenceTypeNonInteractiveCanvas;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportAlgoParameters;
import com.zalvevio.baseimplementation.exportplugins.graphics.SequenceTypeGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.alignment.drawing.ProgeneAlignmentRootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class AlignmentGraphicsExportPlugin extends SequenceTypeGraphicsExportPlugin {
    public static final String PLUGIN_GROUP = "free";
    private static final double VERSION = 1.0;
    private static final String ID = "alignment_graphics";
    private static final String NAME = "Alignment graphics";
    private static final String DESCRIPTION = "Export alignments as graphics";
    /**
     * Null until getParameters runs; read later when view settings are loaded.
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
    public ExportAlgoParameters getParameters(AlgoParameters input) {
        // Each call replaces the stored parameters, so the most recent call is the one used by the
        // layout-mode adjustment.
        graphicsExportAlgoParameters = new SequenceTypeGraphicsExportAlgoParameters(input, "com.zalvevio.plugins.editors.graphics.sequence.AlignmentEditor");
        return graphicsExportAlgoParameters;
    }

    @Override
    protected SequenceTypeGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {
        if (graphicsExportAlgoParameters == null) {
            throw new IllegalStateException("The GraphicsExportAlgoParameters cannot be requested before they have been created by the export framework");
        }
        return graphicsExportAlgoParameters;
    }

    @Override
    public boolean canExport(Class<?> objectClass) {
        // Accepts Alignment and any subclass of it.
        return Alignment.class.isAssignableFrom(objectClass);
    }

    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<>("Alignment", "Alignment", Alignment.class, "alignment-graphics");
    }

    @Override
    public void checkParametersAndInput(ClcObject[] data, ExportAlgoParameters parameters, Target<String> problems) {
        // The superclass checks run first; its problems and the ones below go into the same
        // target.
        super.checkParametersAndInput(data, parameters, problems);
        // Returning here keeps the cast of data[0] below from running on an empty array or an
        // array of several objects.
        if (data.length != 1) {
            problems.put("Graphics export only supports exporting of a single object per execution");
            return;
        }
        Alignment alignment = (Alignment) data[0];
        // The limit is inclusive: 100 sequences pass, while 101 add a problem that reports both
        // 100 and 101.
        if (alignment.getSequenceCount() > 100) {
            problems.put(String.format("Graphics export only supports alignment with up to %d aligned sequences. The actual number of aligned sequences is %d",
                                       100,
                                       alignment.getSequenceCount()));
        }
    }

    @Override
    protected NonInteractiveCanvas createCanvas(ClcObject clcObject, State viewSettings, double scaleX, double scaleY, ExportAlgoState exportAlgoState) {
        Alignment alignment = (Alignment) clcObject;
        // Looked up on every export; throws if no context is registered under the key.
        FreeAlignmentNonInteractiveCanvasRendererContext canvasRendererContext = getCanvasRendererContext();
        // The context is initialised with this alignment first, and the settings below are then
        // applied to the editor model it returns.
        canvasRendererContext.init(alignment);
        loadViewSettings(viewSettings, canvasRendererContext.getEditorModel());
        // The non-interactive factory gives the root node inert draggers and an inert selection
        // listener.
        AlignmentCanvasRendererFactory canvasRendererFactory = new AlignmentNonInteractiveCanvasRendererFactory();
        ProgeneAlignmentRootNode rootDrawingNode = new ProgeneAlignmentRootNode(canvasRendererContext, alignment, canvasRendererFactory);
        // The horizontal scale bounds are set before setScale, so the requested scale is applied
        // with these limits already in place.
        rootDrawingNode.setMinScaleX(1e-05);
        rootDrawingNode.setMaxScaleX(1.0);
        rootDrawingNode.setScale(scaleX, scaleY);
        SequenceTypeNonInteractiveCanvas canvas = new SequenceTypeNonInteractiveCanvas(canvasRendererContext, rootDrawingNode);
        canvas.addChild(rootDrawingNode);
        return canvas;
    }

    private FreeAlignmentNonInteractiveCanvasRendererContext getCanvasRendererContext() {
        Optional<NonInteractiveCanvasRendererContext> canvasRendererContextByClassKey =
            NonInteractiveCanvasRendererContextManager.INSTANCE.getCanvasRendererContextByClassKey("AlignmentNonInteractiveCanvasRendererContext");
        // An empty Optional means nothing is registered under that key, and no canvas can be
        // built.
        if (canvasRendererContextByClassKey.isEmpty()) {
            throw new UnsupportedOperationException("No canvas implementation is available to perform rendering for graphics export");
        }
        // The cast expects the registered context to be the free alignment implementation; any
        // other type raises ClassCastException.
        return (FreeAlignmentNonInteractiveCanvasRendererContext) canvasRendererContextByClassKey.get();
    }

    private void loadViewSettings(State viewSettings, AlignmentEditorModel editorModel) {
        // With no saved settings the models keep their current values, and the layout-mode
        // adjustment at the end is skipped as well.
        if (viewSettings == null) {
            return;
        }
        // Collect the side panel models
        List<SidePanelModel> sidePanelModels = new ArrayList<>();
        sidePanelModels.add(editorModel.getFeatureLayoutModel());
        sidePanelModels.add(editorModel.getFeatureShowModel());
        sidePanelModels.add(editorModel.getLayoutModel());
        sidePanelModels.add(editorModel.getTextLayoutModel());
        sidePanelModels.add(editorModel.getSequenceInfoModel());
        // Sub-sequence info models are added after the five fixed panel models, however many there
        // are.
        sidePanelModels.addAll(editorModel.getSubSequenceInfoModels());

        // Load the states
        for (SidePanelModel sidePanelModel : sidePanelModels) {
            // Each model reads only the child state stored under its own id.
            sidePanelModel.load(viewSettings.getChild(sidePanelModel.getId()));
        }
        // Runs after every panel has loaded, and throws IllegalStateException if getParameters has
        // not run yet.
        conditionallyAdjustSequenceLayoutMode(getGraphicsExportAlgoParameters(), editorModel);
    }

}
