/*
 * Non-interactive alignment renderer context that replaces the basic GUI provider with one wrapped
 * around the gene alignment settings provider. The alignment and residue settings therefore come
 * from the shared non-interactive info groups, with the logo entry expanded.
 */
package com.zalvevio.gene.editors.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.WrapperNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.plugins.editors.graphics.FreeBasicNonInteractiveGuiProvider;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentNonInteractiveCanvasRendererContext;

public class GeneAlignmentNonInteractiveCanvasRendererContext extends FreeAlignmentNonInteractiveCanvasRendererContext {
    public static final String PLUGIN_GROUP = "dna";

    /***
     * Initialisation method
     */
    @Override
    protected void initInner() {
        // The superclass initialisation runs first so that editorModel is available for the
        // wrapped provider below.
        super.initInner();

        // Wrap the basic GUI provider with the gene alignment settings provider
        AbstractNonInteractiveGuiProvider guiProvider = new WrapperNonInteractiveGuiProvider(
                new FreeBasicNonInteractiveGuiProvider(this), new GeneAlignmentEditorModelFactorySettingsProvider(editorModel,
                StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO, StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO));
        // The model is initialised with the wrapper before sub-sequence info models are inserted
        // and settings are pushed to the factory. That order lets the settings provider act on
        // models that already exist.
        editorModel.init(guiProvider);

        guiProvider.insertSubSequenceInfoModels(editorModel);
        guiProvider.setToFactory();
    }
}
