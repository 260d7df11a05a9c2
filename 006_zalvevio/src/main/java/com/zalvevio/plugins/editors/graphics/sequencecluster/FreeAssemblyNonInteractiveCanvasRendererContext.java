/*
 * Renders an assembly without user interaction, reusing the assembly model and factory settings
 * but with the non-interactive info groups. initInner builds a wrapping GUI provider, initialises
 * the model with it, inserts the sub-sequence info models, and only then resets the settings to
 * factory values.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.WrapperNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditorModel;
import com.zalvevio.api.clc.util.SynchronousExecutorService;
import com.zalvevio.plugins.editors.graphics.FreeBasicNonInteractiveGuiProvider;

public class FreeAssemblyNonInteractiveCanvasRendererContext
extends SequenceClusterNonInteractiveCanvasRendererContext
implements AssemblyCanvasRendererContext{
    public static final String PLUGIN_GROUP = "free";
    public static final String ID = "AssemblyNonInteractiveCanvasRendererContext";

    private static final String NAME = "AssemblyNonInteractiveCanvasRendererContext";
    private static final double VERSION = 1.0;

    public double getVersion() {
        return VERSION;
    }

    public String getClassKey() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    protected void initInner() {
        super.initInner();
        WrapperNonInteractiveGuiProvider guiProvider = new WrapperNonInteractiveGuiProvider(
                new FreeBasicNonInteractiveGuiProvider(this),
                new FreeAssemblyEditorModelFactorySettingsProvider(editorModel,
                        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO,
                        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO)
        );
        editorModel.init(guiProvider);
        guiProvider.insertSubSequenceInfoModels(editorModel);
        // The factory reset looks up sub-sequence info models for the two groups, so those models
        // are inserted before setToFactory runs.
        guiProvider.setToFactory();
    }

    protected SequenceClusterEditorModel createEditorModel() {
        // Uses the synchronous executor instead of a thread pool. The model it returns is an
        // AssemblyEditorModel, which the settings provider built in initInner requires.
        return new DefaultAssemblyEditorModel(clcObject, SynchronousExecutorService.INSTANCE);
    }
}
